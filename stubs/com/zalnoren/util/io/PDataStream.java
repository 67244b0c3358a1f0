/*
 * Stand-in for the maker's primitive data stream helpers (com.zalnoren.util.io.PDataStream):
 * ints as 4 bytes big-endian, strings as a length int (-1 for null) and UTF-8 bytes.
 */
package com.zalnoren.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PDataStream {

  public static void writeInt(int value, OutputStream out) throws IOException {
    out.write(value >>> 24);
    out.write(value >>> 16);
    out.write(value >>> 8);
    out.write(value);
  }

  public static int readInt(InputStream in) throws IOException {
    int b1 = in.read();
    int b2 = in.read();
    int b3 = in.read();
    int b4 = in.read();
    if ((b1 | b2 | b3 | b4) < 0) {
      throw new EOFException();
    }
    return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
  }

  public static void writeString(String value, OutputStream out) throws IOException {
    if (value == null) {
      writeInt(-1, out);
      return;
    }
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeInt(bytes.length, out);
    out.write(bytes);
  }

  public static String readString(InputStream in) throws IOException {
    int length = readInt(in);
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    int read = 0;
    while (read < length) {
      int n = in.read(bytes, read, length - read);
      if (n < 0) {
        throw new EOFException();
      }
      read += n;
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
