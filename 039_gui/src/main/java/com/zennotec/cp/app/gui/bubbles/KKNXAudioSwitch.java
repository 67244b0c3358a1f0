package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.control.KKNXAudioControl;

/**
 * The bubble of a KNX audio player: a play/pause switch with the player's control frame
 * (see {@link KAudioSwitch}).
 */
public class KKNXAudioSwitch extends KAudioSwitch {

    private KKNXAudioControl control;

    public KKNXAudioSwitch(KKNXAudioControl control) {
        super(control);
        // Kept so that enabling play also reaches the control frame.
        this.control = control;
    }

    /**
     * Enables the play/pause switch together with the play buttons of the control frame.
     */
    public void setPlayEnabled(boolean enabled) {
        super.setPlayEnabled(enabled);
        // The switch and the frame are set together, so they agree on whether play is possible.
        control.setPlayEnabled(enabled);
    }
}
