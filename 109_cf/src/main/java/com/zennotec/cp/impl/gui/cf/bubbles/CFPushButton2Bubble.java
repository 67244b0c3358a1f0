/*
 * Connects a push-button service to a light switch, or to a rocker switch when IS_ROCKER is set.
 * createBubble builds and labels the widget and reads the edge mode. initBubble takes the service,
 * shows its current state and then hands over to the superclass. User releases and presses send a
 * boolean derived from the action type, either on press or on release depending on EDGE. Service
 * state updates go through stateUpdated, which moves them onto the Qt application thread.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButtonListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KLigthSwitch;
import com.zennotec.cp.app.gui.bubbles.KRockerSwitch;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

/**
 * <p>
 * Control frame bubble implementation of CFPushButton type 2
 * <p>
 * This implementation uses a KLightSwitch for control/display, or a KRockerSwitch
 * when the button is configured as rocker.
 * 
 * 
 */
public class CFPushButton2Bubble extends CFControlFrameBubble implements CFPushButtonListener,
                KActionListener {
        /**
         * True only when EDGE is 1; the default 2 means values are sent on release.
         */
        private boolean activateOnRisingEdge;

        private CFPushButton button;

        private KAbstractSwitch buttonBubble;

        public CFPushButton2Bubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
                super(appContext, factory);
        }

        /**
         * Rocker returns 2, light switch 3, based on the same IS_ROCKER flag that createBubble
         * reads.
         */
        protected byte getMaxButtonIconType() {
                // The rocker supports fewer button icon types than the light switch
                return (byte) (getBoolean("IS_ROCKER", false) ? 2
                                : 3);
        }

        protected KAbstractSwitch createBubble() {
                boolean isRocker = getBoolean("IS_ROCKER", false);
                activateOnRisingEdge = getByte("EDGE", (byte) 2) == 1;

                if (isRocker) {
                        // For the rocker, icon type 2 selects texts and any other value icons. The
                        // light switch below is the reverse: 2 selects icons, 3 texts.
                        boolean hasIcons = buttonIconType != 2;

                        // Create a Rocker button
                        KRockerSwitch rocker = new KRockerSwitch();
                        buttonBubble = rocker;
                        applyGeneralParams(buttonBubble);

                        // Set the button text or icon images
                        if (hasIcons) {
                                rocker.setLeftIcon(getButtonImage("BUTTON_ICON_STATE1", "091"));
                                rocker.setRightIcon(getButtonImage("BUTTON_ICON_STATE2", "092"));
                        } else {
                                rocker.setLeftText(getLocalizedConfigProperty("BUTTON_TEXT_STATE1"));
                                rocker.setRightText(getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
                        }

                        // The rocker is also told the edge mode, besides the checks in the action
                        // callbacks.
                        rocker.setActivateOnRisingEdge(activateOnRisingEdge);
                } else {
                        // Create a lightswitch base button
                        KLigthSwitch lightBubble = new KLigthSwitch();
                        buttonBubble = lightBubble;
                        applyGeneralParams(buttonBubble);

                        // Set the button text or icon
                        if (buttonIconType == 2) {
                                lightBubble.setIcons(getButtonImage("BUTTON_ICON_STATE1"), getButtonImage("BUTTON_ICON_STATE2"));
                        } else if (buttonIconType == 3) {
                                lightBubble.setTexts(getLocalizedConfigProperty("BUTTON_TEXT_STATE1"), getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
                        }
                }

                buttonBubble.setManualMode(true);

                return buttonBubble;
        }

        /**
         * button is set here rather than at creation, so the callbacks below rely on initBubble
         * having run.
         */
        protected void initBubble() {
                // Get the cpService (as CFPushButton)
                button = (CFPushButton) appService;

                // Update bubble with current state of the service
                stateUpdated(button, button.getPushButtonState());

                super.initBubble();
        }

        /**
         * Requires createBubble to have run, since buttonBubble is not checked for null.
         */
        public void setEnabled(CFControlFrame cf, boolean enabled) {
                buttonBubble.setEnabled(enabled);
        }

        public StateNode getState() {
                return null;
        }

        //------------------------ KActionListener Implementation ----------------------------------------------

        public void risingEdge(KAction action) {
                // Sends on press only in rising-edge mode.
                if (activateOnRisingEdge) {
                        processAction(action);
                }
        }

        /**
         * Long presses are ignored; the long release still sends in release mode.
         */
        public void longPress(KAction action) {
        }

        public void releasedLong(KAction action) {
                if (!activateOnRisingEdge) {
                        processAction(action);
                }
        }

        public void releasedShort(KAction action) {
                // A rocker also sends on a short release in rising-edge mode, while a light switch
                // in that mode sends only on press.
                if (!activateOnRisingEdge || (buttonBubble instanceof KRockerSwitch)) {
                        processAction(action);
                }
        }

        /**
         * Action type 3 sends true and every other type sends false.
         */
        private void processAction(KAction action) {
                // Send true only for action type 3, false otherwise
                button.sendValue(action.getActionType() == 3);
        }

        //------------------------ CFPushButtonListener Implementation --------------------------------------------

        protected void stateUpdated0(CFPushButton pb, int state) {
                // -1 is ignored, 1 means on, and any other value means off. For a rocker, on makes
                // the left side inactive.
                if (state != -1) {
                        boolean on = state == 1;
                        if (buttonBubble instanceof KLigthSwitch) {
                                ((KLigthSwitch) buttonBubble).setStateOn(on);
                        } else if (buttonBubble instanceof KRockerSwitch) {
                                ((KRockerSwitch) buttonBubble).setLeftActive(!on);
                        }
                }
        }

        public void stateUpdated(final CFPushButton pb, final int state) {
                // The widget is only changed on the Qt application thread; other callers queue the
                // update with invokeLater.
                if (AbstractControlFrameGUI.isQApplicationThread()) {
                        stateUpdated0(pb, state);
                } else {
                        QCoreApplication.invokeLater(new QTRunnable() {
                                public void safeRun() {
                                        stateUpdated0(pb, state);
                                }
                        });
                }
        }
}
