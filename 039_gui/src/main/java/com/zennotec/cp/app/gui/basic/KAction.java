package com.zennotec.cp.app.gui.basic;

import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

/**
 * KAction
 * <p>
 * Represents an action that can happened to a component.
 *
 * @see KActionListener
 */
public class KAction {
    // Actions types
    public static final int ACTION_MINUS = 0;
    /**
     * Action type codes are plain ints; each value must stay unique because getName and listeners
     * switch on them.
     */
    public static final int ACTION_PLUS = 1;
    public static final int ACTION_ON = 2;
    public static final int ACTION_OFF = 3;
    public static final int ACTION_SLIDER = 4;
    public static final int ACTION_PUSH = 5;
    public static final int ACTION_PUSH_LEFT = 6;
    public static final int ACTION_PUSH_RIGHT = 7;
    public static final int ACTION_SWITCH = 8;
    public static final int ACTION_MENU = 9;
    public static final int ACTION_MENU_INACTIVITY = 10;
    public static final int ACTION_PUSH_UP = 11;
    public static final int ACTION_PUSH_DOWN = 12;
    public static final int ACTION_DELETE = 13;
    public static final int ACTION_OK = 14;

    // Dial specific actions
    public static final int ACTION_DIAL_ASTERISK = 15;
    public static final int ACTION_DIAL_HASH = 16;
    public static final int ACTION_DIAL_SOS = 17;
    public static final int ACTION_DIAL_REDIAL = 18;
    public static final int ACTION_MENU_HIDE = 19;

    // Intermediate state
    public static final int ACTION_INTERMEDIATE = 20;

    public static final int ACTION_PUSH_ICON = 21;

    public static final int ACTION_DOT = 22;
    public static final int ACTION_PLUS_MINUS = 23;

    // Brightness slider
    public static final int ACTION_SLIDER_B = 24;

    // Hue slider
    public static final int ACTION_SLIDER_H = 25;

    // Saturation slider
    public static final int ACTION_SLIDER_S = 26;

    public static final int ACTION_SLIDER_CW = 27;

    // White Balance slider
    public static final int ACTION_SLIDER_WB = 28;

    /**
     * The component that raised the action; it is compared by identity in KActionPanel to tell the
     * main component from children.
     */
    private KComponent source;
    private int type;

    // Instance of event if the event belongs to onMousePress method.
    private QGraphicsSceneMouseEvent event;

    /**
     * Constructor
     *
     * @param source The component that caused the action.
     * @param type   The action type.
     */
    public KAction(KComponent source, int type) {
        // No mouse event is kept, so ignoreReleasePress on such an action throws.
        this(source, type, null);
    }

    /**
     * Constructor
     *
     * @param source The component that caused the action.
     * @param type   The action type.
     * @param evt    The instance of event if the event belongs to onMousePress method.
     */
    public KAction(KComponent source, int type, QGraphicsSceneMouseEvent evt) {
        super();
        this.source = source;
        this.type = type;
        this.event = evt;
    }

    /**
     * Gets the source component.
     *
     * @return the source component.
     */
    public KComponent getSource() {
        return source;
    }

    /**
     * Gets the type of the action.
     *
     * @return the type of the action.
     */
    public int getActionType() {
        return type;
    }

    /**
     * Ignores current or future release events for mouse press event.
     */
    public void ignoreReleasePress() {
        // Only actions built from a mouse press carry an event; calling this on any other action
        // is a programming error and throws.
        if (event != null) {
            event.ignore();
        } else {
            throw new RuntimeException(
                    "This method must be invoked on mouse press action to prevent further events.");
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString() + ", type: " + type + "(" + getName()
                + "), source: " + source;
    }

    /**
     * Gets the user friendly name of the action.
     *
     * @return the user friendly name of the action.
     */
    public String getName() {
        String actionName = "";
        // Only some types have names here; every other type, including the dial and slider types,
        // falls back to its number.
        switch (type) {
            case ACTION_MINUS:
                actionName = "Minus";
                break;
            case ACTION_PLUS:
                actionName = "Plus";
                break;
            case ACTION_ON:
                actionName = "On";
                break;
            case ACTION_OFF:
                actionName = "Off";
                break;
            case ACTION_SLIDER:
                actionName = "Slider";
                break;
            case ACTION_PUSH:
                actionName = "Push";
                break;
            case ACTION_PUSH_LEFT:
                actionName = "Push Left";
                break;
            case ACTION_PUSH_RIGHT:
                actionName = "Push Right";
                break;
            case ACTION_SWITCH:
                actionName = "Switch";
                break;
            case ACTION_MENU:
                actionName = "Menu";
                break;
            case ACTION_MENU_INACTIVITY:
                actionName = "Menu Inactivity";
                break;
            case ACTION_PUSH_UP:
                actionName = "Push Up";
                break;
            case ACTION_PUSH_DOWN:
                actionName = "Push Down";
                break;
            case ACTION_INTERMEDIATE:
                actionName = "Intermediate State";
                break;
            default:
                actionName = String.valueOf(type);
        }
        return actionName;
    }
}
