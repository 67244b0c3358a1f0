/*
 * Holds the slider's value, extent, min and max, and notifies one KChangeListener when they
 * change. Every setter ends in setRangeProperties, which normalizes the four numbers and compares
 * them with the stored ones using a 0.001 tolerance. It stores and fires only when something
 * moved, and the initialise flag decides whether the event is fired. setValue also clamps to the
 * range and snaps the value to the nearest whole multiple of extent above min.
 */
package com.zennotec.cp.app.gui.basic;

public class KSliderModel
{

    /**
     * True only when the system property is set to the text true, case ignored.
     */
    protected static boolean DEBUG = Boolean.getBoolean("bje.cp.slider.debug");
    /** slider aktualis erteke */
    protected double value = 0;
    /** step merete */
    protected double extent = 1;
    /** slider minimuma */
    protected double min = 0;
    /** slider maximuma */
    protected double max = 100;
    /** igazitas folyamatban van-e */
    protected boolean isAdjusting = false;
    
    
    protected KChangeListener listener;
    protected KChangeEvent changeEvent;  

    
    public KSliderModel(double value, double extent, double min, double max) 
    {
        // Invalid input is rejected here instead of being normalized as setRangeProperties would
        // do.
        if ((max >= min) && (value >= min) && (extent >= 0) && (value <= max)) {
            this.value = value;
            this.extent = extent;
            this.min = min;
            this.max = max;
        } else {
            throw new IllegalArgumentException("invalid range properties");
        }        
    }
    

    public boolean isAdjusting() 
    {
        return isAdjusting;
    }
    
    
    public double getExtent()
    {
        return extent;
    }
    
    public double getMax() 
    {
        return max;
    }
    
    public double getMin() 
    {
        return min;  
    }
    
    public double getValue() 
    {
        return value;
    }

    /*
     * belul pakol, ha kell, kulonben nem
     */
    public void setValue(double newValue)
    {
        setValue(newValue, true);
    }


    public void setValue(double newValue, boolean initialise)
    {
        // Clamp into the closed range first.
        if (newValue < min) {
            newValue = min;
        }
        else if (newValue > max) {
            newValue = max;
        }
        double range = max - min; // abszolut range
        double diff = newValue - min; // csuszka beallitasanak eltolasanak erteke
        // Example: min 0, max 100, extent 10 and value 37 give steps 3.7, wholeSteps 4 and
        // stepDiff 0.3, so the value is snapped to 40.
        double steps = diff / this.extent; // ennyi extent (fogas) lepesben  forgattuk a csuszkat
        long wholeSteps = Math.round(steps);  // ennyi egesz extent lepesben
        double stepDiff = Math.abs(steps - ((double) wholeSteps)); // egeszkori diff
        if (DEBUG) debug("min: " + min + ", max: " + max + ", range: " 
                + range + ", step: " + extent + ", value: " + newValue + ", steps: " 
                + steps + ", stepDiff: " + stepDiff); 
        // The maximum itself is never snapped, so it stays reachable when the range is not a whole
        // number of extents. With max 95 and extent 10, 95 stays 95 while 94 becomes 90.
        if ((newValue != max) && (stepDiff > 0.0)) { // a maxon gomb szabaljon el teszt....
            double oldValue = newValue;
            // ennyire kell igazitani : az extent szoreshez kell rakni, ami beleesik
            steps = wholeSteps * this.extent;
            // Math.min keeps a rounded-up value inside the range: with max 96 and extent 10, value
            // 95.5 rounds to 100 and is cut back to 96.
            newValue = Math.min(min + steps, max); // tenylegesen a csusztatas erteke
            if (DEBUG) debug("correction " + oldValue + " -> " + newValue);
        }
        // The current isAdjusting is kept; initialise decides whether listeners hear about the
        // change.
        setRangeProperties(newValue, extent, min, max, isAdjusting, initialise);
    }

    public void setExtent(double extent)
    {
        setExtent(extent, true);
    }


    public void setExtent(double extent, boolean initialise)
    {
        if (extent < 0) {
            // A negative extent becomes 10 here, not 0 as setRangeProperties would make it.
            extent = 10.0;
        }
        setRangeProperties(value, extent, min, max, this.isAdjusting, initialise);
    }

    public void setMin(double min)
    {
        setMin(min, true);
    }


    public void setMin(double min, boolean initialise)
    {
        // The fields are written directly before the call, so the change check sees only the min
        // difference. Raising min above max moves max and value up with it.
        if (min > max) {
            max = min;
        }
        if (min > value) {
            value = min;
        }
        setRangeProperties(value, extent, min, max, this.isAdjusting, initialise);
    }


    public void setMax(double max)
    {
        setMax(max, true);
    }

    public void setMax(double max, boolean initialise)
    {
        // Mirror of setMin: lowering max below min or value pulls them down with it.
        if (max < min) {
            min = max;
        }
        if(max < value) {
            value = max;
        }
        setRangeProperties(value, extent, min, max, this.isAdjusting, initialise);
    }

    public void setRangeProperties(double value, double extent, double min, double max,
            boolean isAdjusting)
    {
        setRangeProperties(value, extent, min, max, isAdjusting, true);

    }

    /*
     * Ez allitja be a slider minden parameteret..
     * Zart intervallumban van a value
     * parameter
     * @param value
     * @param extent
     * @param min
     * @param max
     * @param isAdjusting
     */
    public void setRangeProperties(double value, double extent, double min, double max,
            boolean isAdjusting, boolean initialise)
    {
        // Normalization order: a min above max is lowered to max, then the range is widened to
        // include value instead of clamping it, and a negative extent becomes 0. For example,
        // value 120 with range 0 to 100 stores max 120.
        if (min > max) {
            min = max;
        }
        if (value > max) {
            max = value;
        }
        if (value < min) {
            min = value;
        }
        if (extent < 0) {
            extent = 0;
        }
        // Differences under 0.001 count as no change, so nothing is stored and no event fires.
        boolean hasChanged = (dif(value, this.value) || 
                dif(extent, this.extent) ||
                dif(min, this.min) || 
                dif(max, this.max) ||
                isAdjusting != this.isAdjusting);
        if (hasChanged) {
            this.value = value;
            this.extent = extent;
            this.min = min;
            this.max = max;
            this.isAdjusting = isAdjusting;
            // With initialise false the new values are stored silently.
            if (initialise) {
                fireStateChanged();
            }
        }
    }

    // static utility functions

    public static boolean dif(double v1, double v2)
    {
        return !same(v1, v2);
    }

    public static boolean same(double v1, double v2)
    {
        // Absolute tolerance, the same whatever the size of the range.
        double precision = 0.001;
        return (Math.abs(v1 - v2) < precision);
    }
    
    public void setChangeListener(KChangeListener listener) {
        this.listener = listener;
    }
    
    public void removeChangeListener(KChangeListener listener) {
        // Clears only when the same listener is passed; there is at most one listener.
        if (this.listener == listener) {
            this.listener = null;
        }
    }
    
    protected void fireStateChanged() {
        // One event object is created once and reused for every notification.
        if (changeEvent == null) {
            changeEvent = new KChangeEvent(this);    
        }
        if (listener != null) {
            listener.stateChanged(changeEvent);
        }
    }
    
    private void debug(String msg) {
        if (DEBUG) System.out.println("KSLiderModel: " + msg);
    }    
    
}
