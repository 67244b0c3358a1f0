/*
 * Counts the remaining passes of a looped sound from Player events. When they run out, or playback
 * ends in any other way, it asks its SoundManager to advance to the next sequence entry or stop.
 * It acts only while holding the manager's synch monitor, and the manager marks it removed when
 * detaching it, so late events are ignored.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayerListener implements PlayerListener {

	private final String DUMP_PREFFIX;

	public static final int level = 14;

	private int loop;

	private boolean isRemoved;

	private String configFile;

	private Object synch;

	private SoundManager manager;

	protected SoundPlayerListener(SoundManager manager, int loop, String configFile) {
		synch = new Object();
		DUMP_PREFFIX = "[SoundPlayerListener]<" + manager.getChannel() + ">";
		this.manager = manager;
		this.configFile = configFile;
		// every pass is counted down twice: on STARTED and on END_OF_MEDIA
		this.loop = loop * 2;
		isRemoved = false;
	}
	;

	public void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.BUFFERING_STOPPED
			|| event == PlayerListener.CLOSED
			|| event == PlayerListener.DEVICE_UNAVAILABLE
			|| event == PlayerListener.END_OF_MEDIA
			|| event == PlayerListener.ERROR
			|| event == PlayerListener.STOPPED) {
			// A terminal event arriving while the player still reports STARTED is ignored.
			switch (player.getState()) {
				case Player.STARTED : {
					return;
				}
			}
			;
			synchronized (manager.synch) {
				if (isRemoved) {
					return;
				}
				;

				// Only END_OF_MEDIA with passes left continues. For loop 2 the counter starts at
				// 4: STARTED gives 3, END_OF_MEDIA 2, STARTED 1, END_OF_MEDIA 0, which advances.
				// Any other terminal event, or a count below zero, ends the whole sequence.
				if (event != PlayerListener.END_OF_MEDIA || --loop <= 0) {
					if (Logger.isDebugOn(SoundManager.level)) {
						Logger.debug(
							SoundManager.level,
							DUMP_PREFFIX + " Player event " + event + " -> loop = " + loop + ", stop playing : " + this);
					}
					;

					manager.stopCurrentFromListeners(loop == 0, configFile);
				} else {
					if (Logger.isDebugOn(SoundManager.level)) {
						Logger.debug(
							SoundManager.level,
							DUMP_PREFFIX + " Player event " + event + " -> loop = " + loop + ", playing continued : " + this);
					}
					;
				}
				;
				return;
			}
		} else if (event == PlayerListener.STARTED) {
			loop--;
			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(
					SoundManager.level,
					DUMP_PREFFIX + " Player event " + event + " -> loop = " + loop + " : " + this);
			}
			;
		}
		;
	}

	public void setRemoved() {
		isRemoved = true;
	}

	public String toString() {
		return "SoundPlayerListener@" + hashCode() + " { file:" + configFile + ", loop:" + loop + ", removed:" + isRemoved + " }";
	}
}
