/*
 * Runs the timers that native code asks for. startTimer allocates a 16-bit id, stores an
 * RtcTimerCallback in callbacks and registers this listener with the Timer service under that id.
 * When the service calls timer(id), the callback is removed and passed to RtcWrapper.notifyTimer;
 * killTimer cancels it instead. Every read or change of callbacks happens under
 * synchronized(callbacks), and id 0 means no timer.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

import com.zennotec.cp.app.rtc3.impl.Logger;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

public class RtcTimer implements TimerListener {
	public static final short	INVALID_TIMER_ID	= 0;
	
	private Vector				callbacks;
	private int					IDCounter			= 0;
	private Timer				timer;
	private RtcWrapper			rtc;
	
	@SuppressWarnings("unchecked")
	public RtcTimer(RtcWrapper rtc, Timer timerService) {
		this.rtc = rtc;
		timer = timerService;
		callbacks = new Vector(15);
	}
	
	/**
	 * Allocates and returns 16-bit timer ID.
	 */
	private int allocTimerId() {
		
		// Ids run from 1 to 65535; this cap keeps at least one id free, so the search below always
		// ends. Returning 0 tells startTimer to schedule nothing.
		if (callbacks.size() >= 65534) {
			Logger.error(3, "allocTimerId() failed to allocate timer ID! already scheduled 65k tasks!");
			return 0;
		}
		
		do {
			IDCounter++;
			// Wraps past 65535: 65536 has zero low 16 bits, so the counter restarts at 1 and 0 is
			// never handed out.
			if ((IDCounter & 0xffff) == 0) {
				IDCounter = 1;
			}
			
			boolean used = false;
			
			for (int i = 0; i < callbacks.size(); i++) {
				RtcTimerCallback cb = (RtcTimerCallback) callbacks.elementAt(i);
				if (cb.timerId == IDCounter) {
					used = true;
					break;
				}
			}
			
			if (!used) {
				return IDCounter;
			}
			
		} while (true);
		
	}
	
	/**
	 * assumes synchronized (callbacks)
	 */
	private RtcTimerCallback getCallback(int id) {
		for (int i = 0; i < callbacks.size(); i++) {
			RtcTimerCallback cb = (RtcTimerCallback) callbacks.elementAt(i);
			
			if (cb.timerId == id) {
				return cb;
			}
		}
		return null;
	}
	
	public int startTimer(short oldId, long timeout, long ptrCallback, long ptrData) {
		
		int ID;
		
		synchronized (callbacks) {
			if (oldId != 0) {
				// Native code passes the id as a signed short; masking restores it, e.g. (short)
				// -1 becomes 65535. A running timer with that id is cancelled before its
				// replacement starts.
				RtcTimerCallback old = getCallback(oldId & 0xffff);
				if (old != null) {
					killTimer(oldId & 0xffff);
				}
			}
			
			ID = allocTimerId();
			if (ID != 0) {
				RtcTimerCallback cb = new RtcTimerCallback(ID, timeout, ptrCallback, ptrData);
				
				callbacks.addElement(cb);
				
				timer.addNotifyListener(this, 5, 0, timeout, ID);
			}
		}
		
		return ID;
	}
	
	/**
	 * The listener is removed and the callback marked invoked, so a timer() call already in
	 * progress for the same id finds it missing or notified and skips it.
	 */
	public void killTimer(int timerId) {
		
		// remove the scheduled callback
		if (timerId == INVALID_TIMER_ID) {
			return;
		}
		
		synchronized (callbacks) {
			timer.removeListener(this, timerId);
			RtcTimerCallback cb = getCallback(timerId);
			
			if (cb != null) {
				callbacks.removeElement(cb);
				cb.invoked();
			}
		}
	}
	
	public void timer(int timerId) {
		
		RtcTimerCallback cb = null;
		timer.removeListener(this, timerId);
		
		synchronized (callbacks) {
			cb = getCallback(timerId);
			
			if (cb != null) {
				callbacks.removeElement(cb);
			}
		}
		
		// The native callback runs outside the callbacks lock, so other threads can start or kill
		// timers while it executes.
		if (cb != null && !cb.notified) {
			RtcWrapper.notifyTimer(cb);
			cb.invoked();
		}
	}
}
