package com.zennotec.cp.impl.gui.des;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/** Logger to perform tracing
 *  to the log service
 */
public class Logger  {

  /**
   * the header to be used in the logging
   */
  public static final String HEADER = "DESGUI";

  /**
   * the name of the configuration node where the configuration for log levels is registered
   */
  public static final String LOG_PID = "bje.cp.gui.des.debug";


  /**
   * The default log level
   */
  public static final int DEFAULT_LEVEL = 2;

  /** map between the integer levels and the known names for the log levels  */
  private HashIntObjNS mapping = new HashIntObjNS( 3 );

  /** managed log reference */
  private static ManagedLog log = null;

  /** 
   * constructor
   * @param bc - the bundle context
   */
  public Logger( BundleContext bc )
  {
    //initialize the mapping names
    mapping.put( 0,             "DEBUG" );
    // Level names are given to ManagedLog so levels can be set by name in the configuration.
    mapping.put( 1,             "PRINT_ON_CONSOLE" );
    mapping.put( DEFAULT_LEVEL, "DEFAULT_LEVEL" );

    //setup the log properties
    log = new ManagedLog( bc, mapping, LOG_PID, null );
  }

  /**
   * checks the debug mode of the bundle
   *
   * @return <code>true</code> if the debugging mode is on,
   * <code>false</code> otherwise
   */
  public static boolean isDebugOn() {
    // Debug counts as off when no Logger was built or after close.
    if(log != null) return log.getLevel( DEFAULT_LEVEL );
    return false;
  }

  /**
   * The static methods use the log set by the latest constructor and need it to be set up first.
   */
  public static void debug(String msg) {
    log.logDebug(HEADER, DEFAULT_LEVEL, msg,null);
  }

  public static void error(String msg) { 
    log.logError(HEADER, DEFAULT_LEVEL, msg,null);
  }

  public static void error(String msg, Throwable t) {
    log.logError(HEADER, DEFAULT_LEVEL, msg,t);
  }


  /**
   * Clears the shared log so later isDebugOn calls return false.
   */
  public void close() {
    if(log!=null) log.close();
    log = null;
    mapping = null;
  }
}
