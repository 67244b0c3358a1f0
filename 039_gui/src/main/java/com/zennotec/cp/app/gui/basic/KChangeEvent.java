/*
 * Carries a change notification: a source object plus an id, a type and a numeric value, boxed as
 * Integer or Double depending on the constructor used.
 */
package com.zennotec.cp.app.gui.basic;

public class KChangeEvent {
    protected Object source;

    protected int id;

    protected int type;

    protected Number value;

    /**
     * id, type and value all default to -1.
     */
    public KChangeEvent(Object source) {
        this(source, -1, -1, -1);
    }

    public KChangeEvent(Object source, int id, int type, int value) {
        this.source = source;
        this.id = id;
        this.type = type;
        this.value = new Integer(value);
    }

    public KChangeEvent(Object source, int id, int type, double value) {
        this.source = source;
        this.id = id;
        this.type = type;
        this.value = new Double(value);
    }

    public Object getSource() {
        return source;
    }

    public int getID() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Same as getIntegerValue: a double value is cut toward zero by intValue, so 2.7 reads as 2.
     */
    public int getValue() {
        return value == null ? -1 : value.intValue();
    }

    public int getIntegerValue() {
        return value == null ? -1 : value.intValue();
    }

    public double getDoubleValue() {
        return value == null ? -1 : value.doubleValue();
    }
}
