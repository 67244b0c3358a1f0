package com.zennotec.cp.sys.energy;

/**
 * The Energy application uses a set of nominal values. These are the Constants for the values.
 */
public interface EnergyConstants {
    /**
     * Energy form ids run from 1 to 8; EnergyGUI.getCurrentEnergyFormType returns one of them.
     */
    int ENERGY_FORM_ELECTRICITY = 1;
    int ENERGY_FORM_CAR =  2;
    int ENERGY_FORM_REFLUX = 3;
    int ENERGY_FORM_GAS = 4;
    int ENERGY_FORM_WATER_COLD = 5;
    int ENERGY_FORM_WATER_WARM = 6;
    int ENERGY_FORM_HEATING_OIL = 7;
    int ENERGY_FORM_DISTRICT_HEATING = 8;
    
    /**
     * Holds every form once, in ascending id order.
     */
    int ENERGY_FORMS[] = {
                            ENERGY_FORM_ELECTRICITY,
                            ENERGY_FORM_CAR,
                            ENERGY_FORM_REFLUX,
                            ENERGY_FORM_GAS,
                            ENERGY_FORM_WATER_COLD,
                            ENERGY_FORM_WATER_WARM,
                            ENERGY_FORM_HEATING_OIL,
                            ENERGY_FORM_DISTRICT_HEATING
    };
    
    /**
     * The electricity subset: forms 1, 2 and 3.
     */
    int ELECTRICITY_ENERGY_FORMS[] = {
            ENERGY_FORM_ELECTRICITY,
            ENERGY_FORM_CAR,
            ENERGY_FORM_REFLUX,
    };

    // those values must be between 1 and 4
    int PERIOD_DAY = 1;
    /**
     * These ids match the range 1..4 that getCurrentObservationPeriod returns, and the period
     * strings of the statistics setters.
     */
    int PERIOD_WEEK = 2;
    int PERIOD_MONTH = 3;
    int PERIOD_YEAR = 4;
}
