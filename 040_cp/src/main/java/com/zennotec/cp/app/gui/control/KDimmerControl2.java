package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The dimmer2 control frame GUI.
 */
public class KDimmerControl2 extends KDimmerControl1 {

    protected KSlider slider;

    /**
     * Creates dimmer2 control frame GUI with given number of touch areas.
     *
     * @param numCols the number of touch areas
     */
    public KDimmerControl2(int numCols) {
        // Passes false so the parent does not add its own three-button layout, which would clash
        // with the one that includes the slider.
        super(numCols, false);

        // Calls the overridden method, which creates the slider as well as the buttons.
        createTouchButtons();

        // now add all touch-areas
        addTouchAreaComps(new PComponent[] {
            this.toggle, this.minus, this.slider, this.slider,
            this.slider, this.plus
        });
    }

    /**
     * Protected constructor used by subclasses for customized initialization.
     *
     * @param numCols       the number of touch areas
     * @param addComps      if touch components should be added
     */
    protected KDimmerControl2(int numCols, boolean addComps) {
        super(numCols, addComps);
    }

    /**
     * Creates the touch buttons.
     */
    protected void createTouchButtons() {
        // The parent's buttons must exist before the slider is created.
        super.createTouchButtons();

        slider = new KSlider();
        ((PScrollBar) this.slider).addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Any slider change is sent to the listeners as a rising edge with code 4. Unlike
                // the button events, there is no enabled check or exception guard here.
                KAction newEvent = new KAction(KDimmerControl2.this, 4);
                for (int i = 0; i < kActionListeners.size(); i++) {
                    ((KActionListener) kActionListeners.elementAt(i)).risingEdge(newEvent);
                }
            }
        });
    }

    /**
     * Sets the raise position of the dimmer.
     * If orientation is normal (value true) for the plus increases the
     * level and for the minus decreases the level.
     *
     * @param normal if orientation is normal
     */
    public void setRaisePosition(boolean normal) {
        super.setRaisePosition(normal);
        // Reverse orientation also mirrors the slider and the frame, so increasing stays on the
        // plus side.
        this.slider.setRightToLeft(!normal);
        ((PComponent) this).setRightToLeft(!normal);
    }

    /**
     * Returns the type of this control frame GUI.
     * @return the type which is one of the supported KControlFrames.
     */
    public int getType() {
        return 5;
    }

    /**
     * Sets the slider value.
     *
     * @param value - double value
     */
    public void setValue(double value) {
        // An equal value is skipped so that no change work is repeated.
        if (value != this.slider.getDoubleValue()) {
            this.slider.setValue(value, true, false);
        }
    }

    /**
     * Returns the slider value.
     * @return the slider value
     */
    public double getValue() {
        return this.slider.getDoubleValue();
    }

    public Rectangle getSliderBounds() {
        return ((PComponent) this.slider).getBounds();
    }

    /**
     *
     * @return Point
     * Returns the center point of the thumb of slider
     * according to the bounds of thumb and slider
     */
    public Point getThumbCenter() {
        Rectangle rect1 = getSliderBounds();
        Rectangle rect2 = slider.getSliderUI().getThumbBounds();
        // Converts thumb coordinates, which are relative to the slider, into frame coordinates.
        // The y value also adds the bottom panel's offset; e.g. slider at x 40 plus thumb at x 10
        // with width 20 gives x 60.
        Point p = Point.getPoint(
            rect1.x + rect2.x + rect2.width / 2,
            ((PComponent) this.bottomPanel).getLocation().y
            + rect1.y + rect2.y + rect2.height / 2
        );
        return p;
    }

    /**
     * Set the Slider Range
     */
    public void setRange(int min, int max) {
        this.slider.setRange(min, max);
    }

    /**
     * Set the Slider Double Range
     */
    public void setDoubleRange(double min, double max) {
        this.slider.setDoubleRange(min, max);
    }

    /**
     * Set the step size
     */
    public void setStep(double block) {
        ((PScrollBar) this.slider).setBlockIncrement((int) block);
        this.slider.setDoubleExtent(block);
    }

    /**
     * scrolls the slider by one step in the given direction
     *
     * @param direction - true passes 1, false passes 0 as scroll direction
     * @param fireEvent - whether the slider should fire an event
     */
    public void scrollByStep(boolean direction, boolean fireEvent) {
        // Direction true scrolls by 1 and false by 0, as the slider expects.
        this.slider.scrollByBlock(direction ? 1 : 0, fireEvent);
    }

    /**
     * Disposes an GUI and all its children.
     */
    public void dispose() {
        super.dispose();
        slider = null;
    }
}
