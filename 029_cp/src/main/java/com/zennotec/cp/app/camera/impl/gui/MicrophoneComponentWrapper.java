package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.PComponent;

/**
 * Represents wrapper for microphone, which hides architecture dependency.
 */
public class MicrophoneComponentWrapper implements MicrophoneControl.VolumeActions {

    private MicrophoneControl microphone;
    private boolean isMicrophone;
    private boolean isMute;
    private int level;
    private KActionListener listener;

    /**
     * Constructor.
     * 
     * @param isMicrophone <code>true</code> for microphone mode,
     * <code>false</code> for playback mode.
     * @param level Microphone level.
     * @param isMicMute Whether microphone is muted or not.
     */
    public MicrophoneComponentWrapper(boolean isMicrophone, int level,
            boolean isMicMute) {
        this.isMute = isMicMute;
        this.level = level;
        this.isMicrophone = isMicrophone;
        // The control is built in playback mode when isMicrophone is false, and it calls back into
        // this object for all level and mute changes.
        microphone = new MicrophoneControl(!isMicrophone, this);
    }

    /**
     * Gets mute of microphone.
     * 
     * @return <code>true</code> if microphone is muted <code>false</code>
     *         otherwise.
     */
    public boolean isMute() {
        return isMute;
    }

    /**
     * Gets level of microphone.
     * 
     * @return Microphone level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Registers action listener for this microphone.
     * 
     * @param listener The action listener.
     */
    public void addKActionListener(KActionListener listener) {
        this.listener = listener;
    }

    /**
     * Gets user interface of microphone component.
     * 
     * @return The user interface component.
     */
    public PComponent getUI() {
        return microphone;
    }

    /**
     * Sets location of microphone.
     * 
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public void setLocation(int x, int y) {
        ((PComponent) microphone).setLocation(x, y);
    }

    /**
     * Sets enable state of the microphone.
     * 
     * @param enable <code>true</code> for enabled microphone,
     * <code>false</code> otherwise.
     */
    public void setEnable(boolean enable) {
        microphone.setEnabled(enable);
    }

    /**
     * {@inheritDoc}
     */
    public void setMicrophoneLevel(int level) {
        // Only real changes are forwarded; the listener learns the direction, not the new level,
        // so callers read getLevel afterwards.
        if (this.level != level) {
            int oldLevel = this.level;
            this.level = level;
            // action type 0 decreases, 1 increases the volume
            listener.releasedShort(new KAction(microphone,
                    (level < oldLevel) ? 0 : 1));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setMicrophoneMute(boolean mute) {
        // Unlike the level, mute is forwarded even when unchanged, so the same action can arrive
        // twice.
        isMute = mute;
        // action type 3 mutes, 2 unmutes
        listener.releasedShort(new KAction(microphone,
                (isMute) ? 3 : 2));
    }

    /**
     * {@inheritDoc}
     */
    public boolean getMicrophoneMute() {
        return isMute;
    }

    /**
     * {@inheritDoc}
     */
    public int getMicrophoneLevel() {
        return level;
    }

    /**
     * {@inheritDoc}
     */
    public void setPlaybackLevel(int level) {
        // Playback and microphone modes share one level and mute state and the same action types.
        setMicrophoneLevel(level);
    }

    /**
     * {@inheritDoc}
     */
    public int getPlaybackLevel() {
        return getMicrophoneLevel();
    }

    /**
     * {@inheritDoc}
     */
    public void setPlaybackMute(boolean mute) {
        setMicrophoneMute(mute);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getPlaybackMute() {
        return getMicrophoneMute();
    }
}
