/*
 * Re-exposes the static logging calls of Logger as protected statics of this class. The
 * constructor is private and the class never calls it, so no instance is ever created.
 */
package com.zennotec.cp.app.gui.image.decoder;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

public class LoggerEx extends Logger {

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
