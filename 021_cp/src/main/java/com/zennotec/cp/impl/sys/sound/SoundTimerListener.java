/*
 * One-shot playback timeout. Constructing it registers it with the shared Activator timer, and
 * when that fires it stops the manager's current sound, whole sequence included. The manager calls
 * stop() while holding its synch monitor, and the handler checks the flag under the same monitor,
 * so a timeout that fires after cancellation does nothing.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public final class SoundTimerListener implements TimerListener {

	private final String DUMP_PREFFIX;

	public static final int level = 14;

	// only one timer ID is used
	private static final int TIMER_ID = -1;

	private long timeout = -1;

	private Timer timer;

	private long ts = -1;

	private boolean isStopped;

	private String file;

	private SoundManager manager;

	protected SoundTimerListener(SoundManager manager, int time, String file) {
		DUMP_PREFFIX = "[SoundTimerListener]<" + manager.getChannel() + ">";
		timer = Activator.getTimer();
		this.manager = manager;
		this.timeout = time;
		this.file = file;
		isStopped = false;

		// Registration happens in the constructor, so creating the listener starts the countdown;
		// ts is only used to log elapsed times.
		timer.addNotifyListener(this, 5, 0, timeout, TIMER_ID);
		ts = System.currentTimeMillis();
		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(SoundManager.level, DUMP_PREFFIX + " started listener : " + this);
		}
		;
	}
	;

	public void timer(int timerID) {
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " SoundManager->finishTimer");

		try {
			// Exceptions are logged so a failing stop does not reach the timer thread; the thread
			// name is restored afterwards.
			actionPerformedImpl();
		} catch (Exception ex) {
			Logger.error(SoundManager.level, "timer() failed", ex);
		}
		th.setName(oldName);
	}

	private void actionPerformedImpl() {
		long t = System.currentTimeMillis() - ts;
		synchronized (manager.synch) {
			if (isStopped) {
				return;
			}
			;

			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(SoundManager.level, DUMP_PREFFIX + " timed out listener : " + this);
			}
			;

			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(SoundManager.level, DUMP_PREFFIX + " Timer event - the sound must be stopped");
			}
			;

			// Passing the first entry's file still matches a later sequence entry, because
			// stopCurrent also accepts paths under the .wavz directory.
			manager.stopCurrentFromListeners(false, file);

			long endTime = System.currentTimeMillis() - ts;

			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(
					SoundManager.level,
					DUMP_PREFFIX + " timer() : playback timeout (" + timeout + ") fully stopped in " + endTime + " ms.");
			}
			;
		}
	}

	public void stop() {
		isStopped = true;
		timer.removeListener(this, TIMER_ID); // ToDo: oder removeTimeListener(this);
	}

	public String toString() {
		return "SoundTimerListener@" + hashCode() + " { file:" + file + ", time:" + timeout + ", stopped:" + isStopped + " }";
	}
}
