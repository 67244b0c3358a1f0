package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * KActionComponent
 * <p>
 * Represents a component that can be pressed by user.
 * A {@link KActionListener} can inspect the user action
 * by registering to this component.
 *
 */
public abstract class KActionComponent extends KScrollableComponent implements
        Clickable {

    // List of action listeners that are registered to this component.
    // This list contains only the instances of KActionListener type.
    protected List actionListeners;

    /**
     * Constructor
     */
    public KActionComponent() {
        super(null);
    }

    /**
     * Constructor
     *
     * @param parent The parent component
     */
    public KActionComponent(QGraphicsItemInterface parent) {
        super(parent);
    }

    /**
     * Registers a action listener to be notified of component
     * action events. If a listener is already registered, the
     * operation is ignored.
     *
     * @param listener The listener to be registered.
     */
    public void addKActionListener(KActionListener listener) {
        if (actionListeners == null) {
            actionListeners = new ArrayList(3);
        }

        // Duplicate registration is ignored, so each listener is notified at most once per event.
        if (!actionListeners.contains(listener)) {
            actionListeners.add(listener);
        }
    }

    /**
     * Removes the action listener. If the action listeners does not contain
     * <code>listener</code>, the listener list is left unchanged.
     *
     * @param listener The listener to be unregistered.
     */
    public void removeKActionListener(KActionListener listener) {
        if (actionListeners != null) {
            actionListeners.remove(listener);
        }
    }

    /**
     * Notifies listeners that component was pushed.
     *
     * @param actionType The action type
     */
    protected void fireRisingEdgeListeners(int actionType) {
        fireRisingEdgeListeners(actionType, null);
    }

    /**
     * Notifies listeners that component was pushed.
     *
     * @param actionType The action type
     * @param evt        The instance of event if the event belongs to onMousePress method.
     */
    protected void fireRisingEdgeListeners(int actionType, QGraphicsSceneMouseEvent evt) {
        if (actionListeners == null) {
            return;
        }

        // One KAction instance is shared by all listeners of this notification.
        KAction actEvt = new KAction(this, actionType, evt);

        // The size is read on each pass, so listeners added during notification are also called.
        for (int i = 0; i < actionListeners.size(); i++) {
            KActionListener l = (KActionListener) actionListeners.get(i);
            if (l != null) {
                // A failing listener is logged and skipped so the remaining listeners still get
                // the event.
                try {
                    l.risingEdge(actEvt);
                } catch (Throwable t) {
                    Logger.error("Exception in risingEdge: " + this, t);
                    if (KUtils.isDebugOn()) {
                        t.printStackTrace();
                    }
                }
            }

            // A listener may call release() while being notified, which sets the list to null; the
            // loop stops instead of failing on the next size() call.
            if (actionListeners == null) {
                break;
            }
        }

        // The event is handed to refQObject after all listeners ran, also when it is null.
        KUtils.refQObject(evt);
    }

    /**
     * Notifies listeners that component was released previously pressed and
     * the action is a short press.
     *
     * @param actionType The action type
     */
    protected void fireReleasedShortListeners(int actionType) {
        if (actionListeners == null) {
            return;
        }

        KAction actEvt = new KAction(this, actionType);

        for (int i = 0; i < actionListeners.size(); i++) {
            KActionListener l = (KActionListener) actionListeners.get(i);
            if (l != null) {
                try {
                    l.releasedShort(actEvt);
                } catch (Throwable t) {
                    Logger.error("Exception in releasedShort: " + this, t);
                    if (KUtils.isDebugOn()) {
                        t.printStackTrace();
                    }
                }
            }

            // As above, the list may have been released by a listener.
            if (actionListeners == null) {
                return;
            }
        }
    }

    /**
     * Notifies listeners that component was released after being pushed
     * for longer amount of time.
     *
     * @param actionType The action type
     */
    protected void fireReleasedLongListeners(int actionType) {
        if (actionListeners == null) {
            return;
        }

        KAction actEvt = new KAction(this, actionType);

        for (int i = 0; i < actionListeners.size(); i++) {
            KActionListener l = (KActionListener) actionListeners.get(i);
            if (l != null) {
                try {
                    l.releasedLong(actEvt);
                } catch (Throwable t) {
                    Logger.error("Exception in releasedLong: " + this, t);
                    if (KUtils.isDebugOn()) {
                        t.printStackTrace();
                    }
                }
            }

            if (actionListeners == null) {
                return;
            }
        }
    }

    /**
     * Notifies listeners that component was pushed and kept in
     * pushed state for longer amount of time.
     *
     * @param actionType The action type
     */
    protected void fireLongPressListeners(int actionType) {
        if (actionListeners == null) {
            return;
        }

        KAction actEvt = new KAction(this, actionType);

        for (int i = 0; i < actionListeners.size(); i++) {
            KActionListener l = (KActionListener) actionListeners.get(i);
            if (l != null) {
                try {
                    l.longPress(actEvt);
                } catch (Throwable t) {
                    Logger.error("Exception in longPress: " + this, t);
                    if (KUtils.isDebugOn()) {
                        t.printStackTrace();
                    }
                }
            }

            if (actionListeners == null) {
                return;
            }
        }
    }

    /**
     * Releases all listeners. This method must be invoked by subclasses when
     * they are also released.
     */
    protected void release() {
        if (actionListeners != null) {
            actionListeners.clear();
            // Nulling the list makes every fire method return at once and stops loops that are in
            // progress.
            actionListeners = null;
        }

        // Listeners are dropped before the superclass release runs.
        super.release();
    }

    /**
     * Default implementation of the same method in KScrollableComponent class.
     */
    public KListRow getListRow() {
        return null;
    }

    /**
     * Plays the key click sound while pressing at the point take as parameter
     */
    public boolean playTickAt(int clickerX, int clickerY) {
        return true;
    }
}
