/*
 * Receives changes to track info, mute, shuffle and repeat, new favorites, and a notice without
 * arguments that the URI changed.
 */
package com.zennotec.cp.app.cf;

import java.util.Map;

public interface CFSonosAudioControlListener {
	
  void titleUpdated(String title);
	void artistUpdated(String artist);
	void albumUpdated(String album);
	void muteStateChanged(boolean muted);
  void shuffleStateChanged(boolean on);
  void repeatStateChanged(boolean on);
	void favoritesUpdated(Map favorites);
	void sonosUriChanged();
}
