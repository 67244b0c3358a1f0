/*
 * Declares one callback method, programActiveEvent, which implementers receive with a WProgram
 * argument.
 */
package com.zennotec.cp.app.wtimer;

public interface WTimerApplicationListener {

    public void programActiveEvent(WProgram program);

}
