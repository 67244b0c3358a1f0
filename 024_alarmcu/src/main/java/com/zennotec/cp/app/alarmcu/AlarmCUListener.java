package com.zennotec.cp.app.alarmcu;

/** The listener for AlarmCUService events. */
public interface AlarmCUListener {
    /** Called when circuit parameters changed.
     * This should not be considered a change of armed state.
     * Only parameters of circuits like On, Fault or monitored flag
     * were changed. */
    void circuitsUpdated();
}
