/*
 * Computes, for one energy type and one observation period, a ValueFrame of momentary, period and
 * previous-period consumption with costs, setpoints and display timeframes. getValueFrame drives
 * everything: it gets the meter ID and OBIS codes from ConfigManager, the latest readings from
 * DataFetcher, and the period-start counters from DataCache under the key "meterID:obis". It
 * prices each tariff's consumption with TariffManager. Readings become ScaledValues whose invalid
 * flag spreads through difference and sum, so a missing reading makes every consumption total
 * built on it invalid. All calendar arithmetic starts from getNow and works on clones via shift,
 * so the shared "now" is never moved.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.comm.DataBlock;
import com.zennotec.cp.app.energy.core.comm.DataElement;
import com.zennotec.cp.app.energy.core.comm.DataFrame;
import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.config.UNITS;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;


/**
 * Builds the value frames for the UI and the datapoints. For an energy type (1 electricity, 2 car,
 * 3 reflux, 4 gas, 5 cold water, 6 warm water, 7 heating oil, 8 district heating) and an
 * observation period (1 day, 2 month, 3 year, 4 overall) it reads the meter's latest values from
 * the M.U.C., the counter at the start of the period from the data cache, and prices the
 * consumption with the tariff in force. "Now" is the M.U.C. time once it is known.
 */
public class DataProcessor {

    /** The meter type names of ConfigManager, by energy type - 1. */
    private static final String[] METER_TYPES = {"Electricity", "Car", "Reflux", "Gas", "WaterCold", "WaterWarm", "HeatingOil", "DistrictHeating"};

    /**
     * Set once by the constructor and cleared by dispose; after dispose only getNow tolerates the
     * nulls, so the processor must not be used again.
     */
    private ConfigManager configManager;
    private DataFetcher   dataFetcher;
    private DataCache     dataCache;
    private MUCTimer      mucTimer;
    private final MyLogger logger = MyLogger.getInstance();

    public DataProcessor(ConfigManager configManager, DataFetcher dataFetcher, DataCache dataCache, MUCTimer mucTimer) {
        this.configManager = configManager;
        this.dataFetcher   = dataFetcher;
        this.dataCache     = dataCache;
        this.mucTimer      = mucTimer;
    }

    /**
     * An energy type is active when a meter of its type is configured and its counter has an OBIS
     * code.
     */
    public boolean probeEnergyType(int energyType) {
        // Range check first, since METER_TYPES is indexed with energyType - 1; getValueFrame has
        // no such check and needs callers to pass 1..NUMBER_OF_ENERGY_TYPES.
        if (energyType < 1 || energyType > Settings.NUMBER_OF_ENERGY_TYPES) {
            return false;
        }
        String meterID = configManager.getMeterID(METER_TYPES[energyType - 1]);
        // Tariff 1's counter OBIS decides, the same counter without which getValueFrame's
        // consumption totals become invalid.
        return meterID != null && !meterID.equals("") && !getCounterOBIS(energyType, 1).equals("");
    }

