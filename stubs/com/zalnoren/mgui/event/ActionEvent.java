// Stand-in for com.zalnoren.mgui.event.ActionEvent (maker's mgui GUI toolkit): an action, e.g. a timer tick.
package com.zalnoren.mgui.event;

public class ActionEvent extends Event {

    public ActionEvent(Object source) {
        super(source);
    }
}
