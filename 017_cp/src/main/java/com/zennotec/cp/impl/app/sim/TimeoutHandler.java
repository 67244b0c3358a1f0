/*
 * Waits a given number of minutes on the Timer service, which is found through a ServiceTracker
 * opened at construction, and then calls timeoutFinished on the CPSimPresence. startTimer
 * registers the wait and stopTimer cancels it. release() also closes the tracker and drops the
 * presence, so a notification that still arrives calls nothing.
 */
package com.zennotec.cp.impl.app.sim;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Waits the configured timeout (in minutes) before the simulation starts to play
 * and tells the CPSimPresence when it is over.
 */
public class TimeoutHandler implements TimerListener {

	public static final int LOG_LEVEL = 4;

	private static final int TIMEOUT_EVENT = 1;

	private CPSimPresence cpSim = null;

	private ServiceTracker timerTracker = null;

	private Timer timer = null;

	public TimeoutHandler(BundleContext bc, CPSimPresence cpSim) {
		this.cpSim = cpSim;
		timerTracker = new ServiceTracker(bc, Timer.class.getName(), null);
		timerTracker.open();
	}

	/**
	 * Starts the timer, the given timeout is in minutes.
	 */
	public void startTimer(int timeout) {
		timer = (Timer) timerTracker.getService();
		if (timer == null) {
			Logger.error(LOG_LEVEL, "[CPSimPresence] No timer service, can not wait for the timeout");
			return;
		}
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "[CPSimPresence] Wait " + timeout + " minutes before playing");
		}
		// The minutes are multiplied as a long, so 30 minutes give 1,800,000 ms with no int
		// overflow.
		timer.addNotifyListener(this, 5, 0, timeout * 60000L, TIMEOUT_EVENT);
	}

	public void stopTimer() {
		if (timer != null) {
			timer.removeListener(this, TIMEOUT_EVENT);
			timer = null;
		}
	}

	public void timer(int event) {
		CPSimPresence sim = cpSim;
		// cpSim is read once into a local, so a release() running at the same time cannot null it
		// between the check and the call.
		if (event == TIMEOUT_EVENT && sim != null) {
			sim.timeoutFinished();
		}
	}

	public void release() {
		stopTimer();
		if (timerTracker != null) {
			timerTracker.close();
			timerTracker = null;
		}
		cpSim = null;
	}
}
