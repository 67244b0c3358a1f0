package com.zennotec.cp.app.gui.basic;

/**
 * This label returns true upon TICK
 *
 */
public class ClickLabel extends KLabel implements Clickable{

    /**
     * Creates a new instance of ClickLabel
     */
    public ClickLabel() {
        super();
    }

    /**
     * Creates a new instance of ClickLabel with provided label text
     * @param label
     *        String - the label text to be set
     */
    public ClickLabel(String label) {
        super(label);
    }

    /**
     * @see Clickable#playTickAt(int,int)
     */
    public boolean playTickAt(int x, int y) {
        // Always reports the tick as handled, whatever the coordinates.
        return true;
    }

}
