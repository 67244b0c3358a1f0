package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KLigthSwitchUI;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QPixmap;

/**
 * A light switch bubble with the states on and off.
 * <p>
 * Without custom icons or texts the default light icon is shown, and switching on fades the glow
 * in over {@link KLightButton#LIGHT_ANIMATION_DURATION} milliseconds (switching off fades it out).
 * With {@link #setIcons(KMultipartImage, KMultipartImage)} or {@link #setTexts(String, String)}
 * the icon or text of the current state is shown instead.
 * <p>
 * In manual mode a press does not change the state; the listeners get action type 3 while the
 * switch is on (a press means off) and 2 while it is off. Otherwise a press toggles the state.
 */
public class KLigthSwitch extends KAbstractSwitch {

    private KLigthSwitchUI uiComp;

    private boolean stateOn;

    /** Icons for the states off and on, null for the default light icon */
    private KMultipartImage[] icons;

    /** Texts for the states off and on, null if icons are shown */
    private String[] texts;

    private QRectF textBounds;

    private KIconAnimation iconAnimation;

    public KLigthSwitch() {
        super();
        iconAnimation = new KIconAnimation(uiComp.IMAGE_LIGHT_ON, uiComp.IMAGE_GLOW, 0, 100) {
            public boolean isEnabled() {
                // The glow belongs to the default light icon only.
                return icons == null && texts == null && super.isEnabled();
            }
        };
        // The glow covers the switch at the size it has when it is built.
        iconAnimation.setIconBounds(new QRectF(0, 0, getWidth(), getHeight()));
        iconAnimation.setKComponent(this);

        setKActionListener(new KActionAdapter() {
            public void risingEdge(KAction action) {
                if (isManualMode()) {
                    // Manual mode leaves the state to the listeners: 3 asks for off while the
                    // switch is on, 2 asks for on while it is off.
                    fireRisingEdgeListeners(stateOn ? 3 : 2);
                } else if (isActivateOnRisingEdge()) {
                    // A switch that acts on the rising edge toggles here, and the release handlers
                    // below skip it, so one press toggles once.
                    toggleState();
                }
            }

            public void releasedShort(KAction action) {
                if (isManualMode()) {
                    fireReleasedShortListeners(stateOn ? 3 : 2);
                } else if (!isActivateOnRisingEdge()) {
                    // Only when the rising edge did not already toggle.
                    toggleState();
                }
            }

            public void releasedLong(KAction action) {
                if (isManualMode()) {
                    fireReleasedLongListeners(stateOn ? 3 : 2);
                } else if (!isActivateOnRisingEdge()) {
                    toggleState();
                }
            }

            public void longPress(KAction action) {
                // Type 5 is reported in every mode, and this handler does not change the state.
                fireLongPressListeners(5);
            }
        });
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KLigthSwitchUI();
        }
        return uiComp;
    }

    /**
     * Toggles the state and tells the change listeners (value 1 for on, 0 for off).
     */
    public void toggleState() {
        // The state is set before the listeners run, so isStateOn already gives the new value
        // inside them.
        setStateOn(!stateOn);
        fireKChangeListeners(stateOn ? 1 : 0);
    }

    public boolean isStateOn() {
        return stateOn;
    }

    /**
     * Sets the state; with the default icon the glow fades in or out.
     * @param on true for on
     */
    public void setStateOn(boolean on) {
        // Setting the current state again does nothing: no animation restart and no repaint.
        if (stateOn == on) {
            return;
        }
        stateOn = on;
        if (iconAnimation.isAnimatedIconOpacity()) {
            iconAnimation.start(KLightButton.LIGHT_ANIMATION_DURATION, !on);
        }
        repaint();
    }

    /**
     * Sets the icons of the states; the first frame of each image is shown.
     * @param iconOff icon of the off state
     * @param iconOn  icon of the on state
     */
    public void setIcons(KMultipartImage iconOff, KMultipartImage iconOn) {
        icons = new KMultipartImage[] { iconOff, iconOn };
        texts = null;
        // Icons and texts exclude each other. Once either is set, isEnabled of the animation turns
        // false, so a glow still running is stopped here.
        iconAnimation.stop();
        repaint();
    }

    /**
     * Sets the texts of the states; a text switch shows no icon.
     * @param textOff text of the off state
     * @param textOn  text of the on state
     */
    public void setTexts(String textOff, String textOn) {
        texts = new String[] { textOff, textOn };
        icons = null;
        iconAnimation.stop();
        repaint();
    }

    /**
     * @return true if an icon is shown, false for a text switch.
     */
    public boolean isIcon() {
        // Both the default light icon and custom icons count as icons; only texts make this false.
        return texts == null;
    }

    /**
     * @return the icon of the current state.
     */
    public QPixmap getIcon() {
        if (icons == null) {
            // Without custom icons the UI's default images are used, even for a text switch.
            return stateOn ? uiComp.IMAGE_LIGHT_ON : uiComp.IMAGE_LIGHT_OFF;
        }
        // Index 0 is the off state and 1 the on state, as in setIcons.
        KMultipartImage icon = icons[stateOn ? 1 : 0];
        // A null icon for one state shows no icon in that state.
        return icon == null ? null : icon.getFrame(0);
    }

    public KIconAnimation getIconAnimation() {
        return iconAnimation;
    }

    /**
     * @return the text of the current state, elided to the width of the text bounds; an empty
     *         string for none.
     */
    public String getElidedText() {
        String text = texts == null ? null : texts[stateOn ? 1 : 0];
        // No texts, or a null text for the current state, gives an empty string.
        if (text == null) {
            return "";
        }
        // Before the UI has set text bounds, the whole text is returned.
        if (textBounds == null) {
            return text;
        }
        // Right-to-left text is elided at the left, where reading ends.
        return getFontMetrics().elidedText(text, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight,
                textBounds.width());
    }

    public void setTextBounds(QRectF bounds) {
        this.textBounds = bounds;
    }

    public QRectF getTextBounds() {
        return textBounds;
    }

    protected void release() {
        // Disposed and then cleared, so a second release does not dispose it again.
        if (iconAnimation != null) {
            iconAnimation.dispose();
            iconAnimation = null;
        }
        icons = null;
        texts = null;
        textBounds = null;
        super.release();
    }
}
