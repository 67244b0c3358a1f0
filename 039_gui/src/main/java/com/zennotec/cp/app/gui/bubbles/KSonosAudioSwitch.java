package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.control.KSonosAudioControl;

/**
 * The bubble of a Sonos room: a play/pause switch with the room's control frame (see
 * {@link KAudioSwitch}).
 */
public class KSonosAudioSwitch extends KAudioSwitch {

    public KSonosAudioSwitch(KSonosAudioControl control) {
        // Adds nothing: here, enabling play affects only the switch, not the room's control frame.
        super(control);
    }
}
