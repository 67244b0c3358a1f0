/*
 * Stand-in for the maker's Base64 encoder (com.zalnoren.util.encode.Base64): the encoded text
 * ends with a line break "\r\n", which callers strip; decoding skips line breaks.
 */
package com.zalnoren.util.encode;

import java.nio.charset.StandardCharsets;

public class Base64 {

  public static byte[] encode(byte[] data) {
    return (java.util.Base64.getEncoder().encodeToString(data) + "\r\n").getBytes(StandardCharsets.US_ASCII);
  }

  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
