/*
 * Stand-in for the maker's console helpers (com.zalnoren.util.pcommands): lines up console
 * tables.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public class PCommandsUtils {

  /**
   * Pads a column of the given width after a text of the given length: the missing spaces, at
   * least one.
   */
  public static void printSpaces(PrintStream out, int width, int length) {
    for (int i = length; i < width || i == length; i++) {
      out.print(' ');
    }
  }
}
