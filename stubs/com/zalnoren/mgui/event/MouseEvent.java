// Stand-in for com.zalnoren.mgui.event.MouseEvent (maker's mgui GUI toolkit): a touch or mouse event.
// Plain: there is no display, so the stand-in creates none.
package com.zalnoren.mgui.event;

public class MouseEvent extends Event {

    public MouseEvent(Object source) {
        super(source);
    }
}
