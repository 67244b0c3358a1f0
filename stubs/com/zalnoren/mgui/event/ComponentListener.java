// Stand-in for com.zalnoren.mgui.event.ComponentListener (maker's mgui GUI toolkit): receives component events.
package com.zalnoren.mgui.event;

public interface ComponentListener {

    void componentHidden(ComponentEvent e);

    void componentShown(ComponentEvent e);

    void componentMoved(ComponentEvent e);

    void componentResized(ComponentEvent e);
}
