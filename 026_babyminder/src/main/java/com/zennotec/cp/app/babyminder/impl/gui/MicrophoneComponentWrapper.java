package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.PComponent;

/**
 * The encapsulation of microphone level and volume level GUI.
 */
public class MicrophoneComponentWrapper implements MicrophoneControl.VolumeActions {

	/** The microphone GUI object. */
	private MicrophoneControl microphone;

	/** The mute state. */
	private boolean isMuted;

	/** The microphone or volume level. */
	private int level;

	/** The reference to volume actions. */
	private KActionListener listener;

	/**
	 * The complete mic slider constructor.
	 * @param isMicrophone the indication that it is microphone oposite to speaker.
	 * @param level the mic level to set
	 * @param isMuted the mute state.
	 */
	public MicrophoneComponentWrapper(boolean isMicrophone, int level, boolean isMuted) {
		this.isMuted = isMuted;
		this.level = level;
		// MicrophoneControl takes the opposite flag (true for speaker), hence the negation.
		microphone = new MicrophoneControl(!isMicrophone, this);
	}

	/**
	 * The mute state check.
	 * @return the indication of muted state.
	 */
	public boolean isMuted() {
		return isMuted;
	}

	/**
	 * The level of microphone.
	 * @return the level of microphone.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Set the level to the volme or microphone GUI.
	 * @param level the level to set.
	 */
	public void setLevel(int level) {
		this.level = level;
		microphone.setLevel(level);
	}

	/**
	 * Set the mute state to the volme or microphone GUI.
	 * @param muted the mute state to set.
	 */
	public void setMuted(boolean muted) {
		this.isMuted = muted;
		microphone.setMuted(muted);
	}

	/**
	 * Adds the listener to the actions of the volume or microphone GUI.
	 * @param listener the KActionlister to add.
	 */
	public void addKActionListener(KActionListener listener) {
		// Only one listener is kept; a second call replaces the first. Level or mute callbacks
		// arriving before a listener is set throw NullPointerException.
		this.listener = listener;
	}

	/**
	 * Returns the GUI.
	 * @return the GUI
	 */
	public PComponent getUI() {
		return microphone;
	}

	/**
	 * Sets the location of microphone or volume GUI.
	 * 
	 * @param x x location.
	 * @param y y location.
	 */
	public void setLocation(int x, int y) {
		microphone.setLocation(x, y);
	}

	/**
	 * Sets enable state to microphone or volume level.
	 * @param enable enable state.
	 */
	public void setEnabled(boolean enable) {
		microphone.setEnabled(enable);
	}
	
	// Implementation of VolumeActions interface.
	
	public void setMicrophoneLevel(int newLevel) {
		// An unchanged level fires no action. Because of this check, a changed level is always
		// strictly higher or lower, never equal.
		if (level != newLevel) {
			int oldLevel = level;
			level = newLevel;
			// Action type 0 for a lower level, 1 for a higher or equal one.
			listener.releasedShort(newLevel < oldLevel ?
			                       new KAction(microphone, 0) :
				                   new KAction(microphone, 1));
		}
	}
	
	/**
	 * Unlike the level callback, mute fires an action even when the state has not changed.
	 */
	public void setMicrophoneMute(boolean muted) {
		isMuted = muted;
		// Action type 3 for mute, 2 for unmute.
		listener.releasedShort(muted ? 
	              new KAction(microphone, 3) : 
	              new KAction(microphone, 2));
	}
	
	public boolean getMicrophoneMute() {
		return isMuted;
	}
	
	public int getMicrophoneLevel() {
		return level;
	}
	
	/**
	 * Playback callbacks share the same state and action types as the microphone ones, so one
	 * wrapper serves both the volume and the microphone control.
	 */
	public void setPlaybackLevel(int newLevel) {
		setMicrophoneLevel(newLevel);
	}
	
	public int getPlaybackLevel() {
		return getMicrophoneLevel();
	}
	
	public void setPlaybackMute(boolean muted) {
		setMicrophoneMute(muted);
	}
	
	public boolean getPlaybackMute() {
		return getMicrophoneMute();
	}
	
}
