/*
 * A pooled Runnable that delivers one sound stop event through SoundManager.sendEvent and returns
 * itself to the Recycler after it runs.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zalnoren.mgui.Recyclable;
import com.zalnoren.mgui.Recycler;

class SoundManagerStopEvent implements Runnable, Recyclable {

	private String topic;
	private int priority;
	private String stopFile;

	public static SoundManagerStopEvent getEvent(String topic, int priority, String stopFile) {
		// Reuses a pooled instance when there is one; all three fields are overwritten on every
		// use.
		SoundManagerStopEvent event = (SoundManagerStopEvent) Recycler.getRecycled(SoundManagerStopEvent.class);

		event = (event == null) ? new SoundManagerStopEvent() : event;

		event.topic = topic;
		event.priority = priority;
		event.stopFile = stopFile;

		return event;
	}

	public void run() {
		SoundManager.sendEvent(topic, priority, stopFile);
		Recycler.recycle(this);
	}

	public void initCycle() {
	}

	public void recycle() {
		topic = null;
	}

	public boolean disableRecycle() {
		return false;
	}
}
