/*
 * Wraps one shared ManagedLog for the control-frame package. Constructing a Logger creates that
 * log from the bundle context, the static debug and error methods write through it, and close
 * releases it. The log field is static but set only in the constructor, so every static method
 * depends on a Logger having been built first. isDebugOn reports false before that and after
 * close, which is why callers guard debug calls with it.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 *  A convenience logging helper class.
 *
 */
class Logger {
    
    /** header string for the logged output */
    public static final String HEADER = "ControlFrames";
    /** log pid */
    public static final String LOG_PID = "bje.cp.cf.debug";
    /** default level */
    public static final int DEFAULT_LEVEL = 2;
    /** logging mapping */
    private HashIntObjNS mapping = new HashIntObjNS(3);

    // debuglog
    private static ManagedLog log;

    /**
     * Contructor. Initializes <i>mapping</i> and <i>log</i> members.
     *
     * @param bc a reference to bundle context
     */
    public Logger(BundleContext bc) {
        // Level indices 0 to 2 are mapped to names that ManagedLog receives; index 2 is
        // DEFAULT_LEVEL, which every method here logs at.
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        mapping.put(2, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID, null);
    }
    
    /**
     * Returns whether the log is enabled at DEFAULT_LEVEL; a null log, before construction or
     * after close, yields false instead of throwing.
     */
    public static boolean isDebugOn() {
        return log != null ? log.getLevel(DEFAULT_LEVEL) : false;
    }
    
    /**
     * Prefixes the message with the frame's type, instance id, name and numeric state, then writes
     * it at DEFAULT_LEVEL; it expects the log to exist, so call it only after isDebugOn returns
     * true.
     */
    public static void debug(CFControlFrame cf, String context) {
        String header = "Control Frame "
                       +  ((DefaultCPConfigurable)cf).getType() + ", " 
                       + ((DefaultCPConfigurable)cf).getInstanceId() + ", headline:"
                       + ((KControlFrame)cf).getName()   + ", state:"
                       + ((KApplication)cf).state;
        log.logDebug(header, DEFAULT_LEVEL, context, null);
    }
    
   
    public static void debug(ApplicationWrapperCF cf, String context) {
        String header = "Control Frame Wrapper"
                       + ((DefaultCPConfigurable)cf).getType() + ", " 
                       + ((DefaultCPConfigurable)cf).getInstanceId() + ", state:"
                       + ((KApplication)cf).state;
        log.logDebug(header, DEFAULT_LEVEL, context, null);
    }

    /**
     * Echoes the message to standard output, then logs it with the throwable under HEADER; both
     * public error overloads build their prefix and then funnel here.
     */
    private static void error(final String context, final Throwable t) {
        System.out.println(Logger.HEADER + ": " + context);
        log.logError(Logger.HEADER, DEFAULT_LEVEL, context, t);
    }
    
    public static void error(CFControlFrame cf, String context, final Throwable t) {
        context = "Control Frame "
                   +  ((DefaultCPConfigurable)cf).getType() + ", " 
                   + ((DefaultCPConfigurable)cf).getInstanceId() + ", title:"
                   + ((KApplication)cf).getTitle()       + ", state:"
                   + ((KApplication)cf).state
                   + ": " + context;
        Logger.error(context, t);
    }

    public static void error(ApplicationWrapperCF cf, String context, final Throwable t) {
        context = "Control Frame Wrapper "
                   +  ((DefaultCPConfigurable)cf).getType() + ", " 
                   + ((DefaultCPConfigurable)cf).getInstanceId() + ", state:"
                   + ((KApplication)cf).state
                   + ": " + context;
        Logger.error(context, t);
    }
    
    /**
     * Closes and drops the shared log, after which isDebugOn returns false; since log is static,
     * closing any one Logger affects every caller.
     */
    public void close() {
        if (log != null) {
            log.close();
        }
        log    =  null;    
        mapping = null;
    }

}
