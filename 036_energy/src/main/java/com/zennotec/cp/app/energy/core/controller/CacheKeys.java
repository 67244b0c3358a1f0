/*
 * Defines public string constants, each spelling a medium prefix in upper case followed by a
 * quantity name in camel case, so that code which stores or looks up values can share one
 * spelling. Seven prefixes appear. ELECTRICITY, CAR and REFLUX carry fifteen quantities each,
 * while GAS, WATER, OIL and DHEATING carry eight. The class holds no state and no methods. Its
 * fields are compile-time constants, so code compiled against them embeds the strings directly,
 * and changing a value only reaches that code once it is recompiled.
 */
package com.zennotec.cp.app.energy.core.controller;


/**
 * Each constant name is its value with underscores between the words, all in upper case. For
 * example, CAR_PRE_RELATIVE_COSTS holds "CARPreRelativeCosts", so either form can be derived from
 * the other. No two values are equal, which matters wherever they serve as keys in one shared map.
 */
public class CacheKeys {

    /**
     * The fifteen ELECTRICITY keys form the full set: momentary and total costs and consumption,
     * the tariff index, timeout and tendency, the PRE total and relative pairs for costs and
     * consumption, the consumption and costs setpoints, and the current and previous progress
     * pair.
     */
    public static final String ELECTRICITY_MOMENTARY_COSTS               = "ELECTRICITYMomentaryCosts";
    public static final String ELECTRICITY_MOMENTARY_CONSUMPTION         = "ELECTRICITYMomentaryConsumption";
    public static final String ELECTRICITY_TOTAL_COSTS                   = "ELECTRICITYTotalCosts";
    public static final String ELECTRICITY_TOTAL_CONSUMPTION             = "ELECTRICITYTotalConsumption";
    public static final String ELECTRICITY_TARIFF_INDEX                  = "ELECTRICITYTariffIndex";
    public static final String ELECTRICITY_TARIFF_TIMEOUT                = "ELECTRICITYTariffTimeout";
    public static final String ELECTRICITY_TARIFF_TENDENCY               = "ELECTRICITYTariffTendency";
    public static final String ELECTRICITY_PRE_TOTAL_COSTS               = "ELECTRICITYPreTotalCosts";
    public static final String ELECTRICITY_PRE_RELATIVE_COSTS            = "ELECTRICITYPreRelativeCosts";
    public static final String ELECTRICITY_PRE_TOTAL_CONSUMPTION         = "ELECTRICITYPreTotalConsumption";
    public static final String ELECTRICITY_PRE_RELATIVE_CONSUMPTION      = "ELECTRICITYPreRelativeConsumption";
    public static final String ELECTRICITY_CONSUMPTION_SETPOINT          = "ELECTRICITYConsumptionSetpoint";
    public static final String ELECTRICITY_COSTS_SETPOINT                = "ELECTRICITYCostsSetpoint";
    public static final String ELECTRICITY_CONSUMPTION_PROGRESS_CURRENT  = "ELECTRICITYConsumptionProgressCurrent";
    public static final String ELECTRICITY_CONSUMPTION_PROGRESS_PREVIOUS = "ELECTRICITYConsumptionProgressPrevious";

    /**
     * CAR repeats the ELECTRICITY suffixes one for one with only the prefix changed. Keeping these
     * groups parallel means a suffix added to one of them is added here too, with the same
     * camel-case spelling.
     */
    public static final String CAR_MOMENTARY_COSTS                       = "CARMomentaryCosts";
    public static final String CAR_MOMENTARY_CONSUMPTION                 = "CARMomentaryConsumption";
    public static final String CAR_TOTAL_COSTS                           = "CARTotalCosts";
    public static final String CAR_TOTAL_CONSUMPTION                     = "CARTotalConsumption";
    public static final String CAR_TARIFF_INDEX                          = "CARTariffIndex";
    public static final String CAR_TARIFF_TIMEOUT                        = "CARTariffTimeout";
    public static final String CAR_TARIFF_TENDENCY                       = "CARTariffTendency";
    public static final String CAR_PRE_TOTAL_COSTS                       = "CARPreTotalCosts";
    public static final String CAR_PRE_RELATIVE_COSTS                    = "CARPreRelativeCosts";
    public static final String CAR_PRE_TOTAL_CONSUMPTION                 = "CARPreTotalConsumption";
    public static final String CAR_PRE_RELATIVE_CONSUMPTION              = "CARPreRelativeConsumption";
    public static final String CAR_CONSUMPTION_SETPOINT                  = "CARConsumptionSetpoint";
    public static final String CAR_COSTS_SETPOINT                        = "CARCostsSetpoint";
    public static final String CAR_CONSUMPTION_PROGRESS_CURRENT          = "CARConsumptionProgressCurrent";
    public static final String CAR_CONSUMPTION_PROGRESS_PREVIOUS         = "CARConsumptionProgressPrevious";

