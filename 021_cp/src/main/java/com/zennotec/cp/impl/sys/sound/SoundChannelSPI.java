package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.sys.sound.SoundChannel;

/**
 * Provides interface to hardware specific logic on each supported platform.
 * The only real difference changes around soundcard management and interfacing
 * to specific hardware.
 *
 */
public interface SoundChannelSPI {

  /**
   * @return true if muted
   */
  boolean doIsMuted();

  /**
   * @param muted -- true to mute the sound.
   */
  void doSetMuted(boolean muted);

  /**
   * @return the last value, assigned by {@link #doSetVolume(int)} (in case muted)
  */
  int doGetVolume();

  /**
   * Sets the volume level.
   */
  void doSetVolume(int vol);

  /**
   * Plays the given sound file on this channel.
   */
  void doPlaySoundFile(String file, int playTime, SoundChannel.SoundPlayerCallback callback);

  /**
   * Stops the sound currently playing on this channel; without an active player it does nothing.
   */
  void doStopPlaying();

  /**
   * Check for sound playing.
   * @return true if sound is currently played.
   */
  boolean doIsPlaying();

  /**
   * @return OutputDeviceSelector if the channel supports it or null if not.
   */
  OutputDeviceSelectorSPI getOutputDeviceSelectorSPI();
}
