/*
 * Declares what the player expects from its screen: showing title, volume, mute state, play times
 * and repeat mode, switching control sets between playing, paused and stopped, filling and
 * positioning the media file list, enabling directory and output controls, and handing out the
 * video panel and root component.
 */
package com.zennotec.cp.app.player.impl;

import com.zalnoren.mgui.PComponent;

import java.util.Vector;

public interface KPlayerGUIIF {

    void setTitle(String title);

    PComponent getVideoPanel();

    void setVolume(int volume);

    void setMuted(boolean muted);

    void setCurrentPlayTime(long time);

    void setRepeatControls(int repeatMode);

    void setTotalPlayTime(long time, boolean video);

    void setPlayingControls();

    void setStoppedControls();

    void setPausedControls();

    void fillMediaFiles(Vector urlsChain);

    void setFilesPosition(int top);

    void displayAudio();

    boolean supportsVideo();

    void setNextDirEnabled(boolean enabled);

    void setPrevDirEnabled(boolean enabled);

    PComponent getUI();

    void closeFileBrowserIfOpened();

    void setOutput(int showing);

    void enableOutDevices(byte enableCurrent);

    void addVideoTime();
}
