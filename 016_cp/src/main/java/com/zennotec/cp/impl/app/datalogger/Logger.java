/*
 * Static logging facade over a ManagedLog. Constructing an instance with a bundle context installs
 * the shared static log, and close() removes it again. While no log is installed, debug and error
 * messages are printed to standard output with the DataLogger header, and isDebugOn reports false.
 */
package com.zennotec.cp.impl.app.datalogger;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger
{
    public static final String HEADER = "DataLogger";
    
    public static final String LOG_PID = "bje.cp.app.log.debug"; //$NON-NLS-1$
    public static final int DEFAULT_LEVEL = 2;
    
    /**
     * Maps level ids 0, 1 and 2 to the names that ManagedLog uses.
     */
    private HashIntObjNS mapping = new HashIntObjNS(3);
    
    private static ManagedLog log;

    /**
     * The constructor.
     * 
     * @param bc The bundle context.
     */
    public Logger(BundleContext bc)
    {
        mapping.put(0,"DEBUG");
        mapping.put(1,"PRINT_ON_CONSOLE");
        mapping.put(DEFAULT_LEVEL,"DEFAULT_LEVEL");
        
        // Overwrites the static log, so the most recently constructed instance is the one used.
        log = new ManagedLog(bc,mapping,LOG_PID,null);
    }
    
    /**
     * Checks if debugging is turned on.
     * 
     * @return <code>true</code> if it is, <code>false</code> if its not.
     */
    public static boolean isDebugOn(){
        if(log!=null){
            // Debug is considered on when level 2 is enabled.
            return log.getLevel(DEFAULT_LEVEL);
        }
        
        return false;
    }

    public static void debug(String msg)
    {
        if(log!=null){
            log.logDebug(HEADER,DEFAULT_LEVEL,msg,null);
        }else{
            System.out.println("["+HEADER+"]"+msg);
        }
    }

    /**
     * Error without throwable
     * 
     * @param msg The error message.
     */
    public static void error(String msg)
    {
        if(log!=null){
            log.logError(HEADER,DEFAULT_LEVEL,msg,null);
        }else{
            System.out.println("["+HEADER+"]"+msg);
        }
    }

    public static void error(String msg, Throwable t)
    {
        if(log!=null){
            log.logError(HEADER,DEFAULT_LEVEL,msg,t);
        }else{
            System.out.println("["+HEADER+"]"+msg);
            if(t!=null){
                // printStackTrace writes to standard error, while the message goes to standard
                // output.
                t.printStackTrace();
            }
        }
    }

    public void close()
    {
        if(log!=null){
            log.close();
        }
        
        // After close, every static call falls back to console output.
        log = null;
        
        mapping = null;
    }

}
