/*
 * Records one scheduled timer: its 16-bit id, the requested timeout, and the native callback and
 * data pointers to hand back when it fires. invoked() sets notified, which RtcTimer and RtcWrapper
 * check before running the callback, and logs a warning when it comes more than 5000 ms late.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

import com.zennotec.cp.app.rtc3.impl.Logger;

public class RtcTimerCallback {
        
        int timerId;
        long timeout;
        long ptrCallback;
        long ptrData;
                
        boolean notified;
        /**
         * Creation time in ms, the starting point for the delay measured in invoked().
         */
        long ts;
        
        public RtcTimerCallback(int timerId, long timeout, long ptrCallback, long ptrData) {
                
                this.timerId = timerId;
                this.timeout = timeout;
                this.ptrCallback = ptrCallback;
                this.ptrData = ptrData;
                this.notified = false;
                                
                ts = System.currentTimeMillis();
                
        }
        
        public void invoked() {
                notified = true;
                long t = System.currentTimeMillis() - ts;
                // Example: timeout 1000, invoked 7000 ms after creation gives 7000 - 1000 = 6000,
                // which is over 5000, so a warning is logged. killTimer also calls invoked, so a
                // late cancel is measured the same way.
                if (t - timeout > 5000) {
                        Logger.debug(3, "WARNING! Task " + this + " was delayed "
                                        + (t - timeout) + " ms.");

                        if (Logger.log_console) {
                                System.out.println("WARNING! Task " + this + " was delayed "
                                                + t + " ms.");
                        }
                }
        }
        
        public String toString() {
                return "RtcTimerCallback(id:" + timerId + ", to:" + timeout + ", cb:0x"
                                + Long.toHexString(ptrCallback) + ", pData:0x" + Long.toHexString(ptrData)
                                + ")";
        }
}
