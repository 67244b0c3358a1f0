// Stand-in for com.zalnoren.mgui.event.MouseEvent (maker's mgui GUI toolkit): a touch or mouse event.
// Plain: there is no display, so the stand-in creates none.
package com.zalnoren.mgui.event;

public class MouseEvent extends Event {

    public MouseEvent(Object source) {
        super(source);
    }

    private int id;
    private int x;
    private int y;
    private int clickCount;

    /**
     * A mouse event, like AWT's: id 501 is a press. Without a display there may be no desktop to
     * be the source; the shared environment is the source then.
     */
    public MouseEvent(Object source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger) {
        super(source != null ? source : com.zalnoren.mgui.Env.getShared());
        this.id = id;
        this.x = x;
        this.y = y;
        this.clickCount = clickCount;
    }

    public int getID() {
        return id;
    }
}
