/*
 * Receives track title, artist and album changes, plus mute and power state, from an audio
 * control.
 */
package com.zennotec.cp.app.cf;

public interface CFKNXAudioControlListener {
	void titleUpdated(String title);
	void artistUpdated(String artist);
	void albumUpdated(String album);
	void muteStateChanged(boolean muted);
	void onOffStateChanged(boolean isOn);
}
