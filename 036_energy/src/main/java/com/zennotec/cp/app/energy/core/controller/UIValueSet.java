/*
 * Keeps the latest display values for one UI view; updateValues refreshes them from a ValueFrame,
 * and the synchronized getters read them back. Each update overwrites costs, consumptions, tariff
 * data and setpoints, and recomputes four invalid flags from the frame's ScaledValue entries. The
 * momentary entries are skipped when the frame carries no momentary consumption. The flags only
 * mark values: the numbers are still copied, so readers pair each consumption getter with its
 * is...Invalid check.
 */
package com.zennotec.cp.app.energy.core.controller;

/**
 * This is a wrapper-class containing all current values that where
 * transmitted by the controller to the UI 
 */
 
public class UIValueSet {

    /**
     * updateValues never assigns period, energyType or tariffIndex, so their getters keep
     * returning the initial values 1, -1 and 0.
     */
    private int period = 1;
    private int energyType = -1;
    
    private float momentaryCosts = 0.00f;
    private double momentaryConsumption = 0.00f;

    private float totalCosts = 0.00f;
    private double totalConsumption = 0.00f;

    private int tariffIndex = 0;
    private float tariffRate = 0.00f;
    private String tariffTimeout = "--";
    private int tariffTendency = 0; //-1,0,1...

    private float preTotalCosts =  0.00f;
    private float preRelativeCosts = 0.00f;

    private double preTotalConsumption = 0.00f;
    private double preRelativeConsumption = 0.00f;

    private double consumptionSetpoint = 0.00f;
    private double consumptionRelativeSetpoint = 0.00f;

    /**
     * Each flag mirrors isInvalid of the matching ScaledValue in the last applied frame; the
     * momentary flag keeps its previous state when that frame has no momentary consumption.
     */
    private boolean momentaryConsumptionInvalid = false;
    private boolean totalConsumptionInvalid = false;
    private boolean preTotalConsumptionInvalid = false;
    private boolean preRelativeConsumptionInvalid = false;

    /**
     * totalConsumption, preTotalConsumption and preRelativeConsumption of the frame are
     * dereferenced without checks, so a null one throws NullPointerException before any number is
     * copied, though earlier flags may already have changed. Flags are set first, then values; the
     * frame's graphValues and timeframe strings are not taken over.
     */
    public void updateValues(ValueFrame frame) {
        //Set all relevant values in value set

        //todo: If invalid, do not update, just invalidate
        if (frame.momentaryConsumption != null) {

            if (frame.momentaryConsumption.isInvalid()) {
                momentaryConsumptionInvalid = true;
            } else {
                momentaryConsumptionInvalid = false;
            }
        }
        

        if (frame.totalConsumption.isInvalid()) {
            totalConsumptionInvalid = true;
        } else {
            totalConsumptionInvalid = false;
        }


        if (frame.preTotalConsumption.isInvalid()) {
            preTotalConsumptionInvalid = true;
        } else {
            preTotalConsumptionInvalid = false;
        }

        if (frame.preRelativeConsumption.isInvalid()) {
            preRelativeConsumptionInvalid = true;
        } else {
            preRelativeConsumptionInvalid = false;
        }

        // Costs use the consumption's null check rather than their own, so momentary costs and
        // consumption always change together.
        if (frame.momentaryConsumption != null) {
            momentaryCosts = frame.momentaryCosts;
        }
        
        if (frame.momentaryConsumption != null) {
            // Copied even when flagged invalid; isMomentaryConsumptionInvalid tells readers how to
            // treat it.
            momentaryConsumption = frame.momentaryConsumption.getValue();
        }
        totalCosts = frame.totalCosts;
        totalConsumption = frame.totalConsumption.getValue();
        // Scaled by 100 for display: a frame rate of 0.25 becomes 25.0 here.
        tariffRate = (frame.tariffRate * 100);
        tariffTimeout = frame.tariffTimeout;
        tariffTendency = frame.tariffTendency;
        preTotalCosts = frame.preTotalCosts;
        preRelativeCosts = frame.preRelativeCosts;
        preTotalConsumption = frame.preTotalConsumption.getValue();
        preRelativeConsumption = frame.preRelativeConsumption.getValue();
        consumptionSetpoint = frame.consumptionSetpoint;
        consumptionRelativeSetpoint = frame.consumptionRelativeSetpoint;
    }


    // Getters

    public synchronized int getPeriod() {
        return this.period;
    }

    public synchronized int getEnergyType() {
        return this.energyType;
    }

    public synchronized float getMomentaryCosts() {
        return this.momentaryCosts;
    }

    public synchronized double getMomentaryConsumption() {
        return this.momentaryConsumption;
    }

    public synchronized float getTotalCosts() {
        return this.totalCosts;
    }

    public synchronized double getTotalConsumption() {
        return this.totalConsumption;
    }

    public synchronized int getTariffIndex() {
        return this.tariffIndex;
    }

    public synchronized float getTariffRate() {
        return this.tariffRate;
    }

    public synchronized String getTariffTimeout() {
        return this.tariffTimeout;
    }

    public synchronized int getTariffTendency() {
        return this.tariffTendency;
    }

    public synchronized float getPreTotalCosts() {
        return this.preTotalCosts;
    }

    public synchronized float getPreRelativeCosts() {
        return this.preRelativeCosts;
    }

    public synchronized double getPreTotalConsumption() {
        return this.preTotalConsumption;
    }

    public synchronized double getPreRelativeConsumption() {
        return this.preRelativeConsumption;
    }

    public synchronized double getConsumptionSetpoint() {
        return this.consumptionSetpoint;
    }

    public synchronized double getConsumptionRelativeSetpoint() {
        return this.consumptionRelativeSetpoint;
    }

    public synchronized boolean isMomentaryConsumptionInvalid() {
        return momentaryConsumptionInvalid;
    }

    public synchronized boolean isTotalConsumptionInvalid() {
        return totalConsumptionInvalid;
    }

    public synchronized boolean isPreTotalConsumptionInvalid() {
        return preTotalConsumptionInvalid;
    }

    public synchronized boolean isPreRelativeConsumptionInvalid() {
        return preRelativeConsumptionInvalid;
    }
}
