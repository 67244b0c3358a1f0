/*
 * Declares an audio control. It exposes current track info and a source list selected by index.
 * Optional on/off, mute, volume and play features are queried through the has methods. Transport,
 * source and volume commands complete the contract, and the type constants name alternative
 * control encodings.
 */
package com.zennotec.cp.app.cf;

public interface CFKNXAudioControl {

	public static final int CONTROL_TYPE_BIT = 1;
	public static final int CONTROL_TYPE_BYTE = 2;
	
	public static final int VOLUME_CONTROL_TYPE_2X1BIT = 1;
	public static final int VOLUME_CONTROL_TYPE_4BITS = 2;
	public static final int VOLUME_CONTROL_TYPE_BYTE = 3;
	
	/**
	 * The step flags are distinct bits (1, 2, 4), so they can be ORed together; for example, press
	 * and release combined give 0x03.
	 */
	public static final int STEP_PRESS = 0x01;
	public static final int STEP_RELEASE = 0x02;
	public static final int STEP_ACTION = 0x04;
	
  String getCurrentArtist();
  String getCurrentAlbum();
  String getCurrentSong();
  String[] getSources();
  int getCurrentSource();
  boolean isOn();
  boolean isMute();
  boolean hasOnOffControl();
  boolean hasMuteControl();
  boolean hasVolumeControl();
  boolean hasPlayControl();
  void selectPrevious();
  void selectNext();
  void play();
  void stop();
  void pause();
  void turnOn();
  void turnOff();
  void stepVolumeUp(int stepBehavior);
  void stepVolumeDown(int stepBehavior);
  void muteVolume();
  void unmuteVolume();
  void changeSource(int source);
}
