package com.zennotec.cp.app.gui.basic;

/**
 * This class denotes an event which is useful when you need to notify about
 * changes in a given (property) values.
 * 
 */
public class KPropertyChangeEvent {
    /**
     * The object that fired the event.
     */
    public final Object source;

    /**
     * The property ID of whose value has been changed.
     */
    public final int propertyId;

    /**
     * The old value of property.
     */
    public final Object oldValue;

    /**
     * The new value of property.
     */
    public final Object newValue;

    /**
     * Creates a new event.
     * 
     * @param source
     *            the object that fired the event
     * @param propertyId
     *            the property ID
     * @param oldValue
     *            the old value of property
     * @param newValue
     *            the new valuer of property
     */
    public KPropertyChangeEvent( Object source, int propertyId, Object oldValue, Object newValue ) {
        // Fields are final, so an event cannot change after it is created; the values themselves
        // are not copied.
        this.source = source;
        this.propertyId = propertyId;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
