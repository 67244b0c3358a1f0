/*
 * Routes this bundle's log output through one ManagedLog held in a static field. The constructor
 * creates it with three named levels, and the static debug and error methods forward messages
 * prefixed with HEADER, at CP_WEB_APP_LEVEL unless a level is passed. isDebugOn guards against a
 * missing log and answers false before construction or after close. debug and error use the log
 * directly, so they need a live Logger.
 */
package com.zennotec.cp.app.web;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Console and logging facility. 
 * 
 *
 */
public class Logger 
{
	//-----------------------------------------------------------------
	//							THE CONSTANTS
	//-----------------------------------------------------------------
	
	//the log prefix
	public static final String HEADER = "CPWeb";	
	
	//the loglevels
	public static final int CP_WEB_APP_LEVEL = 2;
	
	//-----------------------------------------------------------------
	//		   						 THE STATE
	//-----------------------------------------------------------------

	//the mapping of the loglevels
	private HashIntObjNS mapping = new HashIntObjNS( 3 );	

	//the logger
	private static ManagedLog log;	

	//-----------------------------------------------------------------
	//							THE IMPLEMENATION
	//-----------------------------------------------------------------
	
	public Logger(BundleContext bc, String pid)
	{
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(CP_WEB_APP_LEVEL, "CP_WEB_APP_LEVEL");
	  
		// The log is static, so each new Logger replaces the one that all static methods use.
		log = new ManagedLog( bc, mapping, pid, null );
	}

	public static boolean isDebugOn()
	{
		if(log != null)
		{
			// Callers test this before building debug strings, so no text is concatenated while
			// the level is off.
			return log.getLevel(CP_WEB_APP_LEVEL);
		}
		return false;
	}

	public static boolean isDebugOn(int level)
	{
		if(log != null)
		{
			return log.getLevel(level);
		}
		return false;
	}

	public static void debug(String msg) 
	{
		log.logDebug(HEADER, CP_WEB_APP_LEVEL, msg, null);
	}

	public static void error(String msg) 
	{
		log.logError(HEADER, CP_WEB_APP_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable e)
	{
		log.logError(HEADER, CP_WEB_APP_LEVEL, msg, e);
	}

	public static void debug(int level, String msg) 
	{
		log.logDebug(HEADER, level, msg, null);
	}

	public static void error(int level, String msg) 
	{
		log.logError(HEADER, level, msg, null);
	}

	public static void error(int level, String msg, Throwable e)
	{
		log.logError(HEADER, level, msg, e);
	}

	public void close()
	{
		if(log != null)
		{
			log.close();
		}
		// Clearing the static field makes every isDebugOn call return false afterwards.
		log = null;
		mapping = null;
	}
}
