/*
 * Implements one named sound channel whose mute, volume and playback go to a SoundChannelSPI, or
 * to local fields when the SPI is null. A hidden mode separates what callers set (userMuted,
 * userLevel) from the real state: hiding takes a snapshot of the real values, and unhiding writes
 * the stored ones back. setActive drives that mode for the communication, media and ringtone
 * channels, so an inactive one stays muted and silent while keeping the user's settings. Sound
 * files are found by searching a few directories, and listeners hear of changes only when
 * notifyListeners is called.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.sys.sound.SoundChannel;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;

public class DefaultSoundChannel implements SoundChannel {
    String id;
    boolean isEnabled = true;
    boolean isActive = false;
    ServiceRegistration sReg;
    SoundChannelSPI channelSPI;
    boolean isMuted = false;
    int level = 50;
    boolean isHidden = false;
    boolean userMuted = false;
    int userLevel = 50;
    SoundPlayerCallback callback;

    /**
     * Created on the first add. Duplicates are allowed, and remove drops one occurrence at a time.
     */
    private Vector listeners;


    public DefaultSoundChannel(String id, SoundChannelSPI channelSPI) {
        this.id = id;
        this.channelSPI = channelSPI;
        // For the communication, media and ringtone ids, this starts the channel hidden, really
        // muted and stopped; other ids are unaffected.
        setActive(false);
    }

    public String getID() {
        return id;
    }

    public boolean isMuted() {
        if(isHidden) {
            return userMuted;
        }
        return ((channelSPI != null) ? channelSPI.doIsMuted() : isMuted);
    }


    public int getVolume() {
        if(isHidden) {
            return userLevel;
        }

        return ((channelSPI != null) ? channelSPI.doGetVolume() : level);
    }

    public void setMuted(boolean b) {
        if(isHidden) {
            userMuted = b;
        } else {
            setRealMuted(b);
        }
    }

    void setRealMuted(boolean b) {
        if(channelSPI != null) {
            channelSPI.doSetMuted(b);
        } else {
            isMuted = b;
        }
    }

    public void setVolume(int level) {
        if(isHidden) {
            userLevel = level;
        } else {
            setRealVolume(level);
        }
    }

    void setRealVolume(int level) {
        if(channelSPI != null) {
            channelSPI.doSetVolume(level);
        } else {
            this.level = level;
        }
    }

    public void setHiddenState(boolean newState) {
        if(isHidden == newState) {
            return;
        }

        // While hidden, setMuted and setVolume change only these saved values, so real state set
        // afterwards, such as the mute in setActive, is undone on unhide.
        if(newState) { // make hidden
            userMuted = channelSPI != null ? channelSPI.doIsMuted() : isMuted;
            userLevel = channelSPI != null ? channelSPI.doGetVolume() : level;
        } else {
            if(channelSPI != null) {
                channelSPI.doSetMuted(userMuted);
                channelSPI.doSetVolume(userLevel);
            } else {
                isMuted = userMuted;
                level = userLevel;
            }
        }

        isHidden = newState;
    }

    public void setEnabled(boolean b) {
        // The master and mic channels reject this. Disabling an enabled channel stops any sound it
        // is playing, and playSoundFile then refuses playback on it.
        if (!"master".equals(id) && !"mic".equals(id)) {
            if (isEnabled != b) {
                if (!b && channelSPI != null) {
                    if (channelSPI.doIsPlaying()) {
                        channelSPI.doStopPlaying();
                    }
                }
            }
            isEnabled = b;
        } else {
            throw new IllegalArgumentException("No ringtone can be played on channel: " + id);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void playSoundFile(String file, int playTime) {
        playSoundFile(file, playTime, null);
    }

    public void playSoundFile(String file, int playTime, SoundPlayerCallback callback) {
        if("master".equals(id) || "mic".equals(id)) {
            throw new IllegalArgumentException("No ringtone can be played on channel: " + id);
        }

        file = getSoundFileAbsolutePath(file);
        // When the file cannot be found, or the channel is disabled or has no SPI, the callback is
        // told that playback stopped, so a caller waiting on it is released.
        if(file == null) {
            if(callback != null) {
                callback.playingStopped();
            }
            return;
        }
        if(isEnabled && channelSPI != null) {
            channelSPI.doPlaySoundFile(file, playTime, callback);
        } else {
            if(callback != null) {
                callback.playingStopped();
            }
        }
    }

    private static final String ROOT_SOUNDS = System.getProperty("mbs.cp.static.resources", "../../../resources") + "/sounds/";
    private static final String STORAGE_SOUNDS = System.getProperty("mbs.storage.root") + "/resources/sounds/";

    private String getSoundFileAbsolutePath(String file) {
        if(file == null) {
            return null;
        }

        // Lookup order is the path as given, then under ROOT_SOUNDS, then under STORAGE_SOUNDS,
        // and the first existing file wins. For example, if "ring.wav" is missing in the working
        // directory, the default ROOT_SOUNDS gives ../../../resources/sounds/ring.wav.
        File soundFile = new File(file);

        if (!soundFile.exists()) {
            soundFile = new File(ROOT_SOUNDS, file);
        }

        if (!soundFile.exists()) {
            soundFile = new File(STORAGE_SOUNDS, file);
        }

        return soundFile.exists() ? soundFile.getAbsolutePath() : null;
    }

    public void stopPlaying() {
        if(channelSPI != null) {
            channelSPI.doStopPlaying();
        }
    }

    public boolean isPlaying() {
        // Reports false for a disabled channel or one without an SPI, without asking the SPI.
        return isEnabled && channelSPI != null ? channelSPI.doIsPlaying() : false;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
        if("communication".equals(id) || "media".equals(id) || "ringtone".equals(id)) {
            if(isActive) {
                setHiddenState(false);
            } else {
                // Hiding comes before the real mute, so the user's mute and volume from before
                // deactivation are saved and restored when the channel is reactivated.
                setHiddenState(true);
                setRealMuted(true);
                stopPlaying();
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void notifyListeners() {
        notifyListeners(null);
    }

    public void notifyListeners(SoundChannelListener exclude) {
        if(listeners == null) {
            return;
        }
        SoundChannelListener l;
        for(Enumeration en = listeners.elements(); en.hasMoreElements(); ) {
            l = (SoundChannelListener) en.nextElement();
            // Listeners are compared by identity, so the one that caused a change can pass itself
            // in to be skipped.
            if(l != exclude) {
                l.channelPropertiesChanged(this);
            }
        }
    }

    public void addSoundChannelListener(SoundChannelListener l) {
        if(l == null) {
            return;
        }
        if(listeners == null) {
            listeners = new Vector(1);
        }

        listeners.add(l);
    }

    public void removeSoundChannelListener(SoundChannelListener l) {
        if(l == null || listeners == null) {
            return;
        }

        listeners.remove(l);
    }
}
