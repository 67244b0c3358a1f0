/*
 * Package-wide logging facade over one static ManagedLog that is created when the bundle starts.
 * Constructing a Logger builds the table of level names and replaces the static log. The static
 * level checks return false before that and after close, while debug and error need the log to
 * exist. Level 2 gates ordinary debug output and level 3 gates raw process input and output.
 */
package com.zennotec.cp.sys.impl.browser;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger
{
  public static final String HEADER = "BROWSERCORE";
  public static final String LOG_PID = "bje.cp.browsercore.debug";
  
  public static final int DEFAULT_LEVEL = 2;
  public static final int INOUT_LEVEL = 3;
  
  private HashIntObjNS mapping = new HashIntObjNS(4);
  private static ManagedLog log;
  
  public Logger(final BundleContext bc)
  {
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    mapping.put(INOUT_LEVEL, "INOUT_LEVEL");
    
    // The log is identified by LOG_PID and knows the four named levels.
    log = new ManagedLog(bc, mapping, LOG_PID, null);     
    
  }
  
  public static boolean isInOutOn()
  {
    if (log != null)
      return log.getLevel(INOUT_LEVEL);
    else
      return false;
  }
  
  public static boolean isDebugOn()
  {
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    else
      return false;
  }  
  
  public static void debug(final String msg)
  {
    // Every message, including those gated by isInOutOn, is written at DEFAULT_LEVEL.
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(final String msg)
  {
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(final String msg, final Throwable t)
  {
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);
  }
  
  /**
   * Clears the static log for every caller, so the static checks report false from then on.
   */
  public void close()
  {
    if (log != null)
      log.close();
    
    log = null;
    mapping = null;
  }
}
