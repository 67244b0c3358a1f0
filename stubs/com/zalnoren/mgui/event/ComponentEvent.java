// Stand-in for com.zalnoren.mgui.event.ComponentEvent (maker's mgui GUI toolkit): a component was moved, resized, shown or hidden.
package com.zalnoren.mgui.event;

public class ComponentEvent extends Event {

    public ComponentEvent(Object source) {
        super(source);
    }
}
