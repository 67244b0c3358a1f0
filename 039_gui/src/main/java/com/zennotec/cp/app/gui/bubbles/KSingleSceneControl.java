/*
 * Turns button actions into on/off toggling of the inherited active state. In manual mode each
 * press phase is instead passed to listeners with code 3 while active and 2 otherwise. Outside
 * manual mode, isActivateOnRisingEdge decides whether the toggle happens on the rising edge or on
 * release, and long presses always report code 5.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KSingleSceneControlUI;

/**
 * The KSingleSceneControl class is used for creating controls with only on/off states.
 */
public class KSingleSceneControl extends KSceneControl {

    /**
     * Created lazily by getComponentUI on first call and returned unchanged afterwards.
     */
    private KSingleSceneControlUI uiComp;

    /**
     * Constructor.
     *
     */
    public KSingleSceneControl() {
        super();
        setKActionListener(new KActionAdapter() {
            public void risingEdge(KAction action) {
                if (isManualMode()) {
                    fireRisingEdgeListeners(isActiveState() ? 3 : 2);
                } else if (isActivateOnRisingEdge()) {
                    toggleState();
                }
            }

            public void releasedShort(KAction action) {
                if (isManualMode()) {
                    fireReleasedShortListeners(isActiveState() ? 3 : 2);
                } else if (!isActivateOnRisingEdge()) {
                    toggleState();
                }
            }

            // A long release toggles just like a short one, so outside manual mode the hold time
            // does not change the result.
            public void releasedLong(KAction action) {
                if (isManualMode()) {
                    fireReleasedLongListeners(isActiveState() ? 3 : 2);
                } else if (!isActivateOnRisingEdge()) {
                    toggleState();
                }
            }

            public void longPress(KAction action) {
                fireLongPressListeners(5);
            }
        });
    }

    /**
     * Toggles the active state.
     */
    public void toggleState() {
        // Goes through setActiveState, so an active control becomes inactive and vice versa.
        setActiveState(!isActiveState());
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KSingleSceneControlUI();
        }
        return uiComp;
    }
}
