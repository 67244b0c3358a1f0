// Stand-in for com.zalnoren.mgui.event.PropertyChangeEvent (maker's mgui GUI toolkit): a bound property of a component changed.
package com.zalnoren.mgui.event;

public class PropertyChangeEvent extends Event {

    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        super(source);
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
