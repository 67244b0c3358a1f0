/*
 * Static logging front end for the phone bundle over a single managed log. The constructor creates
 * the log, and close() discards it. isDebugOn() returns false when no log exists, while debug and
 * error use it directly, so they depend on a constructed and unclosed Logger. Debug checks and
 * messages both use level 2.
 */
package com.zennotec.cp.app.impl.phone;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

    /**
     * Encapsulates logging for Telephone through a managed log.
     */
    public class Logger {
        public static final String HEADER = "Phone";
        public static final String LOG_PID = "bje.cp.app.phone.debug";
        public static final int DEFAULT_LEVEL = 2;
        
        /**
         * Level names are keyed by index 0 to 2 and handed to the managed log.
         */
        private HashIntObjNS mapping = new HashIntObjNS(3);
        /**
         * Static, so each new Logger replaces the log used by all static methods, and any
         * instance's close() clears it for everyone.
         */
        private static ManagedLog log;
        
        public Logger (BundleContext bc) {
            this.mapping.put (0, "DEBUG");
            this.mapping.put (1, "PRINT_ON_CONSOLE");
            this.mapping.put (2, "DEFAULT_LEVEL");
            
            log = new ManagedLog(bc, this.mapping, LOG_PID, null);
        }
        
        public static boolean isDebugOn() {
            // Debug is "on" when level 2 is enabled in the managed log.
            if (log!=null)
                return log.getLevel(DEFAULT_LEVEL);
            else 
                return false;
        }
        
        public static void debug(String msg) {
            log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
        }
        
        public static void error(String msg) {
            log.logError(HEADER, DEFAULT_LEVEL, msg, null);
        }
        public static void error(String msg, Throwable t) {
            log.logError(HEADER, DEFAULT_LEVEL, msg, t);
        }
        /**
         * Closes the shared log if present and drops both references, so isDebugOn() returns false
         * afterwards.
         */
        public void close() {
            if (log!=null)
                log.close();
            log = null;
            this.mapping = null;
        }

    }
