package com.zennotec.cp.app.gui.basic;

/**
 * Mouse (touch) event delivered to {@link KMouseListener}s and {@link KMouseMotionListener}s.
 * The coordinates are in scene pixels, truncated to int.
 */
public class KMouseEvent {
    /**
     * The object that fired the event, may be null when the source is not used.
     */
    public final Object source;

    /**
     * The x coordinate of the event.
     */
    public final int x;

    /**
     * The y coordinate of the event.
     */
    public final int y;

    /**
     * Creates a new event.
     * @param source the object that fired the event, may be null
     * @param x <code>int</code> x coordinate
     * @param y <code>int</code> y coordinate
     */
    public KMouseEvent(Object source, int x, int y) {
        // The source may be null. The coordinates are already truncated to int by the creator.
        this.source = source;
        this.x = x;
        this.y = y;
    }

    public Object getSource() {
        return source;
    }

    /**
     * A null source prints as "null".
     */
    public String toString() {
        return "KMouseEvent [x=" + x + ", y=" + y + ", source=" + source + "]";
    }
}
