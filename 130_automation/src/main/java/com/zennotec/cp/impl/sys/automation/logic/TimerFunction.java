/*
 * Lets a timer-driven logic function be told to stop its timer.
 */
package com.zennotec.cp.impl.sys.automation.logic;

public interface TimerFunction {
	public void stopTimer();
}
