/*
 * Declares a named sound channel with mute and volume state, listeners told of property changes,
 * and playback of sound files, where an optional callback hears when playing stops. The string
 * constants name channel identifiers such as master, media or mic, plus a key, CHANNEL_ID.
 * Implementations supply the behaviour; this interface only fixes the methods.
 */
package com.zennotec.cp.sys.sound;

public interface SoundChannel {

    public interface SoundChannelListener {
        void channelPropertiesChanged(SoundChannel source);
    }

    public interface SoundPlayerCallback {
        void playingStopped();
    }

    public static final String CHANNEL_ID = "sound.channel.id";
    public static final String MASTER = "master";
    public static final String SYSTEM = "system";
    public static final String MEDIA = "media";
    public static final String COMMUNICATION = "communication";
    public static final String RINGTONE = "ringtone";
    public static final String MIC = "mic";


    String getID();

    boolean isMuted();
    void setMuted(boolean muted);

    int getVolume();
    void setVolume(int volume);

    void notifyListeners();
    /**
     * Same as notifyListeners, but names one listener to leave out.
     */
    void notifyListeners(SoundChannelListener excludeFromNotify);

    void addSoundChannelListener(SoundChannelListener l);
    void removeSoundChannelListener(SoundChannelListener l);

    void playSoundFile(String file, int loops);

    void playSoundFile(String file, int loops, SoundPlayerCallback callback);
    void stopPlaying();

    boolean isPlaying();
    boolean isActive();
}
