package com.zennotec.cp.impl.app.guimodel;

import com.zalnoren.util.timer.TimerListener;

/**
 * This class takes care about the detection of fixed period of inactivity.
 * <p>
 * To handle the inactivity detection it uses a timer with some predefined period.
 * The timer is stopped and restarted each time when some activity occurs.<br>
 * If within this period some activity is detected (restartTimer method is called) 
 * the <code>timeout</code> flag is set to <code>false</code> and current timer is 
 * stopped and the new is restarted.<br>
 * If no activity detected during the last period then the timer event will occur 
 * and that will set <code>timeout</code> flag to <code>true</code>.<br>
 * The classes using this class have to use <code>isTimeout</code> method.
 * 
 */
public class ActivityHandler implements TimerListener {

	/**
	 * Period in seconds; startTimer converts it to milliseconds, so 120 gives 120000 ms.
	 */
	private static final int LAST_ACTIVITY_TIMEOUT = 120;
	
	/**
	 * Starts as true so that before the first restartTimer call the handler reports inactivity.
	 */
	private boolean timeout = true;

	/**
	 * Indicates if fixed period of inactivity is detected
	 * @return <code>true</code> if inactivity timer timed out
	 */
	protected boolean isTimeout() {
		return timeout;
	}
	
	/**
	 * Stops the timer
	 */
	protected void close() {
		stopTimer();
	}
	
	/**
	 * Cancels the active timer and starts new timer
	 */
	protected void restartTimer() {
		stopTimer();
		startTimer();
	}

	/**
	 * Stops the timer
	 */
	protected void stopTimer() {
		ApplicationGUIManager.unregisterTimer(this, 0);
		// Stopping counts as timed out, so after close or between stop and start isTimeout returns
		// true.
		timeout = true;
	}
	
	/**
	 * Starts the timer
	 */
	private void startTimer() {
		ApplicationGUIManager.registerTimer(this, LAST_ACTIVITY_TIMEOUT * 1000L, 0);
		timeout = false;
	}

	/**
	 * TimerListener implementation
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int eventId) {
		// Fires only when no restartTimer call cancelled the timer within the period.
		timeout = true;
	}
}
