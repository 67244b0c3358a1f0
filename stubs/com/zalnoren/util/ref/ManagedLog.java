/*
 * Stand-in for the maker's managed log (com.zalnoren.util.ref): a log whose debug levels are
 * switched on by name. The system property named by the log's PID holds the level names that are
 * on, comma separated, or "all".
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.hash.HashIntObjNS;

import org.osgi.framework.BundleContext;

public class ManagedLog {

  private HashIntObjNS levels;
  private String pid;

  public ManagedLog(BundleContext bc, HashIntObjNS levels, String pid, Object defaults) {
    this.levels = levels;
    this.pid = pid;
  }

  public boolean getLevel(int level) {
    String on = System.getProperty(pid);
    Object name = levels == null ? null : levels.get(level);
    return on != null && (on.equals("all") || name != null && ("," + on + ",").contains("," + name + ","));
  }

  public void logDebug(String header, int level, String message, Throwable t) {
    if (getLevel(level)) {
      Log.print("DEBUG", header + ": " + message, t);
    }
  }

  public void logInfo(String header, int level, String message) {
    Log.print("INFO", header + ": " + message, null);
  }

  public void logWarning(String header, int level, String message, Throwable t) {
    Log.print("WARNING", header + ": " + message, t);
  }

  public void logError(String header, int level, String message, Throwable t) {
    Log.print("ERROR", header + ": " + message, t);
  }

  public void close() {
  }
}
