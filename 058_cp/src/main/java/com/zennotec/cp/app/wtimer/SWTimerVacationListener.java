/*
 * Callback told when the vacation state has changed.
 */
package com.zennotec.cp.app.wtimer;

public interface SWTimerVacationListener {

	public abstract void vacationStateChanged();

}
