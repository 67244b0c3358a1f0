/*
 * Static logging methods in this package that pass each call on to Logger.
 */
package com.zennotec.cp.app.gui.image;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

public class LoggerEx extends Logger {
 
	/**
	 * Private, so this class is only used through its static methods.
	 */
	private LoggerEx(BundleContext bc) {
		super(bc);
	}
	
	protected static boolean isDebugOn() {
		return Logger.isDebugOn();
	}
	
	protected static void info(String msg) {
		Logger.info(msg);
	}
	
	protected static void debug(String msg) {
		Logger.debug(msg);
	}
	
	protected static void error(String msg) {
		Logger.error(msg);
	}
	
	protected static void error(String msg, Throwable t) {
		Logger.error(msg, t);
	}
	
}
