/*
 * Wraps a ManagedLog kept in a static field so package classes can log through static methods once
 * an instance is built. The constructor names levels 0 to 2 and creates the log under LOG_PID.
 * debug and error must only be called between construction and close().
 */
package com.zennotec.cp.impl.sys.pin;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger{
    public static final String HEADER="PIN Access";
    public static final String LOG_PID = "bje.cp.pin.debug";
    public static final int DEFAULT_LEVEL = 2;
    private HashIntObjNS mapping = new HashIntObjNS(3);
    private static ManagedLog log = null;
    public Logger( BundleContext bc){
        mapping.put(0, "DEBUG");
        mapping.put(1,"PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
        log = new ManagedLog(bc, mapping, LOG_PID,null);
    }

    public static boolean isDebugOn(){
        if( log != null){
            // Debug output counts as on when the ManagedLog enables level 2, the same level every
            // message is written at.
            return log.getLevel(DEFAULT_LEVEL);
        }
        return false;
    }

    public static void debug( String msg){
        log.logDebug( HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error( String msg){
        log.logError( HEADER, DEFAULT_LEVEL, msg, null);
    }

    public static void error( String msg, Throwable t){
        log.logError( HEADER, DEFAULT_LEVEL, msg, t);
    }


    public void close(){
        if( log != null){
            log.close();
        }
        log = null;
        mapping = null;
    }
}
