/*
 * Drives one logical sound channel through the ALSA mixer. mixerChannels turns the logical id into
 * a mixer control name, and the constructor resolves a VolumeControl for it, throwing for unknown
 * ids or missing controls. The static mixer is shared by all instances and by
 * OutputDeviceSelectorAlsa. Only "master" gets an output selector. Mute state and the level to
 * restore are cached in instance fields; mute is done by saving the level and setting it to 0,
 * except for "mic", which flips a capture switch instead. Playback goes to a lazily created
 * SoundManager, with synch guarding it.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.util.Hashtable;

import javax.microedition.media.control.VolumeControl;

/**
 * SoundChannel implementation using the ALSA mixer
 */
public class SoundChannelAlsa implements SoundChannelSPI {

  /**
   * MLEVEL is the debug level for mixer and volume calls; SLEVEL is the level for playback calls.
   */
  final static int MLEVEL=7;
  final static int SLEVEL=13;

  /**
   * Capture switch used for mic muting: doSetMuted writes 1 for muted and 0 for unmuted, and
   * doIsMuted treats any nonzero value as muted.
   */
  static final String MICROPHONE_SWITCH = "Right Microphone Switch";

  /**
   * Also the mixer name mapped to the "mic" id, so mic volume goes through this control.
   */
  static final String MICROPHONE_VOLUME = "Mic Pga";

  /**
   * Mapping from logical channel to Mixer channel names (hardware dependent).
   */
  static Hashtable mixerChannels = new Hashtable(11);
  static {
    // The keys are the only ids the constructor accepts; any other id throws
    // IllegalArgumentException.
    mixerChannels.put("master", "Master");
    mixerChannels.put("system", "System Sounds CP");
    mixerChannels.put("ringtone", "Ringtone CP");
    mixerChannels.put("media", "Media CP");
    mixerChannels.put("communication", "Communication CP");
    mixerChannels.put("mic", MICROPHONE_VOLUME);
  }

  /**
   * Assigned once during class initialization and shared by every channel and by
   * OutputDeviceSelectorAlsa.
   */
  protected final static AdvancedMixerControl mixer;

  static {
    // When the Boolean system property named below is true, the capture configuration is printed
    // to stdout once, at class load.
    mixer = MixerFactory.getMixerControl();
    // dump mixer configuration
    if (Boolean.getBoolean("bje.cp.sound.mixer.dump"))
      dumpChannels();
  }

  /**
   * mutedLevel holds the level to restore on unmute; it is -1 until the first mute or doSetVolume.
   */
  boolean isMuted = false;
  int mutedLevel = -1;
  /**
   * Written by doSetVolume only; doGetVolume reads the hardware level instead.
   */
  int volume = 50;

  protected String channel;

  private OutputDeviceSelectorSPI selectorSPI;
  private VolumeControl volumeMixer = null;
  private String mixerChannel;
  /**
   * Lock for manager and playFile, shared by play, stop and isPlaying.
   */
  private Object synch = new Object();
  private SoundManager manager = null;
  private String playFile;

  public SoundChannelAlsa(String id) {
    this.channel = id;
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+" creating...");

    // Only master builds a selector, and that constructor throws if the Switch enum does not
    // match, which also aborts creation of this channel.
    if ("master".equals(id)) {
      selectorSPI =  new OutputDeviceSelectorAlsa();
    }

    // initialize specific channel (hardware specific!)
    mixerChannel = (String) mixerChannels.get(id);
    if (mixerChannel == null)
      throw new IllegalArgumentException("Channel '"+id+"' not supported!");

