package com.zennotec.cp.app.stimer;

/**
 * Looked up as an OSGi service each time a timer finishes, not registered with addListener, so
 * only listeners published in the service registry are called.
 */
public interface TimerFinishedListener {


    /**
     * Notifies when a timer is finished.
     * 
     * @param timerName the name of the finished timer
     */
    public void timerFinished(String timerName);
    
}
