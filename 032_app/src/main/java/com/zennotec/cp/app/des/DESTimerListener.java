/*
 * Receives countdown events: timerStarted gets one of the three timer codes below and a duration,
 * and timerTicked gets the time left.
 */
package com.zennotec.cp.app.des;

public interface DESTimerListener {

    public static final int CALL_TIMEOUT = 1;
    public static final int RINGING_TIMEOUT = 2;
    public static final int MONITORING_TIMEOUT = 3;

    public void timerStarted(int timer, int duration);

    public void timerTicked(int timeLeft);

    public void timerFinished();

}
