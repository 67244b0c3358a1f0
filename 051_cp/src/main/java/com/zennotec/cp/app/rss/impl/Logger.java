/*
 * Wraps a ManagedLog behind static methods. The constructor builds the level-name mapping and
 * creates the shared log, so the static debug and error calls need an instance to have been
 * constructed first. isDebugOn reports false while no log exists. close shuts the log down and
 * clears the shared reference.
 */
package com.zennotec.cp.app.rss.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger{

	public final static String HEADER = "RSS";
	public final static String LOG_PID = "bje.cp.rss.debug";
	public final static int DEFAULT_LEVEL = 2;
	private HashIntObjNS mapping = new HashIntObjNS(3);
	private static ManagedLog log;
	
	public Logger(BundleContext bc){
		mapping.put(0, "DEBUG_ALL"); 
		mapping.put(1, "PRINT_ON_CONSOLE"); 
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL"); 
		log = new ManagedLog(bc, mapping, LOG_PID, null); 
	}
	
	/**
	 * Asks the log whether level 2, DEFAULT_LEVEL, is enabled.
	 */
	public static boolean isDebugOn(){
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL); 
		return false; 
	}
	
	public static void debug (String msg){
		log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error (String msg){
		log.logError(HEADER, DEFAULT_LEVEL, msg, null);
	}
	
	public static void error (String msg, Throwable t){
		// A null message is logged as an empty string.
		log.logError(HEADER, DEFAULT_LEVEL, (msg == null)? "": msg, t);
	}
	
	public void close (){
		if (log != null)
			log.close();
		log = null; 
		mapping = null; 
	}
}
