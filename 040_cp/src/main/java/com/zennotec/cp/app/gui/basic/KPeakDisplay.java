package com.zennotec.cp.app.gui.basic;

/**
 * Step slider showing a peak value. The R1 or R2 variant is chosen by the
 * "bje.cp.release" system property.
 */
public class KPeakDisplay extends KStepSlider {
    /**
     * Creates a new KPeakDisplay for the current release.
     * @param step initial value of the display
     */
     public static KPeakDisplay createPeakDisplay( int step ) {
        // Any release value containing "R2" chooses the R2 display; a missing property chooses R1.
        String cpRelease = System.getProperty("bje.cp.release");
        if( cpRelease != null && cpRelease.indexOf("R2") != -1 ) {
            return new KPeakDisplayR2(step);
        }
        return new KPeakDisplayR1(step);
    }
    
    /**
     * Creates a new KPeakDisplay for the current release with a given
     * threshold.
     * @param step initial value of the display
     * @param lineThreshold threshold passed to the display
     */
    public static KPeakDisplay createPeakDisplay( int step, int lineThreshold) {
        String cpRelease = System.getProperty("bje.cp.release");
        if( cpRelease != null && cpRelease.indexOf("R2") != -1 ) {
            return new KPeakDisplayR2(step, lineThreshold);
        }
        // R1 gets a third argument of 16, which the R2 constructor does not take.
        return new KPeakDisplayR1(step, lineThreshold, 16);
    }
    
    /**
     * Package-private so displays are created through the factory methods.
     */
    KPeakDisplay(int step, int lineThreshold) {
        super(step, lineThreshold);
    }
}
