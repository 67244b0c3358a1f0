package com.zennotec.cp.impl.app.appmodel;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Class used to log and debug information about applications.
 * Uses ManagedLog.
 */
public class   Logger {
    /* Debug properties and pids for logger */
    private static final String DUMP_PROPERTY = "bje.cp.appmanager.debug";
    /**
     * Appended with a level number, for example bje.cp.appmanager.debug.5, to turn console output
     * on for one level.
     */
    private static final String DUMP_PROPERTY_ = "bje.cp.appmanager.debug.";
    /* Constant value for identification */
    public static final String HEADER = "AppManager";
    /* Constant value for PID used by config admin */
    public static final String LOG_PID = "bje.cp.appmanager.debug";
    /* Log levels */
    public static final int DEFAULT_LEVEL = 2;
    public static final int APPMANAGER_LEVEL = 3;
    public static final int GUIMANAGER_LEVEL = 4;
    public static final int SHELL_LEVEL = 5;
    public static final int SHELL_JOB_LEVEL = 6;
    public static final int SHELL_INACTIVITY_LEVEL = 7;
    public static final int APP_SWITCH_LEVEL = 8;
    
    /**
     * Static state: each new Logger replaces the mapping and log shared by all static methods.
     */
    private static HashIntObjNS mapping;
    /** Reference to managed log service. */
    private static ManagedLog log;
	
    /**
     * Initialize and run logger.
     * @param context BundleContext reference
     */
    public Logger(BundleContext context){
        // Entries 0 and 1 are fixed names; entries 2 to 8 follow the level constants.
        mapping = new HashIntObjNS(8);
        mapping.put(0,"DEBUG");
        mapping.put(1,"PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        mapping.put(APPMANAGER_LEVEL, "APPMANAGER_LEVEL");
        mapping.put(GUIMANAGER_LEVEL, "GUIMANAGER_LEVEL");
        mapping.put(SHELL_LEVEL, "SHELL_LEVEL");
        mapping.put(SHELL_JOB_LEVEL, "SHELL_JOB_LEVEL");
        mapping.put(SHELL_INACTIVITY_LEVEL, "SHELL_INACTIVITY_LEVEL");
        mapping.put(APP_SWITCH_LEVEL, "APP_SWITCH_LEVEL");
        
        log = new ManagedLog(context, mapping, LOG_PID, null);
    }
    
    /** Checks if debug info logging is on. */
    public static boolean isDebugOn() {
        return log != null && log.getLevel(DEFAULT_LEVEL) ;
    }
    
    /**
     *
     * Checks if debug info logging is on.
     * */
    public static boolean isDebugOn(int level) {
        // A set dump system property turns a level on even when the managed log has it off, but
        // only while a log exists.
        return log != null ?
                (isDumpOn(level) || log.getLevel(level)):
                    false;
    }

    /**
     * Info log for level constants.
     * @param level Level constant
     * @param s String to log
     * @see Logger
     */
    public static void info(int level, String s) {
        if (log != null) {
			log.logInfo(HEADER, level, s);
		}
    }

    /** Debug logging of the default level. */
    public static void debug(String s) {
        debug(DEFAULT_LEVEL, s);
    }

    /** Debug logging.
     * @param level Level constant
     * @param s String to log
     * @see Logger
     */
    public static void debug(int level, String s) {
        if (log != null) {
			log.logDebug(HEADER, level, s, null);		
        }
        // Console output depends on system properties alone, not on the managed log's level.
        if (isDumpOn(level)) {
            System.out.println("[" + mapping.get(level) + "] " + s);
        }
    }

    /** Error logging of certain level.
     * @param level Level constant
     * @param s String to log
     * @see Logger
     */
    public static void error(int level, String s) {
    	error(level, s, null);
    }

    /**
     * Error logging of certain level.
     * @param level Level constant
     * @param s String to log
     * @param t Stack trace
     * @see Logger
     */
    public static void error(int level, String s, Throwable t) {
        if (log != null) {
        	log.logError(HEADER, level, s, t);	

        }
    }

    /**
     * Checks the dump properties.
     * @param level Level of debug
     * @return True if it's on, otherwise false
     */
    private static boolean isDumpOn(int level) {
        return Boolean.getBoolean(DUMP_PROPERTY) || 
        	Boolean.getBoolean(DUMP_PROPERTY_ + level);
    }

    /**
     * Close logger service.
     */
    public void close() {
    	if (log != null) {
    	  log.close();
        }
        // Clearing log makes every static logging method do nothing after close.
        log = null;
        mapping = null;
    }

}
