package com.zennotec.cp.app.gui;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logger for GUI.<br>
 * Can be configured with the following level:<br>
 * <ul>
 * <li>DEBUG </li>  
 * <li>PRINT_ON_CONSOLE </li> 
 * <li>DEFAULT_LEVEL </li>  
 * <li>DIALOG_MANAGER_LEVEL</li>   
 * <li>SOUND_MANAGER_LEVEL</li>   
 * <li>SCREEN_SAVER_LEVEL</li>
 * </ul>
 */
public class Logger {
	/**
	 * Header to identify as GUI
	 */
	public static final String HEADER = "GUI";	
	/**
	 * The managed log property id
	 */
	public static final String LOG_PID = "bje.cp.gui.debug";
	/**
	 * Default level
	 */
	public static final int DEFAULT_LEVEL = 2;
	/**
	 * Level of a Dialog
	 */
	public static final int DIALOG_MANAGER_LEVEL = 3;
	/**
	 * Default level for the soundManager
	 */
	public static final int SOUND_MANAGER_LEVEL = 4;
	/**
	 * level for screen saver
	 */
	public static final int SCREEN_SAVER_LEVEL = 5;
	/**
	 * The mapping of the managed log levels
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	/**
	 * The MLog to be used
	 */
	private static ManagedLog log;

	/**
	 * The mapping gives a name to each level 0..5; ManagedLog reads the enabled levels from the
	 * configuration under LOG_PID.
	 */
	public Logger(BundleContext bc){				
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");		
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL"); 
		mapping.put(DIALOG_MANAGER_LEVEL, "DIALOG_MANAGER_LEVEL");
		mapping.put(SOUND_MANAGER_LEVEL, "SOUND_MANAGER_LEVEL");
		mapping.put(SCREEN_SAVER_LEVEL, "SCREEN_SAVER_LEVEL");
		//register the managed pid for changes
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}
	/**
	 * Is the debug level enabled?
	 * @return <code>true</code> if the level is enabled, <code>false</code> otherwise.
	 */
	public static boolean isDebugOn(){
		return isDebugOn(DEFAULT_LEVEL);
	}
	/**
	 * is provided level enabled?
	 * @param level constant int value
	 * @return <code>true</code> if the level is enabled, <code>false</code> otherwise.
	 */
	static public boolean isDebugOn(int level){		
		// Before construction or after close, no level counts as enabled.
		if (log != null){
			return log.getLevel(level);
		}
		return false;
	}
	/**
	 * Logs here the header and string
	 * @param str the string to be logged
	 */
	public static void debug(String str) {
		debug(str, null);
	}
	/**
	 * Logs a debug message with a <code>Throwable</code> if the result of GUI is not what was expected. 
	 * <br>
	 * <b>Note:</b> Logging with this method means that the DEFAULT_LEVEL is used
	 * 
	 * @param msg the message
	 * @param t the Throwable instance storing what went wrong
	 */
	static public void debug(String msg, Throwable t) {
		debug(msg, t, DEFAULT_LEVEL);
	}
	/**
	 * Logs a debug message with a <code>Throwable</code> if the result of GUI is not what was expected
	 * and with custom log level
	 * 
	 * @param msg the message
	 * @param t the Throwable instance storing what went wrong
	 * @param level the specified level
	 */
	static public void debug(String msg, Throwable t, int level) {
		// Without a ManagedLog, messages go to standard output and the level is ignored.
		if (log != null){
			log.logDebug(HEADER, level, msg, t);
		} else {
			System.out.println("[DEBUG] "+HEADER + ": "+msg);
			if (t != null){
				t.printStackTrace();
			}
		}
	}
	/**
	 * Logs an info message with the DEFAULT_LEVEL.
	 * @param msg the message
	 */
	static public void info(String msg){
		// The console fallback prints only the message, because info takes no Throwable.
		if (log != null){
			log.logInfo(HEADER, DEFAULT_LEVEL, msg);
		} else {
			System.out.println("[INFO] "+HEADER + ": "+msg);
		}
	}
	/**
	 * Logs an error message with the DEFAULT_LEVEL.
	 * @param str the string to be logged
	 */
	static public void error(String str){		
		error(str, null);
	}	
	/**
	 * Logs here the header and string
	 * @param str the string to be logged
	 * @param th the Throwable instance storing what went wrong
	 */
	static public void error(String str, Throwable th){
		error(str, th, DEFAULT_LEVEL);
	}
	/**
	 * Logs an error message with a custom log level.
	 * @param msg the message
	 * @param t the Throwable instance storing what went wrong
	 * @param level the specified level
	 */
	static public void error(String msg, Throwable t, int level) {
		if (log != null){
			log.logError(HEADER, level, msg, t);
		} else {
			System.out.println("[ERROR] "+HEADER + ": "+msg);
			if (t != null){
				t.printStackTrace();
			}
		}
	}	
	/**
	 * release resources
	 */
	public void close(){
		// Clearing the static log switches every later static call back to console output.
		if (log != null){
			log.close();
		}
		log = null;
		mapping = null;		
	}
}
