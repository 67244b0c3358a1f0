// Stand-in for com.zalnoren.util.timer.Timer (maker's utility library): the timer service that notifies listeners.
// TimerImpl is the working service, registered by TimerActivator.
package com.zalnoren.util.timer;

public interface Timer {

    /**
     * Notifies the listener with the event id after timeout ms: once for type 0, every timeout ms
     * for type 1.
     */
    void addNotifyListener(TimerListener listener, int priority, int type, long timeout, int event);

    /** Removes the listener's notifications with the event id. */
    void removeListener(TimerListener listener, int event);
}
