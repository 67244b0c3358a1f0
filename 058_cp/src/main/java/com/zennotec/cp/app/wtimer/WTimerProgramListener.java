/*
 * Callback for a change in a program's active state.
 */
package com.zennotec.cp.app.wtimer;

public interface WTimerProgramListener {

	public abstract void programActiveEvent(WProgram program);

}
