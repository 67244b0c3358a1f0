package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;

/**
 * A <i>ControlFrame-ValueSliderControl</i> impl class.
 * 
 */
public class CFValueSliderControlImpl extends CFDimmerControlImpl {

    /**
     * Constructor.
     * 
     * @param appType the appType
     * @param appId the appId
     * @param factory the app factory which created this app
     */
    public CFValueSliderControlImpl(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFDimmerControlImpl#extractConfigProperties()
     */
    protected void extractConfigProperties() {
        // feedback
        this.feedback = getBoolean("STATE_FEEDBACK_TRIGGERED", false);

        // customize min/max default display level
        this.minDisplay = (Number) getObject("$DP0_DISPLAY_MIN", null);
        // A missing configured minimum falls back to the data type's minimum for data point 0.
        if (this.minDisplay == null) {
            this.minDisplay = (Number) ApplicationService.getDataTypeMin(this.root, 0, 5);
        }

        this.maxDisplay = (Number) getObject("$DP0_DISPLAY_MAX", null);
        // A missing configured maximum falls back to the data type's maximum for data point 0.
        if (this.maxDisplay == null) {
            this.maxDisplay = (Number) ApplicationService.getDataTypeMax(this.root, 0, 5);
        }
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#getValuesFromDataPoints()
     */
    protected void getValuesFromDataPoints() {
        // feedback always connected to data point 0
        Number current = (Number) this.getDataPointValue(0, null);
        debug("DP0 value: " + current);

        // With no value yet on data point 0, the slider starts at its display minimum instead of
        // failing on null.
        if (current == null) {
            current = this.minDisplay;
        }

        this.fireValueUpdated(current.doubleValue());
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#handleRequest0(int,java.lang.Object)
     */
    protected void handleRequest0(int dp, Object value) {
        // Data points 0 and 1 both drive the slider value; any other data point is ignored.
        if (dp == 0) {
            // output, update the value
            this.fireValueUpdated(((Number) value).doubleValue());
        } else if (dp == 1) {
            this.fireValueUpdated(((Number) value).doubleValue());
        }
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#getEnabledFlag()
     */
    protected int getEnabledFlag() {
        return 2;
    }

    /**
     * @see CFValueSliderControl#getValue()
     */
    public double getValue() {
        return this.currentValue;
    }

    /**
     * Gets the state, always <i>false</i>.
     * 
     * @return true if we are active
     */
    public boolean getDimmerState() {
        return false;
    }

    /**
     * @see CFValueSliderControl#getMinValue()
     */
    public double getMinValue() {
        return this.minDisplay.doubleValue();
    }

    /**
     * @see CFValueSliderControl#getMaxValue()
     */
    public double getMaxValue() {
        return this.maxDisplay.doubleValue();
    }

    /**
     * @see CFValueSliderControl#setValue(double)
     */
    public void setValue(double value) {
        // The value is clamped to the display range before sending; for example, 120 with a range
        // of 0..100 is sent as 100.
        if (value < this.minDisplay.doubleValue()) {
            value = this.minDisplay.doubleValue();
        }
        if (value > this.maxDisplay.doubleValue()) {
            value = this.maxDisplay.doubleValue();
        }

        // send message
        this.sendRequest(0, new Double(value));

        // and update ourselves as well
        this.fireValueUpdated(value);
    }

    /**
     * @see DimmerControl#turnOn()
     */
    public void turnOn() {
        // The on/off and bright/dim operations inherited from the dimmer do not apply to a value
        // slider and always throw.
        throw new UnsupportedOperationException();
    }

    /**
     * @see DimmerControl#turnOff()
     */
    public void turnOff() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see DimmerControl#bright(byte)
     */
    public void bright(byte value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see DimmerControl#dim(byte)
     */
    public void dim(byte value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#getMaxDataPointsForState()
     */
    protected int getMaxDataPointsForState() {
        // Zero data points are used for state, so this control reports no state data points at
        // all.
        return 0;
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#needsDataPointForState(int)
     */
    protected boolean needsDataPointForState(int i) {
        // all connections required
        return true;
    }
}
