// Stand-in for com.zalnoren.mgui.event.PropertyChangeListener (maker's mgui GUI toolkit): receives property changes.
package com.zalnoren.mgui.event;

public interface PropertyChangeListener {

    void propertyChange(PropertyChangeEvent e);
}
