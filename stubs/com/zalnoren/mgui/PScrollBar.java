// Stand-in for com.zalnoren.mgui.PScrollBar (maker's mgui GUI toolkit): a scroll bar. Plain: keeps its values.
package com.zalnoren.mgui;

public class PScrollBar extends PComponent {

    protected int orientation;
    protected int value;
    protected int extent;
    protected int min;
    protected int max;
    protected int unitIncrement = 1;
    protected int blockIncrement;
    protected boolean blockIncrementSet;

    /**
     * @param orientation 1 for vertical
     * @param last kept for the callers, which pass false
     */
    public PScrollBar(int orientation, int value, int extent, int min, int max, boolean last) {
        this.orientation = orientation;
        this.value = value;
        this.extent = extent;
        this.min = min;
        this.max = max;
    }
}
