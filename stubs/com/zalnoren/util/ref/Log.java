/*
 * Stand-in for the maker's bundle log (com.zalnoren.util.ref): prints to standard output, debug
 * lines only after setDebug(true).
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

  private boolean debug;

  public Log(BundleContext bc) {
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean getDebug() {
    return debug;
  }

  public void debug(String message, Throwable t) {
    if (debug) {
      print("DEBUG", message, t);
    }
  }

  /**
   * The stand-in always prints on standard output.
   */
  public void setPrintOnConsole(boolean printOnConsole) {
  }

  public void info(String message) {
    print("INFO", message, null);
  }

  public void warning(String message, Throwable t) {
    print("WARNING", message, t);
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, t);
  }

  public void close() {
  }

  static void print(String kind, String message, Throwable t) {
    System.out.println("[" + kind + "] " + message);
    if (t != null) {
      t.printStackTrace(System.out);
    }
  }
}
