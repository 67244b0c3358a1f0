// Stand-in for com.zalnoren.mbs.services.media.control.AdvancedMixerControl (maker's media service): the sound card's mixer.
package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

public interface AdvancedMixerControl extends Control {

    String[] getCaptureChannels();

    String[] getCaptureSources(String channel);

    int getCaptureSource(String channel);

    void setCaptureSource(String channel, int source);

    void setMute(String channel, boolean mute);

    boolean isMuted(String channel);

    void setVolume(String channel, int level);

    int getVolume(String channel);
}
