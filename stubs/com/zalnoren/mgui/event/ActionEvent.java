// Stand-in for com.zalnoren.mgui.event.ActionEvent (maker's mgui GUI toolkit): an action, e.g. a timer tick.
package com.zalnoren.mgui.event;

public class ActionEvent extends Event {

    public ActionEvent(Object source) {
        super(source);
    }

    private int actionID;

    public ActionEvent(Object source, int actionID) {
        super(source);
        this.actionID = actionID;
    }

    /** The ID the sender (e.g. the timer) was given for its actions. */
    public int getActionID() {
        return actionID;
    }
}
