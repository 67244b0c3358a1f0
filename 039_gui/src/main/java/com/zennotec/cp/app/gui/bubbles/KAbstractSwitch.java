package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.FocusListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Press/release handling with long-press detection, access-level gating and shared focus z-order.
 */
public abstract class KAbstractSwitch extends KActionComponent implements FocusListener {

    /**
     * Long-press delay in milliseconds, overridable by system property; default 500.
     */
    public static final int LONG_PRESS_TIMEOUT = Integer.getInteger("bje.cp.bubbles.longpress.timeout", 500).intValue();

    private KActionListener actionListener;

    private boolean isMousePressed;

    private boolean isMouseLongPressed;

    private QTimer longPressTimer;

    private List changeListeners;

    /** A flag to determine if a repaint is required when a mouse is pressed and released. **/
    private boolean autoRepaint = true;

    /**
     * If this is true, then the onAction will be notified rising edge. The OnAction can detect if
     * the current event is rising edge, then perform action.
     */
    private boolean activateOnRisingEdge;

    /** A flag to determine if a this component is set to manual mode (default:false) */
    private boolean isManualMode;

    public KAbstractSwitch() {
        super();
        setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, true);
    }

    /**
     * Sets the KActionListener
     * 
     * @param actionlistener the object to set in the KActionListener
     */
    void setKActionListener(KActionListener actionlistener) {
        actionListener = actionlistener;

    }

    private void fireRisingEdgeListeners() {
        if (actionListener != null) {
            actionListener.risingEdge(new KAction(this, -1));
        }
    }

    private void fireReleasedShortListeners() {
        if (actionListener != null) {
            actionListener.releasedShort(new KAction(this, -1));
        }
    }

    private void fireReleasedLongListeners() {
        if (actionListener != null) {
            actionListener.releasedLong(new KAction(this, -1));
        }
    }

    private void fireLongPressListeners() {
        if (actionListener != null) {
            actionListener.longPress(new KAction(this, -1));
        }
    }

    /**
     * Set the component to auto repaint its graphics. Set to false if you are going to programinate
     * repainting.
     * 
     * @param autoRepaint
     */
    void setAutoRepaint(boolean autoRepaint) {
        this.autoRepaint = autoRepaint;
    }

    /**
     * Check the user security level to verify if it is allows to use this component
     * 
     * @return
     */
    public boolean hasAccessLevel() {
        return AccessControl.getCurrentLevel() >= getAccessLevel();
    }

    /**
     * Set this output to be not controlled by the access control
     * 
     * @return
     */
    protected boolean skipAccessLevel() {
        return false;
    }

    /**
     * Called when the display is losing focus. Called from the methods that gain focus.
     */
    public void focusLost() {
    }

    public void focusGained() {
    }

    void setFocused(boolean repaint) {
        //Only perform when the graphics item is not the current focused item.
        KComponent comp = (KComponent) KUtils.getProperty("cp.bubbles.focused_bubble");

        // A single focused bubble is held in a global property. Its previous z-value is restored
        // and its focus-lost called before this component is raised to z 18.
        if (!this.equals(comp)) {
            //Reset the z-index and focused listener of the focused bubble.
            Double zIndex = (Double) KUtils.getProperty("cp.bubbles.focused_bubbleZIndex");
            if (comp != null && !comp.isDisposed() && zIndex != null && zIndex >= 0) {
                if (comp instanceof FocusListener) {
                    ((FocusListener) comp).focusLost();
                }
                comp.setZValue(zIndex);
            }
            KUtils.setProperty("cp.bubbles.focused_bubble", this);
            // This component's z-value is saved before raising it, so it can be restored when
            // focus moves on.
            KUtils.setProperty("cp.bubbles.focused_bubbleZIndex", new Double(zValue()));
            //Set the z-index of the new focused bubble to the top.
            setZValue(18);
            if (repaint) {
                repaint();
            }

        }
    }

    /**
     * Default implementation, fires the listeners
     * 
     * @see com.zennotec.cp.app.gui.basic.KComponent#mousePressEvent(com.trolltech.qt.gui.QGraphicsSceneMouseEvent)
     */
    @Override
    public void mousePressEvent(final QGraphicsSceneMouseEvent event) {
        try {
            if (hasAccessLevel() || skipAccessLevel()) {
                setFocused(false);

                isMousePressed = true;
                //Call the onAction listener and determine if it is a long press.
                fireRisingEdgeListeners();
                //Trigger the long press
                triggerLongPress(true);

                if (autoRepaint) {
                    // repaint the caller, overridden by some.
                    repaint();
                }
            } else {
                // Without access, the press is deferred to the access check. If access is granted
                // there, press and release are replayed with the same event.
                AccessControl.checkAccess(getAccessLevel(), new AccessControlRunnable() {

                    public void noAccess() {
                    }

                    public void safeRun() {
                        if (hasAccessLevel()) {
                            //Replay the press and release now that access is granted.
                            mousePressEvent(event);
                            mouseReleaseEvent(event);
                            KUtils.refQObject(event);
                        }
                    }

                });
            }
        } catch (Throwable e) {
            Logger.error("Exception in mousePressEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called the Control Panel when the mouse is released, calls the callback metho depending on if
     * the mouse was long pressed.
     * 
     * @see com.zennotec.cp.app.gui.basic.KComponent#mouseReleaseEvent(com.trolltech.qt.gui.QGraphicsSceneMouseEvent)
     */
    @Override
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            // The timer is stopped first so that a pending long press cannot fire after release.
            triggerLongPress(false);
            if (hasAccessLevel() || skipAccessLevel()) {
                if (isMouseLongPressed) {
                    fireReleasedLongListeners();
                } else {
                    fireReleasedShortListeners();
                }
            } else {
                // Without access the pressed flags stay as they are and no repaint is done.
                return;
            }

            isMousePressed = false;
            isMouseLongPressed = false;
            if (autoRepaint) {
                // repaint the caller, overridden by some.
                repaint();
            }
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    void resetMousePress() {
        isMousePressed = false;
        isMouseLongPressed = false;
        if (autoRepaint) {
            // repaint the caller, overridden by some.
            repaint();
        }
    }

    public boolean isMousePressed() {
        return isMousePressed;
    }

    public boolean isMouseLongPressed() {
        return isMouseLongPressed;
    }

    /**
     * Called from within the Control Panel to start up a timer every time the mouse is pressed.
     * 
     * @param add True if the timer is to be activated
     */
    void triggerLongPress(boolean add) {
        if (add) {
            // Disabled components never start the long-press timer. The single-shot timer is
            // created once and reused.
            if (isEnabled()) {
                if (longPressTimer == null) {
                    longPressTimer = new QTimer();
                    longPressTimer.setSingleShot(true);
                    //Timeout
                    longPressTimer.setInterval(LONG_PRESS_TIMEOUT);
                    longPressTimer.timeout.connect(this, "fireLongPressed()");
                }
                longPressTimer.start();
            }
        } else {
            if (longPressTimer != null) {
                longPressTimer.stop();
            }
        }
    }

    /**
     * Called from within the Control Panel to actually process the long press, this only gets
     * called when the timer finally goes off.
     */
    protected void fireLongPressed() {
        // The long-press listeners are fired at most once per press; release clears the flag.
        if (!isMouseLongPressed) {
            isMouseLongPressed = true;
            fireLongPressListeners();
        }
    }

    /**
     * Adds an KChangeListener.
     * 
     * @param listener the Listener to add
     */
    public void addKChangeListener(KChangeListener listener) {
        if (changeListeners == null) {
            changeListeners = new ArrayList(3);
        }
        // Duplicate listeners are ignored. Order of firing follows order of registration.
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /**
     * Removes a KChangeListener.
     * 
     * @param listener the Listener to remove
     */
    public void removeKChangeListener(KChangeListener listener) {
        if (changeListeners != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Fires an KChangeEvent to all registered listeners.
     * 
     * @param value the value of the KChangeEvent
     */
    void fireKChangeListeners(int value) {
        fireKChangeListeners(value, -1);
    }

    /**
     * Fires an KChangeEvent to all registered listeners.
     * 
     * @param value the value of the KChangeEvent
     * @param eventType the event type of the KChangeEvent
     */
    void fireKChangeListeners(int value, int eventType) {

        if (changeListeners != null) {
            KChangeEvent kEvent = new KChangeEvent(this, -1, eventType, value);
            // Iterated by index, so listeners added during dispatch are also called.
            for (int i = 0; i < changeListeners.size(); i++) {
                KChangeListener listener = (KChangeListener) changeListeners.get(i);
                if (listener != null) {
                    listener.stateChanged(kEvent);
                }
            }
        }
    }

    /**
     * If this is true, then the onAction will be notified rising edge. The OnAction can detect if
     * the current event is rising edge, then perform action.
     */
    public void setActivateOnRisingEdge(boolean activateOnRisingEdge) {
        this.activateOnRisingEdge = activateOnRisingEdge;
    }

    /**
     * If this is true, then the onAction will be notified rising edge. The OnAction can detect if
     * the current event is rising edge, then perform action.
     */
    public boolean isActivateOnRisingEdge() {
        return activateOnRisingEdge;
    }

    /**
     * @param isManualMode the isManualMode to set
     */
    public void setManualMode(boolean isManualMode) {
        this.isManualMode = isManualMode;
    }

    /**
     * @return the isManualMode
     */
    public boolean isManualMode() {
        return isManualMode;
    }

    @Override
    protected void release() {
        //if the property_bubble is this then remove it.
        KComponent b = (KComponent) KUtils.getProperty("cp.bubbles.focused_bubble");
        // The global focus property is cleared only if it still points to this component.
        if (b == this) {
            KUtils.removeProperty("cp.bubbles.focused_bubble");
        }

        if (changeListeners != null) {
            changeListeners.clear();
            changeListeners = null;
        }

        if (longPressTimer != null) {
            longPressTimer.dispose();
            longPressTimer = null;
        }

        actionListener = null;
        super.release();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Enabling must happen on the Qt main thread; calls from other threads are posted to it.
        if (KUtils.isQTMainThread()) {
            super.setEnabled(enabled);
        } else {
            QCoreApplication.invokeLater(new QTRunnable() {
                @Override
                public void safeRun() {
                    KAbstractSwitch.super.setEnabled(enabled);
                }
            });
        }
    }
}
