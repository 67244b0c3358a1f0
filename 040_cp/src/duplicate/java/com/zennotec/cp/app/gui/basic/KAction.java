package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PComponent;

/**
 * An action informing which input button was activated.
 */
public class KAction {
    
    // The available event types
    
    public static final int ACTION_MINUS = 0;
    /**
     * The codes are contiguous from 0 and getName switches on them, so renumbering changes the
     * names reported.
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
    public static final int ACTION_DIAL_ASTERISK = 15;
    public static final int ACTION_DIAL_HASH = 16;
    public static final int ACTION_DIAL_SOS = 17;
    public static final int ACTION_DIAL_REDIAL = 18;
    
    // The component that produced the action
    private PComponent source;

    /**
     * Not checked against the ACTION_ constants, so any int is accepted.
     */
    private int type;

    
    /**
     * Creates a KAction object.
     *
     * @param  source The PComponent that was pressed
     *
     * @param  type The type of action that has occured, one of the
     *    ACTION_ constants
     */
    public KAction(PComponent source, int type) {
        this.source = source;
        this.type = type;
    }
    
    public PComponent getSource() {
            return source;
    }

    public int getActionType() {
            return type;
    }
    
    /**
     * @see Object#toString()
     */
    public String toString() {
        // Includes getName, so unnamed types show as empty parentheses.
        return super.toString() 
            + ", type: " + type + "(" + getName() + ")"
            + ", source: " + source;
    }

    /**
     * Returns a string representation of the action type
     */
    public String getName() {
        // Types 13 to 18 and unknown values have no case and yield the empty string.
        String actionName = ""; //$NON-NLS-1$
        switch (type) {
            case ACTION_MINUS:
                actionName = "Minus"; //$NON-NLS-1$
                break;
            case ACTION_PLUS:
                actionName = "Plus"; //$NON-NLS-1$
                break;
            case ACTION_ON:
                actionName = "On"; //$NON-NLS-1$
                break;
            case ACTION_OFF:
               actionName = "Off"; //$NON-NLS-1$
               break;
            case ACTION_SLIDER:
                actionName = "Slider"; //$NON-NLS-1$
                break;
            case ACTION_PUSH:
                actionName = "Push"; //$NON-NLS-1$
                break;
            case ACTION_PUSH_LEFT:
                actionName = "Push Left"; //$NON-NLS-1$
                break;
            case ACTION_PUSH_RIGHT:
                actionName = "Push Right"; //$NON-NLS-1$
                break;
            case ACTION_SWITCH:
                actionName = "Switch"; //$NON-NLS-1$
                break;
            case ACTION_MENU:
                actionName = "Menu"; //$NON-NLS-1$
                break;
            case ACTION_MENU_INACTIVITY:
                actionName = "Menu Inactivity"; //$NON-NLS-1$
                break;
            case ACTION_PUSH_UP:
                actionName = "Push Up"; //$NON-NLS-1$
                break;
            case ACTION_PUSH_DOWN:
                actionName = "Push Down"; //$NON-NLS-1$
                break;
        }
        return actionName;
    }

}
