/*
 * Connects a push-button service to a widget: a scene control when the service's button type is
 * "SCENE", otherwise a light switch. initConfigProperties sets button and isSceneButton,
 * createBubble reads the first config child and builds and fills the widget, and initBubble pushes
 * the service's current state into it. Service updates arrive through stateUpdated and sceneSaved,
 * which move onto the Qt application thread before touching the widget. User input arrives through
 * the KAction callbacks, which send values or start and save scenes, and through stateChanged when
 * a scene is picked. The active scene index is shared with the application context under a
 * per-instance key.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButton1;
import com.zennotec.cp.app.cf.CFSceneListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KLigthSwitch;
import com.zennotec.cp.app.gui.bubbles.KMultipleSceneControl;
import com.zennotec.cp.app.gui.bubbles.KSceneControl;
import com.zennotec.cp.app.gui.bubbles.KSingleSceneControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

/**
 * <p>
 * Control frame bubble implementation of CFPushButton type 1
 * <p>
 * This implementation uses a KLightSwitch for control/display and a
 * KSingleSceneControl or KMultipleSceneControl for scene buttons.
 * 
 * 
 */
public class CFPushButton1Bubble extends CFControlFrameBubble implements CFSceneListener,
                KActionListener, KChangeListener {
        /**
         * Edge mode read from "EDGE" (default 2), used only by non-scene buttons: 1, 3 and 4 send
         * true on press, 2 and 3 send true on release, 4 sends false on release.
         */
        private byte edge;

        private String buttType;

        /**
         * True only when the button type equals "SCENE"; a null type gives false because equals is
         * called on the constant. It selects both the widget and the behaviour of every callback.
         */
        private boolean isSceneButton;

        protected CFPushButton1 button;

        protected KLigthSwitch buttonControl;

        protected KSceneControl sceneControl;

        /**
         * Zero-based index of the scene shown in the control; config nodes and names use index +
         * 1.
         */
        int activeSceneIndex;

        /**
         * Number of scenes, counted as the config node's children minus one when a DATA_POINTS
         * child exists.
         */
        private int sceneCount;

        /**
         * Scene control kind: 2 builds a multiple scene control, any other value a single one.
         */
        private int sceneType;

        private boolean activateOnSelect;

        /**
         * First child of the service configuration, set in createBubble and read again each time
         * the scene changes.
         */
        protected ConfigNode config;

        public CFPushButton1Bubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
                super(appContext, factory);
        }

        /**
         * Must run before createBubble, which casts and dereferences button and branches on
         * isSceneButton.
         */
        protected void initConfigProperties() {
                super.initConfigProperties();

                // Get the cpService (as CFPushButton1)
                button = (CFPushButton1) appService;
                buttType = button.getButtonType();
                isSceneButton = "SCENE".equals(buttType);
        }

        protected byte getMaxButtonIconType() {
                // Communicate to super class that ALL button icon types are
                // allowed since all 3 styles work with this implementation.
                return 3;
        }

        /**
         * Both branches return a widget in manual mode; scene buttons also set sceneCount,
         * sceneType and the active scene, and light switches set edge and their icons or texts.
         */
        protected KAbstractSwitch createBubble() {
                KAbstractSwitch result = null;

                // Get the configuration
                ApplicationService configurable = (ApplicationService) button;
                config = ((DefaultCPConfigurable) configurable).getConfig().getChildAt(0);

                // Create and add appropriate control button (depending on isSceneButton and sceneType)
                if (isSceneButton) {
                        // Example: children SCENE1, SCENE2 and DATA_POINTS give 3 - 1 = 2 scenes.
                        sceneCount = config.getChildrenCount();
                        if (config.getChild("DATA_POINTS") != null) {
                                sceneCount--;
                        }

                        activateOnSelect = getBoolean("ACTIVATE_ON_SELECT", false);

                        // Read from the same child node as the scene entries, defaulting to 1,
                        // which gives a single scene control.
                        sceneType = ((DefaultCPConfigurable) configurable).getByte(config, "PB_SCENE_TYPE",
                                        (byte) 1);
                        sceneControl = sceneType == 2 ? (KSceneControl) new KMultipleSceneControl()
                                        : (KSceneControl) new KSingleSceneControl();

                        result = sceneControl;
                } else {
                        buttonControl = new KLigthSwitch();
                        result = buttonControl;
                }

                // General parameters are applied before the widget-specific setup below.
                applyGeneralParams(result);

                // Initialize button
                if (isSceneButton) {
                        if (sceneType == 2) {
                                KMultipleSceneControl multiSceneControl = (KMultipleSceneControl) sceneControl;

                                // Only the multiple control lists names. For i = 0 the key is
                                // "<resource id>.SCENE.SCENE1.NAME", the localizer also gets
                                // "Default.Scene" with argument 1 and the value "<Scene1>".
                                for (int i = 0; i < sceneCount; i++) {
                                        // Get button text from GUI config pool
                                        String sceneKey = new StringBuffer(128).append(
                                                        AbstractControlFrameGUI.getResourceInstanceID(appService))
                                                        .append(".SCENE.SCENE").append(i + 1).append(".NAME")
                                                        .toString();
                                        String name = configurable.getLocalizer()
                                                        .getLocalizedConfigProperty(
                                                                        sceneKey,
                                                                        "Default.Scene",
                                                                        new Object[] {new Integer(i + 1)},
                                                                        new StringBuffer().append("<Scene").append(i + 1)
                                                                                        .append(">").toString());
                                        multiSceneControl.add(name);
                                }
                        }

                        // Restores the stored scene index (or 0) and forces the control selection
                        // to match it.
                        updateSceneControl0(getActiveSceneIndexFromContext(), true);
                } else {
                        // Only light switches read EDGE; scene buttons leave edge at 0, and all
                        // edge checks are skipped for them.
                        edge = ((DefaultCPConfigurable) configurable).getByte(config, "EDGE", (byte) 2);

                        // Set the button text or icon
                        if (buttonIconType == 2) {
                                buttonControl.setIcons(getButtonImage("BUTTON_ICON_STATE1"),
                                                getButtonImage("BUTTON_ICON_STATE2"));
                        } else if (buttonIconType == 3) {
                                buttonControl.setTexts(getLocalizedConfigProperty("BUTTON_TEXT_STATE1"),
                                                getLocalizedConfigProperty("BUTTON_TEXT_STATE2"));
                        }
                }

                result.setManualMode(true);

                return result;
        }

        /**
         * Returns the stored index only if it is a Number within 0 to sceneCount - 1, else 0.
         * Example: stored 5 with sceneCount 3 gives 0.
         */
        private int getActiveSceneIndexFromContext() {
                Object attr = appContext.getAttribute(new StringBuffer().append("ACTIVE_SCENE_").append(
                                this.getInstanceId()).toString());
                if (attr != null && attr instanceof Number) {
                        int value = ((Number) attr).intValue();
                        if (value >= 0 && value < sceneCount) {
                                return value;
                        }
                }
                return 0;
        }

        /**
         * Only the multiple scene control writes the index to the context.
         */
        private void setActiveSceneIndexToContext(int sceneIndex) {
                if (sceneType == 2) {
                        appContext.setAttribute(new StringBuffer().append("ACTIVE_SCENE_").append(
                                        this.getInstanceId()).toString(), new Integer(sceneIndex));
                }
        }

        /**
         * Scene buttons encode their state as index << 8 | activated. Example: scene 2 active
         * gives (2 << 8) | 1 = 513. activeSceneIndex was already set when createBubble restored
         * it.
         */
        protected void initBubble() {
                // Update bubble with current state of the service
                stateUpdated(
                                button,
                                isSceneButton ? activeSceneIndex << 8
                                                | (button.isSceneActivated(activeSceneIndex) ? 1 : 0)
                                                : button.getPushButtonState());

                super.initBubble();
        }

        /**
         * Switches the control to a scene: it stores the index, optionally moves the
         * multiple-control selection, then reloads the save timing, the icons and the active state
         * from that scene's SCENE<n> node.
         */
        final void updateSceneControl0(int sceneIndex, boolean updateControlSelection) {
                activeSceneIndex = sceneIndex;
                setActiveSceneIndexToContext(sceneIndex);

                if (updateControlSelection && sceneType == 2) {
                        ((KMultipleSceneControl) sceneControl).setSelectedScene(activeSceneIndex);
                }

                ApplicationService configurable = (ApplicationService) button;
                ConfigNode sceneConfig = config.getChild(new StringBuffer().append("SCENE").append(
                                sceneIndex + 1).toString());

                // Custom icons are used only when sceneType is 1 and the scene's BUTTON_ICON_TYPE,
                // read within 1 to 2, is 2; otherwise the default icons are restored.
                boolean iconAnimation = sceneType != 1
                                || getByte(sceneConfig, "BUTTON_ICON_TYPE", 1, 2, (byte) 1) == 1;

                // Set storeable scene if required
                boolean storeable = ((DefaultCPConfigurable) configurable).getByte(config, "$DP"
                                + (activeSceneIndex + 1) + "_DATATYPE",
                                (byte) 6) == 6
                                && ((DefaultCPConfigurable) configurable).getBoolean(sceneConfig, "SCENE_IS_STOREABLE", false);
                // A scene is storeable when its "$DP<n>_DATATYPE" is 6 (also the default) and
                // SCENE_IS_STOREABLE is true. Delays are read as seconds from 0 to 30 and
                // converted to ms: defaults 3 and 1 give 3000 and 1000.
                if (storeable) {
                        sceneControl.setSaveDelayTime(1000
                                        * ((DefaultCPConfigurable) configurable).getByte(sceneConfig, "SAVE_DELAY_TIME",
                                                        0,
                                                        30,
                                                        (byte) 3));
                        sceneControl.setConfDelayTime(1000
                                        * ((DefaultCPConfigurable) configurable).getByte(sceneConfig, "CONF_DELAY_TIME",
                                                        0,
                                                        30,
                                                        (byte) 1));
                }

                // Update the icons
                if (!iconAnimation) {
                        sceneControl.setActiveIcon(getButtonImage(sceneConfig, "BUTTON_ICON_ACTIVE", 0));
                        sceneControl.setInactiveIcon(getButtonImage(sceneConfig, "BUTTON_ICON_INACTIVE", 0));
                        sceneControl.setConfirmIcon(getButtonImage(sceneConfig, "BUTTON_ICON_SAVE", 0));
                } else {
                        sceneControl.resetDefaultIcons();
                }

                // Update active state after setting the other properties
                if (button.isSceneActivated(activeSceneIndex)) {
                        sceneControl.setActiveState(true);
                }
        }

        /**
         * Only one of the two widgets is created, so each is checked for null.
         */
        public void setEnabled(CFControlFrame cf, boolean enabled) {
                if (buttonControl != null) {
                        buttonControl.setEnabled(enabled);
                }
                if (sceneControl != null) {
                        sceneControl.setEnabled(enabled);
                }
        }

        public StateNode getState() {
                return null;
        }

        //------------------------ KActionListener Implementation ----------------------------------------------

        public void risingEdge(KAction action) {
                // Sends on press for edges 1, 3 and 4; edge 2 waits for release.
                if (!isSceneButton && (edge == 1 || edge == 3
                                || edge == 4)) {
                        button.sendValue(true);
                }
        }

        public void longPress(KAction action) {
                if (isSceneButton) {
                        // A long press on a scene button saves the active scene.
                        button.saveScene(activeSceneIndex);
                }
        }

        public void releasedLong(KAction action) {
                // A scene button ignores the long release, because the save already happened in
                // longPress.
                if (!isSceneButton) {
                        fallingEdge();
                }
        }

        public void releasedShort(KAction action) {
                if (isSceneButton) {
                        // A short release starts the active scene.
                        button.startScene(activeSceneIndex);
                } else {
                        fallingEdge();
                }
        }

        /**
         * Release handling: edge 2 and 3 send true, edge 4 sends false, edge 1 sends nothing. So
         * edge 3 sends true on both press and release, and edge 4 sends true then false.
         */
        private void fallingEdge() {
                if (edge == 2 || edge == 3) {
                        button.sendValue(true);
                } else if (edge == 4) {
                        button.sendValue(false);
                }
        }

        //------------------------ CFSceneListener Implementation --------------------------------------------

        public void stateUpdated(final CFPushButton pb, final int state) {
                // The widget is only changed on the Qt application thread; other callers queue the
                // update with invokeLater, capturing the final pb and state.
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

        protected void stateUpdated0(CFPushButton pb, int state) {
                if (!isSceneButton) {
                        // Non-scene states other than 0 and 1 leave the switch unchanged.
                        if (state == 1) {
                                buttonControl.setStateOn(true);
                        } else if (state == 0) {
                                buttonControl.setStateOn(false);
                        }
                } else {
                        // Upper bits hold the scene index, lowest byte the scene state
                        int sceneIndex = state >> 8;
                        // Example: 513 gives scene index 2 and state 1.
                        state = state & 0xFF;

                        // The display switches to another scene only when that scene reports
                        // active, or when there is at most one scene. A deactivation of a hidden
                        // scene therefore does not move the view.
                        if (sceneIndex != activeSceneIndex && (sceneCount <= 1 || state == 1)) {
                                updateSceneControl0(sceneIndex, true);
                        }

                        // States for scenes other than the displayed one are otherwise ignored.
                        if (sceneIndex == activeSceneIndex) {
                                if (state == 1) {
                                        sceneControl.setActiveState(true);
                                } else if (state == 0) {
                                        sceneControl.setActiveState(false);
                                }
                        }
                }
        }

        public void sceneSaved(final CFPushButton pb, final int sceneIndex) {
                // Switches to the saved scene if needed and then shows the saving state, always on
                // the Qt thread.
                if (isSceneButton) {
                        if (AbstractControlFrameGUI.isQApplicationThread()) {
                                if (sceneIndex != activeSceneIndex) {
                                        updateSceneControl0(sceneIndex, true);
                                }
                                sceneControl.setSavingState(true);
                        } else {
                                QCoreApplication.invokeLater(new QTRunnable() {
                                        public void safeRun() {
                                                if (sceneIndex != activeSceneIndex) {
                                                        updateSceneControl0(sceneIndex, true);
                                                }
                                                sceneControl.setSavingState(true);
                                        }
                                });
                        }
                }
        }

        //------------------------ KChangeListener Implementation -------------------------------------------------

        public void stateChanged(KChangeEvent event) {
                // new scene for the multiple scene control is requested by the user
                if (sceneControl != null) {
                        // The event value is the scene index chosen in the control.
                        int index = event.getValue();
                        // Cleared first because updateSceneControl0 can only set the active state,
                        // not reset it.
                        sceneControl.setActiveState(false);
                        // false, since the control already shows this selection.
                        updateSceneControl0(index, false);
                        if (activateOnSelect) {
                                button.startScene(activeSceneIndex);
                        }
                        // Only the multiple control has an expanded list to close after a pick.
                        if (sceneType == 2) {
                                ((KMultipleSceneControl) sceneControl).setExpanded(false);
                        }
                }
        }
}