    // Fails when the mapped control name is not present in the ALSA mixer.
    volumeMixer = MixerFactory.getVolumeControl(mixerChannel);
    if (volumeMixer == null)
      throw new IllegalStateException("Channel '"+id+
          "' alsa channel '"+mixerChannel+"' not found!");

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+" created for alsa channel '"+mixerChannel+"'");

    // With the dump property set, the mic channel runs a self-test that leaves its volume at 50
    // and unmuted.
    if (Boolean.getBoolean("bje.cp.sound.mixer.dump") && "mic".equals(id)) {
      int v=doGetVolume();
      System.out.println("Mic.Vol="+v);
      doSetVolume(50);
      v=doGetVolume();
      System.out.println("Mic.Vol="+v);

      boolean m = doIsMuted();
      System.out.println("Mic.muted="+m);
      doSetMuted(true);
      doSetMuted(false);
      System.out.println("Mic.muted="+m);
    }
  }

  /**
   * Any Throwable, including one from creating the SoundManager, is logged and not rethrown to the
   * caller.
   */
  public void doPlaySoundFile(String file, int playTime, SoundChannel.SoundPlayerCallback callback) {

    try {
      if (Logger.isDebugOn(SLEVEL))
        Logger.debug(SLEVEL, ""+this+".doPlaySoundFile('"+file+"', time:"+playTime+", cb:"+callback+")");

      synchronized (synch) {

        playFile=file;

        // Created on the first play with this channel as owner, then reused for later plays.
        if (manager == null)
          manager = new SoundManager(this, null, null);

        manager.play(file, playTime, callback);
      }
    } catch (Throwable t) {
      Logger.error(SLEVEL, ""+this+" Playing '"+file+"' failed", t);
    }
  }

  public boolean doIsPlaying() {
    synchronized (synch) {
      // Before any play there is no manager, so this reports false without creating one.
      if (manager == null)
        return false;

      return manager.isPlaying();
    }
  }

  public String getChannel() {
    return channel;
  }

  public void doStopPlaying() {

    synchronized (synch) {

      if (Logger.isDebugOn(SLEVEL))
        Logger.debug(SLEVEL, ""+this+".doStopPlaying() : in thread: "+Thread.currentThread().getName());

      if (manager == null) {
        if (Logger.isDebugOn(SLEVEL))
          Logger.debug(SLEVEL, ""+this+".doStopPlaying() Aborting, manager not yet initialized!");

        return;
      }
      // stop playing
      manager.stopCurrent(playFile);
      // cleanup
      playFile=null;
    }
  }

  public int doGetVolume() {
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doGetVolume() / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    // While muted, the saved level is returned instead of the hardware level. Example:
    // doSetVolume(70) then mute sets the hardware to 0, but this still returns 70.
    int volume = volumeMixer.getLevel();
    if (isMuted)
      volume = mutedLevel;

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doGetVolume() -> "+volume);

    return volume;
  }

  public boolean doIsMuted() {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsMuted() / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    // For mic, the cached flag is refreshed from the hardware switch; other channels report only
    // the cache.
    if ("mic".equals(channel)) {
      int v = mixer.getCaptureSource(MICROPHONE_SWITCH);
      isMuted = v != 0;
    }

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsMuted() -> "+isMuted);

    return isMuted;
  }

  public void doSetMuted(boolean muted) {
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+") muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    if ("mic".equals(channel)) {
      // Mic returns early, so its volume level and mutedLevel are left untouched by muting.
      mixer.setCaptureSource(MICROPHONE_SWITCH, muted ? 1 : 0);

      // cache
      isMuted=muted;
      return;
    }

    if (muted) {
      // Guards against a second mute call overwriting the saved level with the 0 just set.
      if (!isMuted) {
        mutedLevel=volumeMixer.getLevel();
        if (Logger.isDebugOn(MLEVEL))
          Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+") saved mutedLevel:"+
              mutedLevel+", setLevel(0)");
        volumeMixer.setLevel(0);
      }
    } else {
      if (Logger.isDebugOn(MLEVEL))
        Logger.debug(MLEVEL, ""+this+".doSetMuted("+muted+
            ") restoring mmutedLevel:"+mutedLevel);
      // Restores even if the channel was not muted; before any mute or volume call mutedLevel is
      // -1 and nothing is restored.
      if (mutedLevel >= 0)
        volumeMixer.setLevel(mutedLevel);
    }

    // cache
    isMuted=muted;
  }

  public void doSetVolume(int vol) {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetVolume("+vol+") / muted:"+isMuted+
          ", mutedLevel:"+mutedLevel);

    // While muted only the cache changes. Example: muted at 70, doSetVolume(40) keeps the hardware
    // at 0 and a later unmute restores 40.
    if (!isMuted)
      volumeMixer.setLevel(vol);

    // cache
    mutedLevel = vol;
    volume = vol;
  }

  /**
   * Null for every channel except "master".
   */
  public OutputDeviceSelectorSPI getOutputDeviceSelectorSPI() {
    return selectorSPI;
  }

  public String toString() {
    // "(out)" marks the channel that owns an output selector.
    return "SoundChannel["+channel+(selectorSPI != null ? "(out)" : "")+"]";
  }


  /**
   * DEBUGING and TESTING
   */
  private static void dumpChannels() {

    System.out.println("##############################################################");

    System.out.println("Mixer : "+mixer);

    // dump capture channel status
    System.out.println("  Capture channels:");
    // For each capture channel this prints its current source index and the names it can take; a
    // null array gives a -1 bound, so its loop is skipped.
    String[] caps = mixer.getCaptureChannels();
    for (int i=0; i < (caps != null ? caps.length : -1); i++) {

      System.out.println("    cap[]="+caps[i]);
      int ch = mixer.getCaptureSource(caps[i]);
      String[] chSources = mixer.getCaptureSources(caps[i]);

      System.out.println("     src --> "+ch);

      for (int j=0; j < (chSources != null ? chSources.length : -1); j++)
        System.out.println("      cap.src["+caps[i]+"]="+chSources[j]);
    }


    System.out.println("##############################################################");
  }

}
