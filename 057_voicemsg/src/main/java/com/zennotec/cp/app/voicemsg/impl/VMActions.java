/*
 * Callbacks the voice message screens invoke to list addressants and their message counts, record,
 * play back, set volume and mute, and move between overview, compose and addressant editing.
 * Because it is a MicrophoneControl.VolumeActions, one object can also serve the volume controls.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.gui.additional.MicrophoneControl;

public interface VMActions extends MicrophoneControl.VolumeActions
{
    public String[] getAddresantNames();
    public int getUnreadMsgCount(int address);
    public int getTotalMsgCount(int address);
     
    public void readAddressantMessages(int address);
    
    public void deleteMessage(int index);
    public void composeNew();
    /**
     * VoiceMessageComponent passes -2 from the play button shown after a recording.
     */
    public void playMessage(int index);
    public void pausePlayback();
    public void resumePlayback();
    public void stopPlayback();
    public void setMicrophoneLevel(int level);
    public void setPlaybackLevel(int level);
    
    public void editMessageAddressants();
    public void startRecord();
    public void stopRecord();
    public void setMessageAddressants(int[] addr);
    public void rejectMessage();
    public void toOverview();
    public void assignMessage();
    
    public int getMaxLength();
    public int getMicrophoneLevel();
    public int getPlaybackLevel();
    public void setMicrophoneMute(boolean mute);
    public void setPlaybackMute(boolean mute);
    public boolean getMicrophoneMute();
    public boolean getPlaybackMute();
    public void changeSoundLevel(boolean up);
}
