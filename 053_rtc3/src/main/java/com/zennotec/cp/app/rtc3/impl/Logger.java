/*
 * Routes the package's debug, info and error messages to a ManagedLog opened on the bundle
 * context, or to standard output or standard error when no log is open. Constructing a Logger
 * installs the static log that every static method uses, and close removes it again. The CORE, LIB
 * and GUI level numbers name channels that isDebugOn checks one at a time.
 */
package com.zennotec.cp.app.rtc3.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {
	   public static final String HEADER = "RTC";
	   
	   
	   public static final String LOG_PID = "bje.cp.rtc3.debug";
	   
	   /**
	    * True only when the system property named by LOG_PID is set to true, ignoring case. The
	    * property is read once, when the class loads.
	    */
	   public static final boolean log_console = Boolean.getBoolean(LOG_PID);
	   
	   public static final int CORE_LEVEL = 2;
	   
	   public static final int LIB_LEVEL = 3;
	   public static final int GUI_LEVEL = 4;
	   
	   private HashIntObjNS mapping = new HashIntObjNS(3);
	   
	   private static ManagedLog log;
	   
	   public Logger(BundleContext bc) {
	      super();
	      
	      // Ids 0 and 1 name the DEBUG and PRINT_ON_CONSOLE entries. Ids 2 to 4 name the message
	      // channels and match the level constants.
	      mapping.put(0, "DEBUG");
	      mapping.put(1, "PRINT_ON_CONSOLE");
	      
	      mapping.put(CORE_LEVEL, "CORE_LEVEL");
	      mapping.put(LIB_LEVEL, "LIB_LEVEL");
	      mapping.put(GUI_LEVEL, "GUI_LEVEL");
	      

	      log = new ManagedLog(
	            bc,
	            mapping,
	            LOG_PID,
	            null);
	      
	   }
	   
	   /**
	    * Asks the log whether this level is switched on; without a log, every level reads as off.
	    */
	   public static boolean isDebugOn(int level) {
	      
	      if(log!=null) {
	         return log.getLevel(level);
	      } else {
	         return false;
	      }
	   }
	   
	   /**
	    * Without a log the message is still printed, prefixed with [RTC:DBG], whatever the level.
	    */
	   public static void debug(int level, String msg) {
	      if(log!=null) {
	         log.logDebug(HEADER, level, msg, null);
	      } else {
	         System.out.println("[" + HEADER + ":DBG] " + msg);
	      }
	   }
	   
	   public static void debug(int level, String msg, int id) {
		   if(log!=null) {
			   // Prefixes the message with the instance id; for example, id 3 and message "x" give
			   // "RTC-3: x".
			   log.logDebug(HEADER, level, "RTC-" + id + ": " + msg, null);
		   } else {
			   System.out.println("[" + HEADER + ":DBG] RTC-" + id + ": " + msg);
		   }
	   }
	   
	   public static void info(int level, String msg) {
	      if(log!=null) {
	         log.logInfo(HEADER, level, msg);
	      } else {
	         System.out.println("[" + HEADER + ":INF] " + msg);
	      }
	   }
	   public static void error(int level, String msg) {
	      if(log!=null) {
	         log.logError(HEADER, level, msg, null);
	      } else {
	         System.err.println("[" + HEADER + ":ERR] " + msg);
	      }
	   }

	   public static void error(int level, String msg, Throwable t) {
	      if(log!=null) {
	         log.logError(HEADER, level, msg, t);
	      } else {
	         System.err.println("[" + HEADER + ":ERR] " + msg);
	         t.printStackTrace();
	      }
	   }
	   
	   public void close() {
	      if(log!=null) {
	         log.close();
	      }
	      // The static field is cleared even if it was already null, so a second close does
	      // nothing further.
	      log = null;
	      
	      mapping = null; 
	   }
	}
