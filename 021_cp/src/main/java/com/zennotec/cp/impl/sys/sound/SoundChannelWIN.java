/*
 * Implements SoundChannelSPI without touching audio hardware. Volume and mute are kept only in
 * fields, and output selection is held by an inner class that stores the selector value. Playback
 * resolves the file path and then reports completion to the callback straight away. Only the
 * "master" channel gets a selector.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.sound.SoundChannel;

import java.io.File;

/**
 * Sound system implementation for Windows for developement and testing.
 *
 */
public class SoundChannelWIN implements SoundChannelSPI {

  final static int MLEVEL=7;
  final static int SLEVEL=13;


  /**
   * Taken from a system property, with a relative default; a sound file not found at the path
   * given is looked for under this folder.
   */
  public static final String soundsFolder =
    System.getProperty("mbs.cp.static.resources", "../../../resources")+"/sounds/";

  int volume = 50;
  /**
   * Never changed in this class, so the field-based mute branches run on every call.
   */
  boolean muteSupported = false;
  boolean isMuted = false;
  /**
   * Level to restore on unmute; it is -1 until the first mute or doSetVolume.
   */
  int mutedLevel = -1;

  OutputDeviceSelectorSPI selectorSPI;

  private Object synch = new Object();

  String channel;

  /**
   * Stores the selector unchecked and tests bits: PANEL_OUT is bit 1 and LINE_OUT bit 2, so
   * BOTH_OUT (3) enables both and NONE_OUT (0) neither.
   */
  class OutputDeviceSelectorWIN implements OutputDeviceSelectorSPI {
      /**
       * A new channel starts on the panel speaker.
       */
      int device = PANEL_OUT;

      public boolean doIsLineOutEnabled() {
        return (device & LINE_OUT) == LINE_OUT;
      }

      public boolean doIsPanelEnabled() {
        return (device & PANEL_OUT) == PANEL_OUT;
      }

      public void doSetOutputDevice(int outDevice) {
        device = outDevice;
      }

      public int doGetOutputDevice() {
        return device;
      }

  }

  public SoundChannelWIN(String id) {
    // A null id throws NullPointerException here, before channel is assigned.
    if (id.equals("master")) {
      selectorSPI = new OutputDeviceSelectorWIN();
    }
    this.channel = id;
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+" created.");
  }

  public boolean doIsMuted() {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsMuted() / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsMuted() -> "+isMuted);

    return isMuted;
  }

  public void doSetMuted(boolean muted) {
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+") muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    if (!muteSupported) {
      if (muted) {
        // A repeated mute keeps the level saved by the first one.
        if (!isMuted) {
          mutedLevel=volume;
          if (Logger.isDebugOn(MLEVEL))
            Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+") saved mutedLevel:"+
                mutedLevel+", setLevel(0)");
          volume=0;
        }
      } else {
        if (Logger.isDebugOn(MLEVEL))
          Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+
              ") restoring mmutedLevel:"+mutedLevel);
        volume=mutedLevel;
      }
    }

    // cached
    isMuted=muted;
  }

  public int doGetVolume() {
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doGetVolume() / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    // While muted, the saved level is returned and also copied into volume. Example: volume 60,
    // then mute gives volume 0 and mutedLevel 60, and this returns 60.
    if (!muteSupported) {
      if (isMuted)
        volume = mutedLevel;
    }

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+"doGetVolume() -> "+volume);

    return volume;
  }

  public void doSetVolume(int vol) {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetVolume("+vol+") / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    if (!muteSupported) {
      if (!isMuted) {
        // TODO: set the volume.
      }
    }

    // cache
    mutedLevel = vol;
    // Both fields take the value, so a change made while muted is what unmute restores.
    volume = vol;
  }

  public void doPlaySoundFile(String file, int playTime, SoundChannel.SoundPlayerCallback callback) {

    String configFile = file;

    // Tries the path as given first, then the same path under soundsFolder.
    File f = new File(file);
    if (!f.exists()) {
      f = new File(soundsFolder+f);
      if (!f.exists()) {
        Logger.error(SLEVEL, ""+this+"Missing sound file: "+f);

        // still call back
        if (callback != null)
          callback.playingStopped();
        return;
      }
    }
    // file can be only absolute path!
    file=f.getAbsolutePath();
    // After this block the callback runs on the calling thread, so playback is reported finished
    // at once.
    synchronized (synch) {
      String player = "aplay://"+file+"?pcm_dev=pcm."+channel;

      if (Logger.isDebugOn(SLEVEL))
        Logger.debug(SLEVEL, ""+this+".doPlaySoundFile("+configFile+") : in thread: "+Thread.currentThread().getName());
    }

    // finished
    if (callback != null)
      callback.playingStopped();
  }

  public void doStopPlaying() {

    synchronized (synch) {

      if (Logger.isDebugOn(SLEVEL))
        Logger.debug(SLEVEL, ""+this+".doStopPlaying() : in thread: "+Thread.currentThread().getName());

    }
  }

  /**
   * Always false, in line with doPlaySoundFile reporting completion immediately.
   */
  public boolean doIsPlaying() {
    return false;
  }

  /**
   * Null for every channel except "master".
   */
  public OutputDeviceSelectorSPI getOutputDeviceSelectorSPI() {
    return selectorSPI;
  }

  public String toString() {
    return "SoundChannel["+channel+"]";
  }

}