    /**
     * Reads the values of one energy type for one observation period. A background fetch only
     * feeds the datapoints, so it leaves the statistics graph out.
     */
    public ValueFrame getValueFrame(int period, int energyType, boolean background) {
        String meterID = configManager.getMeterID(METER_TYPES[energyType - 1]);
        Calendar now = Calendar.getInstance();
        // Taken once, so every period boundary, setpoint fraction and timeframe in this frame
        // refers to the same instant.
        now.setTime(getNow());

        // Latest values of the meter
        DataFrame last = dataFetcher.fetchLastData(meterID);
        // rate is the current tariff's price; it prices the momentary consumption and goes into
        // the frame, while each counter below is priced with its own tariff's price.
        int tariffIndex = TariffManager.getInstance().getCurrentTariffIndexToEnergyType(energyType);
        float rate = (float) TariffManager.getInstance().getCostsToRateIndexAndEnergyForm(tariffIndex, energyType);

        ScaledValue momentaryConsumption = null;
        float momentaryCosts = 0;
        // Only types 1 to 3 have a momentary value; for the others momentaryConsumption stays null
        // and momentaryCosts 0.
        if (energyType <= 3) {
            momentaryConsumption = toScaledValue(findElement(last, getMomentaryOBIS(energyType)), energyType);
            // Example: 2 kW at a rate of 0.30 gives 2 * 0.30 * 100 = 60.
            momentaryCosts = (float) (momentaryConsumption.getValue() * rate * 100); // ct/h
        }

        // Counter of each tariff: consumption since the start of the period and its costs
        ScaledValue totalConsumption = new ScaledValue(0d, -1);
        ScaledValue preTotalConsumption = new ScaledValue(0d, -1);
        ScaledValue preRelativeConsumption = new ScaledValue(0d, -1);
        float totalCosts = 0;
        float preTotalCosts = 0;
        float preRelativeCosts = 0;
        // Stays empty unless graph values are fetched; add then makes the first fetched array the
        // accumulator.
        double[] graphValues = new double[0];
        // Types 1 to 3 sum over all electricity tariffs; the other types have a single counter, so
        // the loop runs once with tariff 1.
        int rates = energyType <= 3 ? Settings.NUMBER_OF_ELECTRICITY_RATES : 1;
        for (int tariff = 1; tariff <= rates; tariff++) {
            String obis = getCounterOBIS(energyType, tariff);
            ScaledValue counter = toScaledValue(findElement(last, obis), energyType);
            // Tariffs the meter has no counter for are left out; without the first one the
            // totals are invalid
            if (counter.isInvalid() && tariff > 1) {
                continue;
            }
            float tariffRate = (float) TariffManager.getInstance().getCostsToRateIndexAndEnergyForm(tariff, energyType);
            // DataCache key of this counter; every begin-of-period lookup for it uses this key.
            String key = meterID + ":" + obis;

            // begin is the counter at the start of the current period; for period 4 it is zero, so
            // the consumption is the full counter reading.
            ScaledValue begin = getBeginValue(key, period, now, 0, energyType);
            ScaledValue consumption = difference(counter, begin);
            totalConsumption = sum(totalConsumption, consumption);
            // An invalid tariff consumption adds no costs, but it still makes totalConsumption
            // invalid through sum.
            if (!consumption.isInvalid()) { totalCosts += consumption.getValue() * tariffRate; }

            // The overall period has no previous period, so its previous-period values are marked
            // invalid; continue also skips the graph, which getGraphValues would leave empty for
            // period 4 anyway.
            if (period == 4) {
                preTotalConsumption.setInvalid();
                preRelativeConsumption.setInvalid();
                continue;
            }
            // preTotal is the whole previous period: the counter at the start of the current
            // period minus the one at the start of the previous period.
            ScaledValue preBegin = getBeginValue(key, period, now, -1, energyType);
            ScaledValue preTotal = difference(begin, preBegin);
            preTotalConsumption = sum(preTotalConsumption, preTotal);
            if (!preTotal.isInvalid()) { preTotalCosts += preTotal.getValue() * tariffRate; }

            // Day periods get no relative comparison, because the finest counter read here is the
            // one at the start of a day.
            if (period == 1) {
                preRelativeConsumption.setInvalid();
            } else {
                // preRelative is the previous period up to today's date. For example, on 15 March
                // with period 2 it is the counter at the start of 15 February minus the one at the
                // start of February, which covers 1 to 14 February.
                Calendar relative = shift(now, period, -1);
                ScaledValue preRelative = difference(toScaledValue(dataCache.getBeginOfDayValue(key, relative.get(Calendar.YEAR), relative.get(Calendar.DAY_OF_YEAR)), energyType), preBegin);
                preRelativeConsumption = sum(preRelativeConsumption, preRelative);
                if (!preRelative.isInvalid()) { preRelativeCosts += preRelative.getValue() * tariffRate; }
            }

            // Background frames only feed datapoints, so the per-tariff graph arrays are summed
            // only for foreground calls.
            if (!background && Settings.FETCH_GRAPH_VALUES) {
                graphValues = add(graphValues, getGraphValues(key, period, now, energyType));
            }
        }

        // Setpoints: the year's setpoint, shared out over the period and the part of it passed
        double setpoint = 0;
        double relativeSetpoint = 0;
        if (energyType <= 3) {
            setpoint = energyType == 1 ? configManager.getSetpointElectricityYear() : energyType == 2 ? configManager.getSetpointCarYear() : configManager.getSetpointRefluxYear();
            // Period 1 shares the year's setpoint over the days of this year (365 or 366), and
            // relativeSetpoint counts full hours. For example, 3650 in a 365-day year gives 10 per
            // day, and 7.5 at 18:xx.
            if (period == 1) {
                setpoint = setpoint / now.getActualMaximum(Calendar.DAY_OF_YEAR);
                relativeSetpoint = setpoint * now.get(Calendar.HOUR_OF_DAY) / 24;
            } else if (period == 2) {
                setpoint = setpoint / 12;
                relativeSetpoint = setpoint * now.get(Calendar.DAY_OF_MONTH) / now.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else {
                relativeSetpoint = setpoint * now.get(Calendar.DAY_OF_YEAR) / now.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
        }

        // The four timeframes are, in order, the previous period, the day one period ago, the
        // current period and today. For period 4 shift leaves the date unchanged, so the period
        // texts are "--" and both day texts show today.
        return new ValueFrame(energyType, period,
                              momentaryCosts, momentaryConsumption,
                              totalCosts, totalConsumption,
                              tariffIndex, rate,
                              TariffManager.getInstance().getCurrentTimeLeftToEnergyType(energyType),
                              TariffManager.getInstance().getCurrentForecastToEnergyType(energyType),
                              preTotalCosts, preRelativeCosts,
                              preTotalConsumption, preRelativeConsumption,
                              setpoint, relativeSetpoint,
                              graphValues,
                              getTimeframe(shift(now, period, -1), period), getTimeframe(shift(now, period, -1), 1),
                              getTimeframe(now, period), getTimeframe(now, 1));
    }

    public void dispose() {
        configManager = null;
        dataFetcher = null;
        dataCache = null;
        mucTimer = null;
    }

    /**
     * The M.U.C. time (UTC), or the panel's clock while the M.U.C. has not told it.
     */
    private Date getNow() {
        // Null-safe, so getNow still works after dispose has cleared mucTimer.
        String mucTime = mucTimer != null ? mucTimer.getMucTime() : null;
        if (mucTime != null) {
            try {
                // A new formatter is built on each call and parses in Settings.TIMEZONE; text that
                // does not parse is logged, and the panel's clock is used instead.
                SimpleDateFormat f = new SimpleDateFormat(Settings.DATE_FORMAT);
                f.setTimeZone(TimeZone.getTimeZone(Settings.TIMEZONE));
                return f.parse(mucTime);
            } catch (Exception e) {
                logger.warning("DataProcessor", "Invalid MUC time: " + mucTime);
            }
        }
        return new Date();
    }

    /**
     * The tariff is used only by types 1 to 3. Any type other than 1 to 7 falls to district
     * heating.
     */
    private String getCounterOBIS(int energyType, int tariff) {
        switch (energyType) {
            case 1: return configManager.getOBISElectricityCounter(tariff);
            case 2: return configManager.getOBISCarCounter(tariff);
            case 3: return configManager.getOBISRefluxCounter(tariff);
            case 4: return configManager.getOBISGasCounter();
            case 5: return configManager.getOBISWaterColdCounter();
            case 6: return configManager.getOBISWaterWarmCounter();
            case 7: return configManager.getOBISHeatingOilCounter();
            default: return configManager.getOBISDistrictHeatingCounter();
        }
    }

    /**
     * Called only for types 1 to 3, so the default case serves reflux.
     */
    private String getMomentaryOBIS(int energyType) {
        switch (energyType) {
            case 1: return configManager.getOBISElectricityMomentary();
            case 2: return configManager.getOBISCarMomentary();
            default: return configManager.getOBISRefluxMomentary();
        }
    }

    /**
     * The counter at the start of the period 'offset' periods away from now (0 the current, -1 the
     * previous one); zero for the overall period.
     */
    private ScaledValue getBeginValue(String key, int period, Calendar now, int offset, int energyType) {
        // Shifting before the switch lets one path serve both the current (offset 0) and the
        // previous (offset -1) period start.
        Calendar cal = shift(now, period, offset);
        switch (period) {
            case 1:  return toScaledValue(dataCache.getBeginOfDayValue(key, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR)), energyType);
            // Calendar.MONTH counts from 0, while the cache takes months 1 to 12.
            case 2:  return toScaledValue(dataCache.getBeginOfMonthValue(key, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1), energyType);
            case 3:  return toScaledValue(dataCache.getBeginOfYearValue(key, cal.get(Calendar.YEAR)), energyType);
            default: return new ScaledValue(0d, -1);
        }
    }

    /**
     * Consumption of each day of the month (period 2) or each month of the year (period 3), first
     * those of the current period up to now, then those of the previous one.
     */
    private double[] getGraphValues(String key, int period, Calendar now, int energyType) {
        if (period != 2 && period != 3) {
            return new double[0];
        }
        Calendar previous = shift(now, period, -1);
        // Both halves get the length of the longer month, so index i - 1 means the same day in
        // each. For example, March (31) after February (28) gives count 31 and 62 slots, and
        // February's last three slots stay 0.
        int count = period == 2 ? Math.max(now.getActualMaximum(Calendar.DAY_OF_MONTH), previous.getActualMaximum(Calendar.DAY_OF_MONTH)) : 12;
        double[] values = new double[count * 2];
        for (int p = 0; p < 2; p++) {
            Calendar cal = (Calendar) (p == 0 ? now : previous).clone();
            // The current period stops at today or the current month; the previous period runs to
            // its end.
            int last = p == 0 ? (period == 2 ? now.get(Calendar.DAY_OF_MONTH) : now.get(Calendar.MONTH) + 1) : (period == 2 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) : 12);
            for (int i = 1; i <= last; i++) {
                ScaledValue from;
                ScaledValue to;
                if (period == 2) {
                    // Setting the day on the clone keeps its month and year; next may roll into
                    // the next month or year, which the lookup follows through YEAR and
                    // DAY_OF_YEAR.
                    cal.set(Calendar.DAY_OF_MONTH, i);
                    Calendar next = (Calendar) cal.clone();
                    next.add(Calendar.DAY_OF_MONTH, 1);
                    from = toScaledValue(dataCache.getBeginOfDayValue(key, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR)), energyType);
                    to = toScaledValue(dataCache.getBeginOfDayValue(key, next.get(Calendar.YEAR), next.get(Calendar.DAY_OF_YEAR)), energyType);
                } else {
                    from = toScaledValue(dataCache.getBeginOfMonthValue(key, cal.get(Calendar.YEAR), i), energyType);
                    // December ends at the start of the next year, since there is no month 13.
                    to = i == 12 ? toScaledValue(dataCache.getBeginOfYearValue(key, cal.get(Calendar.YEAR) + 1), energyType)
                                 : toScaledValue(dataCache.getBeginOfMonthValue(key, cal.get(Calendar.YEAR), i + 1), energyType);
                }
                ScaledValue consumption = difference(to, from);
                // The current period fills slots 0..count-1 and the previous one count..2*count-1;
                // an invalid consumption counts as 0.
                values[p * count + i - 1] = consumption.isInvalid() ? 0 : consumption.getValue();
            }
        }
        return values;
    }

    private static Calendar shift(Calendar now, int period, int offset) {
        // Works on a clone, so the caller's calendar never changes; for period 4 it returns an
        // unshifted copy.
        Calendar cal = (Calendar) now.clone();
        if (period == 1) {
            cal.add(Calendar.DAY_OF_YEAR, offset);
        } else if (period == 2) {
            cal.add(Calendar.MONTH, offset);
        } else if (period == 3) {
            cal.add(Calendar.YEAR, offset);
        }
        return cal;
    }

    private static String getTimeframe(Calendar cal, int period) {
        String pattern;
        switch (period) {
            case 1:  pattern = "dd.MM.yyyy"; break;
            case 2:  pattern = "MM/yyyy"; break;
            case 3:  pattern = "yyyy"; break;
            default: return "--";
        }
        // Formats in the JVM's default time zone, not in Settings.TIMEZONE.
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /**
     * The element of the given OBIS code in the newest block of the frame, or null.
     */
    private static DataElement findElement(DataFrame frame, String obis) {
        DataElement found = null;
        if (frame == null || obis == null || obis.equals("")) {
            return null;
        }
        // Every block is searched and each match replaces the one before, so the match found last
        // wins; OBIS codes compare case-insensitively.
        Iterator blocks = frame.getDataBlocks().iterator();
        while (blocks.hasNext()) {
            Iterator elements = ((DataBlock) blocks.next()).getDataElements().iterator();
            while (elements.hasNext()) {
                DataElement element = (DataElement) elements.next();
                if (element.getObis().equalsIgnoreCase(obis)) {
                    found = element;
                }
            }
        }
        return found;
    }

    /**
     * The scaled value of an element in kW, kWh (gas: m3 times its K-value) or the meter's own
     * unit; invalid when the element is missing or invalid.
     */
    private ScaledValue toScaledValue(DataElement element, int energyType) {
        // Settings.ALL_VALUES_INVALID makes every reading invalid.
        if (element == null || element.isInvalid() || Settings.ALL_VALUES_INVALID) {
            return ScaledValue.getInvalidValue();
        }
        ScaledValue value;
        try {
            // The element's text must be a whole number; anything else is logged and gives an
            // invalid value.
            value = new ScaledValue(Long.parseLong(element.getValue()), element.getScaler(), element.getUnit());
        } catch (NumberFormatException e) {
            logger.warning("DataProcessor", "Invalid value of " + element.getObis() + ": " + element.getValue());
            return ScaledValue.getInvalidValue();
        }
        // W and Wh are divided by 1000 into kW and kWh.
        if (value.getUnit() == UNITS.UNIT_W) {
            return new ScaledValue(value.getValue() / 1000, UNITS.UNIT_kW);
        }
        if (value.getUnit() == UNITS.UNIT_Wh) {
            return new ScaledValue(value.getValue() / 1000, UNITS.UNIT_kWh);
        }
        // Gas in m3 becomes kWh only with a positive K-value: 10 m3 at a K-value of 10 gives 100
        // kWh. Otherwise it stays in m3.
        if (energyType == 4 && value.getUnit() == UNITS.UNIT_m3 && configManager.getGasKValue() > 0) {
            return new ScaledValue(value.getValue() * configManager.getGasKValue(), UNITS.UNIT_kWh);
        }
        return value;
    }

    private static ScaledValue difference(ScaledValue a, ScaledValue b) {
        // The value is computed even from invalid inputs; only the flag marks it. The result takes
        // a's unit.
        ScaledValue returnee = new ScaledValue(a.getValue() - b.getValue(), a.getUnit());
        if (a.isInvalid() || b.isInvalid()) {
            returnee.setInvalid();
        }
        return returnee;
    }

    private static ScaledValue sum(ScaledValue a, ScaledValue b) {
        // The unit comes from b, so a zero start with unit -1 takes the unit of the first summand.
        ScaledValue returnee = new ScaledValue(a.getValue() + b.getValue(), b.getUnit());
        if (a.isInvalid() || b.isInvalid()) {
            returnee.setInvalid();
        }
        return returnee;
    }

    private static double[] add(double[] a, double[] b) {
        // An empty accumulator returns b itself; later calls build new arrays, so b is never
        // written. Both arrays come from getGraphValues with the same period and now, so their
        // lengths are equal.
        if (a.length == 0) {
            return b;
        }
        double[] returnee = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            returnee[i] = a[i] + b[i];
        }
        return returnee;
    }
}
