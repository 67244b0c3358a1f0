/*
 * Exposes Logger's static debug check and its info, debug and error logging as protected static
 * methods that forward each call unchanged. The private constructor leaves these statics as the
 * only way to use the class.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

public class LoggerEx extends Logger {
	private LoggerEx(BundleContext bc) {
		super(bc);
	}

	protected static boolean isDebugOn() {
		return Logger.isDebugOn();
	}

	protected static void info(String objName) {
		Logger.info(objName);
	}
	
	protected static void debug(String objName) {
		Logger.debug(objName);
	}

	protected static void error(String objName) {
		Logger.error(objName);
	}

	protected static void error(String objName, Throwable e) {
		Logger.error(objName, e);
	}
}
