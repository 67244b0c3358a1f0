/*
 * Runs timer-driven dimming. Starting from a level in 0..100, each tick moves the level by a step
 * taken from a DPDimming value and passes the new level to a DimmingCallback, until it reaches 0
 * or 100 or is stopped. A static Hashtable keyed by callback holds one context per callback, so
 * starting again with the same callback replaces the earlier run. stopDimming unregisters the
 * timer listener and clears the listener's context, so a late tick does nothing.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

public class DimmingUtils {

    private static class CallbackContext {

        /**
         * Level from the last step; the next tick builds on it.
         */
        int currentValue;
        DPDimming dim;
        TimeListener listener;
    }

    private static class TimeListener implements TimerListener {

        CallbackContext ctx;
        DimmingCallback callback;

        public TimeListener(CallbackContext ctx, DimmingCallback callback) {
            this.ctx = ctx;
            this.callback = callback;
        }

        public void timer(int eventID) {
            // stopDimming has cleared the context, so this tick is ignored.
            if (ctx == null) {
                return;
            }

            int newValue = getAbsoluteValue(ctx.currentValue, ctx.dim);
            ctx.currentValue = newValue;
            callback.handleNewValue(newValue);
            // Reaching a limit ends the run, e.g. 94 raised by 12 is clamped to 100 and stops.
            if (newValue == 0 || newValue == 100) {
                stopDimming(callback);
            }
        }
    }

    private static Hashtable callbacks = new Hashtable(5);
    private static final int TIM_EVENT_ID = 0;

    public static void startDimming(int initialValue, DPDimming value, DimmingCallback callback, int interval) {
        if (initialValue < 0 || initialValue > 100) {
            throw new IllegalArgumentException("initialValue is out of range (0..100): " + initialValue);
        }
        
        // Ends any run already bound to this callback before a new one starts.
        stopDimming(callback);
        // Step code 0 means no movement, so no run starts and the callback is not called.
        if (value.getValue() == 0) {
            return;
        }
        
        CallbackContext ctx = new CallbackContext();
        ctx.currentValue = initialValue;
        ctx.dim = value;
        TimeListener listener = new TimeListener(ctx, callback);
        ctx.listener = listener;

        callbacks.put(callback, ctx);
        // The first step is applied at once, before the timer fires.
        listener.timer(TIM_EVENT_ID);
        if (listener.ctx == null) {
            // the first step already reached a limit, dimming is done
            return;
        }
        // we have to test again in case initialValue == 0 or 100
        if (initialValue == 0 && !value.getControl()) {
            // we're done!
            stopDimming(callback);
            return;
        } else if (initialValue == 100 && value.getControl()) {
            // we're done!
            stopDimming(callback);
            return;
        }

        // Without a timer service only that first step happens, and the context stays registered
        // until stopDimming.
        Timer tim = Activator.getTimerService();
        if (tim != null) {
            tim.addNotifyListener(listener, 5, 1, interval, TIM_EVENT_ID);
        }
    }

    public static void stopDimming(DimmingCallback callback) {
        CallbackContext ctx = (CallbackContext) callbacks.remove(callback);
        if (ctx == null) {
            return;
        }
        Timer tim = Activator.getTimerService();
        if (tim != null) {
            tim.removeListener(ctx.listener, TIM_EVENT_ID);
        }
        ctx.listener.ctx = null;
        ctx.listener = null;
    }

    /**
     * Maps a step code to a change in percent: 1 gives 100, 2 gives 50, about halving down to 8,
     * which gives 1; other codes give 0. getControl false makes the step negative, and the result
     * is clamped to 0..100, e.g. 40 with code 3 downwards gives 15.
     */
    public static int getAbsoluteValue(int origVal, DPDimming dim) {
        int delta = 0;
        switch (dim.getValue()) {
            case 0:
                delta = 0;
                break;
            case 1:
                delta = 100;
                break;
            case 2:
                delta = 50;
                break;
            case 3:
                delta = 25;
                break;
            case 4:
                delta = 12;
                break;
            case 5:
                delta = 6;
                break;
            case 6:
                delta = 3;
                break;
            case 7:
                delta = 2;
                break;
            case 8:
                delta = 1;
                break;
        }

        if (!dim.getControl()) {
            delta = -1 * delta;
        }

        int newVol = origVal + delta;

        if (newVol < 0) {
            newVol = 0;
        }
        if (newVol > 100) {
            newVol = 100;
        }

        // The clamped value fits in a byte, so the cast leaves it unchanged.
        return (byte) newVol;
    }
}
