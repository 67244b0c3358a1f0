/*
 * Stand-in for the maker's manifest parser (com.zalnoren.util.jar.Manifest): a table of the
 * "Name: value" lines of a manifest file; continuation lines start with a space.
 */
package com.zalnoren.util.jar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class Manifest extends Hashtable {

  public Manifest(int capacity) {
    super(capacity);
  }

  /**
   * Reads the lines of the stream into this table; bufferSize is the read buffer size.
   */
  public void parseStream(InputStream in, int bufferSize) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), Math.max(bufferSize, 16));
    String line;
    String lastKey = null;
    while ((line = reader.readLine()) != null) {
      if (line.startsWith(" ") && lastKey != null) {
        put(lastKey, get(lastKey) + line.substring(1));
        continue;
      }
      int colon = line.indexOf(':');
      if (colon <= 0) {
        continue;
      }
      lastKey = line.substring(0, colon).trim();
      put(lastKey, line.substring(colon + 1).trim());
    }
  }
}
