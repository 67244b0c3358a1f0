// Stand-in for com.zalnoren.mgui.event.Event (maker's mgui GUI toolkit): base of the toolkit's events.
package com.zalnoren.mgui.event;

import java.util.EventObject;

public class Event extends EventObject {

    public Event(Object source) {
        super(source);
    }
}
