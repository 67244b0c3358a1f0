package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KActionPanelUI;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * KActionPanel
 * <p>
 * A base implementations for panels which need extended interaction with user
 * events. Custom panels can also extend this class to handle interactions with
 * their internal components.
 *
 * @see com.zennotec.cp.app.gui.basic.KControlPanel
 */
public abstract class KActionPanel extends KControlPanel implements
        KActionListener, Clickable {

    protected List listeners = new ArrayList(1);

    // Internal component for panel
    protected KComponent mainComponent;

    protected boolean isPressed;

    // UI for this component
    private static final KActionPanelUI UI = new KActionPanelUI();

    private boolean showShadowOnPress;

    /**
     * Constructor
     *
     * @param name The name for the panel
     */
    public KActionPanel(String name) {
        this(name, true);
    }

    /**
     * Constructor
     *
     * @param name          The name for the panel
     * @param hasShadeRound if true panel will have shadow and round corners
     */
    public KActionPanel(String name, boolean hasShadeRound) {
        // A panel without shadow and round corners never hides a shadow on press.
        super(name, hasShadeRound);

        // Display shadow effect on press only if the panel has a shadow
        setShowShadowOnPress(hasShadeRound);
    }

    /**
     * Releases all listeners and components.
     * This method must be invoked by subclasses when
     * they are also released.
     */
    protected void release() {
        // The list is only cleared, not nulled, so add and fire calls after release do not fail.
        listeners.clear();
        mainComponent = null;

        super.release();
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KComponent#getComponentUI()
     */
    public KComponentUI getComponentUI() {
        return UI;
    }

    /**
     * Sets the pressed background color.
     *
     * @param color The color to be set
     */
    public void setPressedBackground(QColor color) {
        super.setPressedBackground(color);

        // IMPORTANT
        // set the default pressed color for push buttons in the panel.
        // otherwise push button's color cannot change.
        Iterator iterator = ((KComponent) this).getChildren().iterator();
        while (iterator.hasNext()) {
            KComponent elmn = (KComponent) iterator.next();
            if (elmn instanceof KPushButton) {
                elmn.setPressedBackground(color);
            }
        }
    }

    /**
     * @see KControlPanel#add(KComponent)
     */
    public void add(KComponent comp) {
        // The panel listens to its child so child actions can be mapped and forwarded through
        // mapActionEvent.
        if (comp instanceof KActionComponent) {
            ((KActionComponent) comp).addKActionListener(this);
        } else if (comp instanceof KActionPanel) {
            ((KActionPanel) comp).addKActionListener(this);
        }

        // Buttons take the panel's pressed brush at the moment they are added; a later
        // setPressedBackground updates them again.
        if (comp instanceof KPushButton) {
            // IMPORTANT
            // set the pressed background brush for push buttons in the
            // panel.otherwise push button's color cannot change.
            comp.setPressedBackgroundBrush(((KComponent) this)
                    .getPressedBackgroundBrush());
        }

        super.add(comp);
    }

    /**
     * @see KControlPanel#remove(KComponent)
     */
    public void remove(KComponent comp) {
        if (comp instanceof KActionComponent) {
            ((KActionComponent) comp).removeKActionListener(this);
        } else if (comp instanceof KActionPanel) {
            ((KActionPanel) comp).removeKActionListener(this);
        }

        super.remove(comp);
    }

    /**
     * Registers a action listener to be notified of internal component
     * action events.
     *
     * @param listener The listener to be registered.
     */
    public void addKActionListener(KActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the action listener. If the action listeners does not contain
     * <code>listener</code>, the listener list is left unchanged.
     *
     * @param listener The listener to be unregistered.
     */
    public void removeKActionListener(KActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * @see KActionListener#risingEdge(KAction)
     */
    public void risingEdge(KAction event) {
        // The style is rendered before listeners are told, so the press is visible even when
        // forwarding is skipped.
        renderPressStyle(event.getSource());
        fireKActionEvent(0, event);
    }

    /**
     * @see KActionListener#longPress(KAction)
     */
    public void longPress(KAction event) {
        fireKActionEvent(1, event);
    }

    /**
     * @see KActionListener#releasedLong(KAction)
     */
    public void releasedLong(KAction event) {
        // Both kinds of release restore the unpressed look before forwarding.
        renderReleaseStyle(event.getSource());
        fireKActionEvent(2, event);
    }

    /**
     * @see KActionListener#releasedShort(KAction)
     */
    public void releasedShort(KAction event) {
        renderReleaseStyle(event.getSource());
        fireKActionEvent(3, event);
    }

    /**
     * Returns true if the panel is in pressed state.
     *
     * @return true if the panel is in pressed state.
     */
    public boolean isPressed() {
        return isPressed;
    }

    /**
     * Sets the visibility of the shadow when pressed.
     * Sets to false if shadow must be invisible when pressed.
     *
     * @param visible The visibility of the shadow.
     */
    public void setShowShadowOnPress(boolean visible) {
        this.showShadowOnPress = visible;
    }

    /**
     * Renders the panel when pressed.
     * The invocation of this method results calling repaint.
     *
     * @param source The source component of the action
     */
    protected void renderPressStyle(KComponent source) {
        // Only a press on the main component marks the whole panel pressed; a push button child
        // merely gets its background shown.
        if (source == mainComponent) {
            // When the shadow must not show on press, the graphics effect is turned off and
            // restored on release.
            if (!showShadowOnPress) {
                enableGraphicsEffect((KComponent) this, false);
            }

            isPressed = true;
            ((KComponent) this).repaint();
        } else if (source instanceof KPushButton) {
            // show the background of pushbuttons
            ((KPushButton) source).setTransparent(false);
        }
    }

    /**
     * Renders the panel once became unpressed.
     * The invocation of this method results calling repaint.
     *
     * @param source The source component of the action
     */
    protected void renderReleaseStyle(KComponent source) {
        if (source == mainComponent) {
            if (!showShadowOnPress) {
                enableGraphicsEffect((KComponent) this, true);
            }

            isPressed = false;
            ((KComponent) this).repaint();
        } else if (source instanceof KPushButton) {
            // hide the background of pushbuttons
            ((KPushButton) source).setTransparent(true);
        }
    }

    /**
     * Enables or disables the graphics effect assigned to a component.
     *
     * @param component The component that contain the graphics effect
     * @param enable    If true enabled
     * @see QGraphicsEffect#setEnabled(boolean)
     */
    public static void enableGraphicsEffect(KComponent component, boolean enable) {
        // The component is assumed to also be a QGraphicsItem; a component with no effect is left
        // as is.
        QGraphicsEffect effect = ((QGraphicsItem) component).graphicsEffect();
        if (effect != null) {
            effect.setEnabled(enable);
        }
    }

    /**
     * Maps the source event to a new KAction and notifies the registered
     * listeners with it.
     *
     * @param actionType The kind of notification: 0 rising edge, 1 long press,
     *                   2 released long, 3 released short
     * @param event      The source event
     */
    protected final void fireKActionEvent(int actionType, KAction event) {
        // A disabled panel forwards nothing; its own press styling has already been applied by the
        // caller.
        if (((QGraphicsItem) this).isEnabled() && hasListeners()) {
            // A null mapping means the action is swallowed and no listener is called.
            KAction act = mapActionEvent(actionType, event);

            if (act != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    try {
                        KActionListener l = (KActionListener) listeners.get(i);
                        // The codes are 0 rising edge, 1 long press, 2 released long, 3 released
                        // short; any other value calls no listener.
                        if (actionType == 0) {
                            l.risingEdge(act);
                        } else if (actionType == 1) {
                            l.longPress(act);
                        } else if (actionType == 2) {
                            l.releasedLong(act);
                        } else if (actionType == 3) {
                            l.releasedShort(act);
                        }
                    } catch (Throwable t) {
                        // A failing listener is printed and the loop goes on with the next one.
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true if this panel has registered listeners
     * or internal listeners.
     *
     * @return true if this panel has registered listeners or or internal listeners.
     */
    protected boolean hasListeners() {
        return hasInternalListener()
                || (listeners != null && listeners.size() > 0);
    }

    /**
     * Returns if the panel has internal listeners such as subcomponents
     * or mappers. If this method returns true, action events of the subcomponents
     * and mappers will be notified.
     *
     * @return true if the panel has internal listeners such as subcomponents
     * or mappers.
     */
    protected boolean hasInternalListener() {
        // Defaults to true, so mapping runs even with no registered listeners; subclasses may
        // return false to skip it.
        return true;
    }

    /**
     * Maps the action to another action that is using the
     * component as source.
     *
     * @param actionType The kind of notification
     * @param action     The action to be pushed to listeners
     * @return new KAction that is mapped from the action parameter
     */
    protected abstract KAction mapActionEvent(int actionType, KAction action);

    /**
     * Default implementation of playing key click sound
     * for action panels.
     */
    public boolean playTickAt(int clickerX, int clickerY) {
        return true;
    }
}