    /**
     * REFLUX is the third full group. Each value equals the prefix joined to the matching
     * ELECTRICITY suffix, for example "REFLUX" followed by "TariffIndex" gives
     * "REFLUXTariffIndex".
     */
    public static final String REFLUX_MOMENTARY_COSTS                    = "REFLUXMomentaryCosts";
    public static final String REFLUX_MOMENTARY_CONSUMPTION              = "REFLUXMomentaryConsumption";
    public static final String REFLUX_TOTAL_COSTS                        = "REFLUXTotalCosts";
    public static final String REFLUX_TOTAL_CONSUMPTION                  = "REFLUXTotalConsumption";
    public static final String REFLUX_TARIFF_INDEX                       = "REFLUXTariffIndex";
    public static final String REFLUX_TARIFF_TIMEOUT                     = "REFLUXTariffTimeout";
    public static final String REFLUX_TARIFF_TENDENCY                    = "REFLUXTariffTendency";
    public static final String REFLUX_PRE_TOTAL_COSTS                    = "REFLUXPreTotalCosts";
    public static final String REFLUX_PRE_RELATIVE_COSTS                 = "REFLUXPreRelativeCosts";
    public static final String REFLUX_PRE_TOTAL_CONSUMPTION              = "REFLUXPreTotalConsumption";
    public static final String REFLUX_PRE_RELATIVE_CONSUMPTION           = "REFLUXPreRelativeConsumption";
    public static final String REFLUX_CONSUMPTION_SETPOINT               = "REFLUXConsumptionSetpoint";
    public static final String REFLUX_COSTS_SETPOINT                     = "REFLUXCostsSetpoint";
    public static final String REFLUX_CONSUMPTION_PROGRESS_CURRENT       = "REFLUXConsumptionProgressCurrent";
    public static final String REFLUX_CONSUMPTION_PROGRESS_PREVIOUS      = "REFLUXConsumptionProgressPrevious";

    /**
     * GAS starts the reduced groups of eight: total costs and consumption, the four PRE keys and
     * the two progress keys. It has no momentary, tariff or setpoint keys, unlike the first three
     * prefixes.
     */
    public static final String GAS_TOTAL_COSTS                           = "GASTotalCosts";
    public static final String GAS_TOTAL_CONSUMPTION                     = "GASTotalConsumption";
    public static final String GAS_PRE_TOTAL_COSTS                       = "GASPreTotalCosts";
    public static final String GAS_PRE_RELATIVE_COSTS                    = "GASPreRelativeCosts";
    public static final String GAS_PRE_TOTAL_CONSUMPTION                 = "GASPreTotalConsumption";
    public static final String GAS_PRE_RELATIVE_CONSUMPTION              = "GASPreRelativeConsumption";
    public static final String GAS_CONSUMPTION_PROGRESS_CURRENT          = "GASConsumptionProgressCurrent";
    public static final String GAS_CONSUMPTION_PROGRESS_PREVIOUS         = "GASConsumptionProgressPrevious";

    /**
     * WATER has exactly the eight GAS suffixes under its own prefix, in the same order.
     */
    public static final String WATER_TOTAL_COSTS                         = "WATERTotalCosts";
    public static final String WATER_TOTAL_CONSUMPTION                   = "WATERTotalConsumption";
    public static final String WATER_PRE_TOTAL_COSTS                     = "WATERPreTotalCosts";
    public static final String WATER_PRE_RELATIVE_COSTS                  = "WATERPreRelativeCosts";
    public static final String WATER_PRE_TOTAL_CONSUMPTION               = "WATERPreTotalConsumption";
    public static final String WATER_PRE_RELATIVE_CONSUMPTION            = "WATERPreRelativeConsumption";
    public static final String WATER_CONSUMPTION_PROGRESS_CURRENT        = "WATERConsumptionProgressCurrent";
    public static final String WATER_CONSUMPTION_PROGRESS_PREVIOUS       = "WATERConsumptionProgressPrevious";

    /**
     * OIL follows the same eight-key layout, so no momentary, tariff or setpoint key exists for
     * this prefix.
     */
    public static final String OIL_TOTAL_COSTS                           = "OILTotalCosts";
    public static final String OIL_TOTAL_CONSUMPTION                     = "OILTotalConsumption";
    public static final String OIL_PRE_TOTAL_COSTS                       = "OILPreTotalCosts";
    public static final String OIL_PRE_RELATIVE_COSTS                    = "OILPreRelativeCosts";
    public static final String OIL_PRE_TOTAL_CONSUMPTION                 = "OILPreTotalConsumption";
    public static final String OIL_PRE_RELATIVE_CONSUMPTION              = "OILPreRelativeConsumption";
    public static final String OIL_CONSUMPTION_PROGRESS_CURRENT          = "OILConsumptionProgressCurrent";
    public static final String OIL_CONSUMPTION_PROGRESS_PREVIOUS         = "OILConsumptionProgressPrevious";

    /**
     * DHEATING is the last reduced group, with the same eight suffixes as GAS, WATER and OIL.
     */
    public static final String DHEATING_TOTAL_COSTS                      = "DHEATINGTotalCosts";
    public static final String DHEATING_TOTAL_CONSUMPTION                = "DHEATINGTotalConsumption";
    public static final String DHEATING_PRE_TOTAL_COSTS                  = "DHEATINGPreTotalCosts";
    public static final String DHEATING_PRE_RELATIVE_COSTS               = "DHEATINGPreRelativeCosts";
    public static final String DHEATING_PRE_TOTAL_CONSUMPTION            = "DHEATINGPreTotalConsumption";
    public static final String DHEATING_PRE_RELATIVE_CONSUMPTION         = "DHEATINGPreRelativeConsumption";
    public static final String DHEATING_CONSUMPTION_PROGRESS_CURRENT     = "DHEATINGConsumptionProgressCurrent";
    public static final String DHEATING_CONSUMPTION_PROGRESS_PREVIOUS    = "DHEATINGConsumptionProgressPrevious";

}
