package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.des.DESTimerListener;
import com.zalnoren.util.timer.TimerListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The class DESTimers implements a 1 second timer.
 * This timer is used to control SmartBuilding call timeout
 * and timings.<br>
 * To display the timer information, a GUI must implement the
 * DESTimerListener interface and add it to the timers class
 * by invoking addTimerListener.
 *<p>
 */
public class DESTimers implements TimerListener {
	
	// a vector containing all listeners
	Vector timListeners = new Vector(2);

	// the ID for the timer type. -1 if no timer was started yet.
	int type = -1;
	/**
	 * Remaining seconds; a value above zero means the timer is running.
	 */
	int timeout = 0;

	static final int ONE_SEC = 1000;
	static final int EVENT_ID = 1;

	// the operator for this timers class
	DESApplicationImpl operator;

	/**
	 * main constructor with the operator.
	 * 
	 * @param operator the DESOperator
	 */
	public DESTimers(DESApplicationImpl operator) {
		this.operator = operator;
	}

	/**
	 * Adds the specified DESTimerListener to the list of timer listeners.
	 * 
	 * @param l the DESTimerListener to add.
	 */
	void addTimerListener(DESTimerListener l) {
		if (l != null && !timListeners.contains(l))
			timListeners.add(l);
		// A listener added while a timer runs is told at once about the current type and remaining
		// time. This check runs even when l is null, and a null l then throws.
		if (timeout > 0)
			l.timerStarted(type, timeout);
	}

	/**
	 * Removes the specified DESTimerListener from the receiver.
	 * 
	 * @param l the DESTimerListener to remove.
	 */
	void removeTimerListener(DESTimerListener l) {
		if (l != null)
			timListeners.remove(l);
		// The removed listener is told the running timer finished. As in addTimerListener, this
		// check runs even when l is null.
		if (timeout > 0)
			l.timerFinished();
	}

	/**
	 * Starts or re-starts the timer with the given timeout of the given type.
	 * If the timer is already running with the same type, the timeout is
	 * just updated without firing any timer started events again.
	 * 
	 * @param type the type of the timer.
	 * @param timeout the timeout in seconds.
	 */
	public
	void startTimer(int type, int timeout) {
		// if the timer is already set, we just update the timeout
		// else we notify the listeners of a new timer
		if (!(this.timeout > 0 && this.type == type))
			fireTimerStarted(type, timeout);
		this.timeout = timeout;
		this.type = type;
		// periodic one second notification
		Activator.timer.addNotifyListener(this, 5, 
											EVENT_ID, ONE_SEC, 1);
	}

	/**
	 * returns the remaining time in seconds.
	 * 
	 * @return int the remaining time in seconds.
	 */
	public
	int getRemainingTime() {
		return timeout;
	}

	/**
	 * stops the timer.
	 */
	void stopTimer() {
		// stop the one sec timer
		timeout = 0;
		Activator.timer.removeListener(this, EVENT_ID);
		fireTimerFinished();
	}

	/**
	 *	This method is called every second if the timer is started.
	 *	If the timer times out, then the SmartBuilding active session
	 *	is expired, or the timer is stopped if there is no active session.
	 */
	public void timer(int id) {
		// The count is decremented and published before the check, so listeners see the final tick
		// of 0.
		timeout--;
		fireTimerTicked(timeout);
		if (timeout <= 0) {
			// With an active session, its expire is relied on to stop the timer; otherwise it is
			// stopped here.
			if (operator.getActiveSession() != null)
				operator.getActiveSession().expire();
			else
				stopTimer();
		}
	}

	/**
	 * Removes all listeners.
	 */
	void release() {
		// release our listeners
		timListeners.removeAllElements();
	}

	/**
	 * notifies all registered listeners about a new timer event.
	 * 
	 * @param type the type of the timer
	 * @param timeout the remaining timeout
	 */
	void fireTimerStarted(int type, int timeout) {
		for (Enumeration en = timListeners.elements(); en.hasMoreElements(); )
			((DESTimerListener) en.nextElement()).
													timerStarted(type, timeout);
	}

	/**
	 * notifies all registered listeners about a new timer tick.
	 * 
	 * @param val the new timer time
	 */
	void fireTimerTicked(int val) {
		for (Enumeration en = timListeners.elements(); en.hasMoreElements(); )
			((DESTimerListener) en.nextElement()).timerTicked(val);
	}

	/**
	 * notifies all registered listeners about an end of the timer.
	 */
	void fireTimerFinished() {
		for (Enumeration en = timListeners.elements(); en.hasMoreElements(); )
			((DESTimerListener) en.nextElement()).timerFinished();
	}

}
