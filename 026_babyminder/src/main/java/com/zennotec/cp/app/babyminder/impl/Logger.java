package com.zennotec.cp.app.babyminder.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Use this class for logging all important information using Log Service.   
 */
public class Logger {
	/**
	 * Prefix passed with every log call so that entries from this bundle can be told apart.
	 */
	public static final String HEADER = "BabyMinder"; 
  public static final String LOG_PID = "bje.cp.babyminder.debug";

  // Levels of logging
  /**
   * Debug that are to be logged on every request
   */
  public static final int DEFAULT_LEVEL = 2;
  /**
   * Debug right applicable to BabyMinderServer only
   */
  public static final int SERVER_LEVEL = 3;
  /**
   * Debug right applicable to BabyMinderClient only
   */
  public static final int CLIENT_LEVEL = 4;
  /**
   * Debug right applicable to BabyControl only
   */
  public static final int BABY_CONTROL_LEVEL = 5;
  /**
   * Debug right applicable to Speaking Client
   */
  public static final int SPEAKING_CLIENT_LEVEL = 6;


  private HashIntObjNS mapping;
  
  /**
   * Static, so the static helpers can use it; every new Logger replaces the log of the previous
   * one.
   */
  private static ManagedLog log;

  public Logger(BundleContext bc)
  {
  	// The initial capacity of 3 is only a sizing hint; seven entries are added below.
  	mapping = new HashIntObjNS(3);
    // Levels 0 and 1 get their names here; the numbers map to the level names the managed log
    // recognises.
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    mapping.put(SERVER_LEVEL, "SERVER_LEVEL");
    mapping.put(CLIENT_LEVEL, "CLIENT_LEVEL");
    mapping.put(BABY_CONTROL_LEVEL, "BABY_CONTROL_LEVEL");
    mapping.put(SPEAKING_CLIENT_LEVEL, "SPEAKING_CLIENT_LEVEL");

    // The log service is configured under LOG_PID.
    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }

  public static boolean isDebugOn()
  {
  	// Returns false until a Logger has been built or after close(), so it is safe to call as a
  	// guard at any time.
  	return log != null && log.getLevel(DEFAULT_LEVEL);
  }
  
  public static boolean isDebugOn(int debugLevel)
  {
    return log != null && log.getLevel(debugLevel);
  }

  public static void debug(String message)
  {
    debug(DEFAULT_LEVEL, message);
  }
  
  public static void debug(int debugLevel, String message)
  {
  	// Unlike info(), this has no null check, so calling it before construction or after close()
  	// throws a NullPointerException.
  	log.logDebug(HEADER, debugLevel, String.valueOf(message), null);
  }

  public static void error(String message)
  {
    error(message,null);
  }

  public static void error(String message, Throwable t)
  {
  	// String.valueOf turns a null message into "null" rather than failing.
  	log.logError(HEADER, DEFAULT_LEVEL, String.valueOf(message) , t);
  }
  
  public static void info(int debugLevel,String message)
  {
  	// Silently dropped when no log exists.
  	if (log !=null)
		log.logInfo(HEADER, debugLevel, message);    
  }
  
  public void close() {
  	if(log != null) {
  		log.close();
  	}
  	// Clearing the static field makes every later isDebugOn() return false.
  	log = null;
  	mapping = null;
  }
}
