/*
 * A VoiceMessageComponent that, each time it is added to a parent, sets the microphone level to
 * its current value through the separately passed volume actions.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.gui.additional.MicrophoneControl;

class VMControlMicLevelComponent extends VoiceMessageComponent
{
    private final MicrophoneControl.VolumeActions actions;
    private final VMControl control;

    VMControlMicLevelComponent(VMControl control, VMActions actions, MicrophoneControl.VolumeActions volumeActions, String[] texts, int maxLength, MicrophoneControl.VolumeActions actions2)
    {
        // actions2, not volumeActions, is the one used in addNotify.
        super(actions, volumeActions, texts, maxLength);
        this.control = control;
        this.actions = actions2;
        
    }
    
    public void addNotify()
    {
        super.addNotify();
        actions.setMicrophoneLevel(actions.getMicrophoneLevel());
    }
}
