/*
 * Carries one snapshot of costs, consumptions, tariff state, setpoints and graph data for a single
 * energy type and period. It is built once through its constructor and passed to
 * UIValueSet.updateValues. Most fields are public final, so a frame's numbers and references
 * cannot be reassigned after construction; only the four timeframe strings stay writable.
 */
package com.zennotec.cp.app.energy.core.controller;

/**
 * This class is an empty value bean holding all known price/consumption
 * values that are sent to the UI in order to update them and to avoid
 * synchronized access to a given set of values
 */

public class ValueFrame {

    public final int energyType;
    public final int period;
    public final float momentaryCosts;
    /**
     * UIValueSet accepts null here and then keeps its earlier momentary values; the other three
     * ScaledValue fields are read there without a null check.
     */
    public final ScaledValue momentaryConsumption;
    public final float totalCosts;
    public final ScaledValue totalConsumption;
    public final int tariffIndex;
    public final float tariffRate;
    public final String tariffTimeout;
    public final int tariffTendency; //-1,0,1...
    public final float preTotalCosts;
    public final float preRelativeCosts;
    public final ScaledValue preTotalConsumption;
    public final ScaledValue preRelativeConsumption;
    public final double consumptionSetpoint;
    public final double consumptionRelativeSetpoint;
    /**
     * Final fixes only the reference: the array is stored without copying, so changes made by
     * whoever passed it show through this frame.
     */
    public final double[] graphValues;
    /**
     * Unlike the fields above, these four labels are not final and can be replaced after the frame
     * is built.
     */
    public String previousPeriodTimeframe;
    public String previousPeriodRelativeTimeframe;
    public String currentPeriodTimeframe;
    public String currentPeriodRelativeTimeframe;

    /**
     * Protected, so frames are built only within this package or by subclasses; every argument is
     * stored as given, with consumptionSetpointRelative going into consumptionRelativeSetpoint.
     */
    protected ValueFrame(
                int energyType, 
                int period,
                float momentaryCosts, 
                ScaledValue momentaryConsumption, 
                float totalCosts, 
                ScaledValue totalConsumption, 
                int tariffIndex, float tariffRate, String tariffTimeout, 
                int tariffTendency,
                float preTotalCosts, float preRelativeCosts, 
                ScaledValue preTotalConsumption, ScaledValue preRelativeConsumption, double consumptionSetpoint,
                double consumptionSetpointRelative,
                double graphValues[], String previousPeriodTimeframe, String previousPeriodRelativeTimeframe, String currentPeriodTimeframe, String currentPeriodRelativeTimeframe) {

        this.energyType = energyType;
        this.period = period;
        this.momentaryCosts = momentaryCosts;
        this.momentaryConsumption = momentaryConsumption;
        this.totalCosts = totalCosts;
        this.totalConsumption = totalConsumption;
        this.tariffIndex = tariffIndex;
        this.tariffRate = tariffRate;
        this.tariffTimeout = tariffTimeout;
        this.tariffTendency = tariffTendency;
        this.preTotalCosts = preTotalCosts;
        this.preRelativeCosts = preRelativeCosts;
        this.preTotalConsumption = preTotalConsumption;
        this.preRelativeConsumption = preRelativeConsumption;
        this.consumptionSetpoint = consumptionSetpoint;
        this.consumptionRelativeSetpoint = consumptionSetpointRelative;
        this.graphValues = graphValues;
        this.previousPeriodTimeframe =previousPeriodTimeframe;
        this.previousPeriodRelativeTimeframe = previousPeriodRelativeTimeframe;
        this.currentPeriodTimeframe = currentPeriodTimeframe;
        this.currentPeriodRelativeTimeframe = currentPeriodRelativeTimeframe;
    }

}
