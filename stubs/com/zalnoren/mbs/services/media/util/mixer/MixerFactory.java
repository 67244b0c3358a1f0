// Stand-in for com.zalnoren.mbs.services.media.util.mixer.MixerFactory (maker's media service on the ALSA mixer).
// Plain device stand-in: one mixer in memory. Its capture channels are the panel's sound card ones, the
// output "Switch" [AUTO, SPK, LINE, HP, PCM2] and "Right Microphone Switch" [0, 1]; every other channel name is
// a playback channel with a level 0..100 and a mute flag, created on first use.
package com.zalnoren.mbs.services.media.util.mixer;

import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.media.control.VolumeControl;

public class MixerFactory {

    private static final Mixer MIXER = new Mixer();

    public static AdvancedMixerControl getMixerControl() {
        return MIXER;
    }

    public static VolumeControl getVolumeControl(String channel) {
        return MIXER.volume(channel);
    }

    static class Mixer implements AdvancedMixerControl {
        private final Map<String, String[]> captureSources = new HashMap<String, String[]>();
        private final Map<String, Integer> captureValues = new HashMap<String, Integer>();
        private final Map<String, Volume> volumes = new HashMap<String, Volume>();

        Mixer() {
            captureSources.put("Switch", new String[] { "AUTO", "SPK", "LINE", "HP", "PCM2" });
            captureSources.put("Right Microphone Switch", new String[] { "0", "1" });
        }

        public synchronized String[] getCaptureChannels() {
            return captureSources.keySet().toArray(new String[0]);
        }

        public synchronized String[] getCaptureSources(String channel) {
            String[] s = captureSources.get(channel);
            return s == null ? null : s.clone();
        }

        public synchronized int getCaptureSource(String channel) {
            Integer v = captureValues.get(channel);
            return v == null ? 0 : v.intValue();
        }

        public synchronized void setCaptureSource(String channel, int source) {
            String[] s = captureSources.get(channel);
            if (s == null || source < 0 || source >= s.length)
                throw new IllegalArgumentException("No capture source " + source + " on " + channel);
            captureValues.put(channel, Integer.valueOf(source));
        }

        public void setMute(String channel, boolean mute) {
            volume(channel).setMute(mute);
        }

        public boolean isMuted(String channel) {
            return volume(channel).isMuted();
        }

        public void setVolume(String channel, int level) {
            volume(channel).setLevel(level);
        }

        public int getVolume(String channel) {
            return volume(channel).getLevel();
        }

        synchronized Volume volume(String channel) {
            Volume v = volumes.get(channel);
            if (v == null) {
                v = new Volume();
                volumes.put(channel, v);
            }
            return v;
        }

        public String toString() {
            return "Mixer(stand-in)";
        }
    }

    static class Volume implements VolumeControl {
        private int level = 50;
        private boolean muted;

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }
    }
}
