package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KControlFrame;

/**
 * Common part of the audio bubbles ({@link KKNXAudioSwitch}, {@link KSonosAudioSwitch}): a
 * play/pause switch holding the control frame of the player below it.
 * <p>
 * A press tells the listeners action type 1 (play) while the switch shows the player paused and
 * 2 (pause) while it shows it playing, and then shows the other state. While play is disabled a
 * press does nothing.
 */
abstract class KAudioSwitch extends KAbstractSwitch {

    private boolean playing;

    private boolean playEnabled = true;

    KAudioSwitch(KControlFrame control) {
        super();
        control.setParentItem(this);
        // The control frame hangs below the switch, starting at its bottom edge.
        control.setLocation(0, getHeight());

        setKActionListener(new KActionAdapter() {
            public void releasedShort(KAction action) {
                // While play is disabled the shown state does not flip either, so it stays in step
                // with the player.
                if (playEnabled) {
                    // The type is chosen before playing flips, so it names the action the press
                    // asks for: 1 from paused, 2 from playing.
                    fireReleasedShortListeners(playing ? 2 : 1);
                    playing = !playing;
                }
            }

            public void releasedLong(KAction action) {
                if (playEnabled) {
                    fireReleasedLongListeners(playing ? 2 : 1);
                    playing = !playing;
                }
            }
        });
    }

    /**
     * Registers a listener for the play (1) and pause (2) actions of the switch.
     */
    public void attachKActionListener(KActionListener listener) {
        addKActionListener(listener);
    }

    public void setPlayEnabled(boolean enabled) {
        playEnabled = enabled;
    }
}
