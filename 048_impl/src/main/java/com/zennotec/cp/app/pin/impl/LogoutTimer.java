/*
 * Schedules an automatic logout. start registers with the timer service supplied by the activator,
 * and when the timer fires the stored PINAccess is logged out. With no timer service, start and
 * stop only log.
 */
package com.zennotec.cp.app.pin.impl;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

class LogoutTimer implements TimerListener {
	private PINAccess	access;
	private Timer 		timer;

	public LogoutTimer() {
	}
	
	public void setTimerService(Timer timer) {
		this.timer = timer;
	}

	protected void start(PINAccess access, int minutes) {
		// Any earlier countdown is cancelled before a new one is armed.
		if(this.access != null) {
			stop();
		}

		this.access = access;

		if(timer != null) {
			if(Logger.isDebugOn()) {
				Logger.debug("START PIN timeout for " + minutes + " minutes");
			}
			// The long literal keeps the product in long range: 5 minutes gives 300000 ms, while
			// int arithmetic would overflow past 35791 minutes.
			timer.addNotifyListener(this, 1, 0, 60000L * minutes, 0);
		} else if(Logger.isDebugOn()) {
			Logger.debug("CANNOT START PIN timeout");
		}
	}
	
	public void stop() {
		if(timer != null) {
			if(Logger.isDebugOn()) {
				Logger.debug("STOP PIN timeout");
			}
			timer.removeListener(this, 0);
		} else if(Logger.isDebugOn()) {
			Logger.debug("CANNOT STOP PIN timeout");
		}
	}

	public void timer(int event) {
		if(access != null) {
			if(Logger.isDebugOn()) {
				Logger.debug("PIN Logout Timer");
			}
			access.logout();
		} else if(Logger.isDebugOn()) {
			Logger.debug("PIN Logout Timer but already disposed");
		}
	}

	public void dispose() {
		stop();
		timer = null;
		access = null;
	}
}
