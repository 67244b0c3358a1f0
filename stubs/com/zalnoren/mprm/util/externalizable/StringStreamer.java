/*
 * Stand-in for the maker's remote management string serializer
 * (com.zalnoren.mprm.util.externalizable): a string is written as an int byte count (-1 for null)
 * and its UTF-8 bytes; an array as an int count and its strings.
 */
package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringStreamer {

  public static void writeString(OutputStream out, String s) throws IOException {
    DataOutputStream dout = new DataOutputStream(out);
    if (s == null) {
      dout.writeInt(-1);
    } else {
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      dout.writeInt(bytes.length);
      dout.write(bytes);
    }
    dout.flush();
  }

  public static String readString(InputStream in) throws IOException {
    DataInputStream din = new DataInputStream(in);
    int length = din.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    din.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void writeStringArray(OutputStream out, String[] strings) throws IOException {
    DataOutputStream dout = new DataOutputStream(out);
    dout.writeInt(strings == null ? -1 : strings.length);
    for (int i = 0; strings != null && i < strings.length; i++) {
      writeString(dout, strings[i]);
    }
    dout.flush();
  }
}
