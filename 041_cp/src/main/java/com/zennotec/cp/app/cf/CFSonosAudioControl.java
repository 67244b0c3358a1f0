/*
 * Declares an audio player control: track info, a favorites map played by id, transport commands,
 * volume steps and mute, shuffle and repeat flags, a playing state and a URI.
 */
package com.zennotec.cp.app.cf;

import java.util.Map;

public interface CFSonosAudioControl {
	
  String getCurrentArtist();
  String getCurrentAlbum();
  String getCurrentSong();
  Map getFavorites();
  boolean isMute();
  void selectPrevious();
  void selectNext();
  void play();
  void stop();
  void pause();
  int getPlayingState();
  void stepVolumeUp();
  void stepVolumeDown();
  void muteVolume();
  void unmuteVolume();
  boolean getShuffle();
  void setShuffle(boolean state);
  boolean getRepeat();
  void setRepeat(boolean state);
  void playFavorite(int favoriteId);
  String getUri();
}
