package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;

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
        this(numCols, false);
    }

    /**
     * Creates dimmer2 control frame GUI with given number of touch areas.
     * The parent constructor calls the overridden createTouchButtons, which creates the slider as
     * well as the buttons, and addTouchButtons, which adds them.
     *
     * @param numCols the number of touch areas
     * @param iconAnimation if the main button shows an animated light icon
     */
    public KDimmerControl2(int numCols, boolean iconAnimation) {
        super(numCols, iconAnimation);
    }

    /**
     * Protected constructor used by subclasses for customized initialization.
     *
     * @param numCols       the number of touch areas
     * @param iconAnimation if the main button shows an animated light icon
     * @param addComps      if touch components should be added
     */
    protected KDimmerControl2(int numCols, boolean iconAnimation, boolean addComps) {
        super(numCols, iconAnimation, addComps);
    }

    /**
     * Creates the touch buttons.
     */
    protected void createTouchButtons() {
        // The parent's buttons must exist before the slider is created.
        super.createTouchButtons();

        slider = new KSlider();
        // Any slider change comes as a rising edge with code 4, which mapActionEvent passes on to
        // the listeners with this frame as source.
        slider.addKActionListener(this);
    }

    /**
     * Adds the touch components in six equal touch areas: the main button, minus, the slider over
     * three areas and plus.
     */
    protected void addTouchButtons() {
        int padding = is9Inch ? PADDING_1_9 : PADDING_1_12;
        int area = ((int) getWidth() - 5 * padding) / 6;
        addTouchComponents(new KComponent[] {button, minus, slider, plus},
                new int[] {area, area, 3 * area + 2 * padding, area}, padding);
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
        this.slider.setRTL(!normal);
        setRTL(!normal);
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
        // The state text, main button and plus/minus buttons follow the value.
        super.setValue(value);
        // An equal value is skipped so that no change work is repeated.
        if (value != this.slider.getValue()) {
            this.slider.setValue(value, true, false);
        }
    }

    /**
     * Returns the slider value.
     * @return the slider value
     */
    public double getValue() {
        return this.slider.getValue();
    }

    public QRectF getSliderBounds() {
        return this.slider.getBounds();
    }

    /**
     *
     * @return Point
     * Returns the center point of the thumb of slider
     * according to the bounds of thumb and slider
     */
    public QPointF getThumbCenter() {
        QRectF rect1 = this.slider.getBounds();
        QRectF rect2 = slider.getThumbBounds();
        // Converts thumb coordinates, which are relative to the slider, into frame coordinates;
        // e.g. slider at x 40 plus thumb at x 10 with width 20 gives x 60.
        return new QPointF(
            rect1.x() + rect2.x() + rect2.width() / 2,
            rect1.y() + rect2.y() + rect2.height() / 2
        );
    }

    /**
     * Set the Slider Range
     */
    public void setRange(double min, double max) {
        super.setRange(min, max);
        this.slider.setRange(min, max);
    }

    /**
     * Set the Slider Double Range
     */
    public void setDoubleRange(double min, double max) {
        setRange(min, max);
    }

    /**
     * Set the step size
     */
    public void setStep(double block) {
        this.slider.setBlockIncrement((int) block);
        this.slider.setExtent(block);
    }

    /**
     * Set the time in ms between two slider steps
     */
    public void setStepTime(int time) {
        this.slider.setStepTime(time);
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
    protected void release() {
        super.release();
        slider = null;
    }
}
