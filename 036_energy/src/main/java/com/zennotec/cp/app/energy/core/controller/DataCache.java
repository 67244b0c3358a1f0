/*
 * Caches per-meter reference values taken at the start of a day, week, month or year, fetching
 * each one through DataFetcher on first request and keeping it in a two-level Hashtable. A meter
 * key of the form "meter:obis" maps to a table keyed by year, whose MeterCacheEntry holds day,
 * week and month tables plus a single year slot. Each getter checks the cache first. On a miss it
 * computes the period bounds with DateFactory, calls fetchRangeValue with the matching OBIST value
 * from ConfigManager, substitutes an invalid placeholder when nothing comes back, and stores the
 * result. Construction starts a background thread that trims oversized tables every minute, and
 * dispose stops it.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.comm.DataBlock;
import com.zennotec.cp.app.energy.core.comm.DataElement;
import com.zennotec.cp.app.energy.core.comm.DataFrame;
import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.util.DateFactory;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;


public class DataCache {

    private final DataFetcher    dataFetcher;
    private final ConfigManager  configManager;
    /**
     * The outer key is the full meterID string given to the getters, and the value is a Hashtable
     * from Integer year to MeterCacheEntry. The nested trimming thread reads this field directly.
     */
    protected Hashtable        meterCache = new Hashtable();
    private CacheSizeControlling hashMaintaining;

    /**
     * The trimming thread starts as a side effect of construction, so each instance needs a
     * matching dispose call to end it.
     */
    public DataCache(DataFetcher dataFetcher, ConfigManager configManager) {
        this.dataFetcher   = dataFetcher;
        this.configManager = configManager;
        this.hashMaintaining = new CacheSizeControlling(this);
        this.hashMaintaining.start();
    }

    /**
     * For example, after a first call with "M1:1.8.0", year y and day 5, the element sits at
     * meterCache["M1:1.8.0"][y].dayValues[5], and a second call returns that same object without
     * fetching. Unlike the week, month and year getters, this one is synchronized, so its lookup,
     * fetch and store run under the instance lock as one step.
     */
    public synchronized DataElement getBeginOfDayValue(String meterID, int year, int day) {
        DataElement returnee = null;
        if (this.meterCache.containsKey(meterID)) {
            if ((((Hashtable)this.meterCache.get(meterID))).containsKey(new Integer(year))) {
                MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
                if (entry.dayValues.containsKey(new Integer(day))) {
                    returnee = (DataElement)entry.dayValues.get(new Integer(day));
                    return returnee;
                }
            }
        }

        // Only the first two tokens are used: the first goes to the fetcher as the meter ID and
        // the second as the OBIS code. An ID without a colon yields a single token, so splitstr[1]
        // throws ArrayIndexOutOfBoundsException.
        String[] splitstr = this.split(meterID,":");
        // The day's low and high bound hex strings are converted to the date strings the fetcher
        // takes, and the days OBIST value from ConfigManager is passed along with them.
        returnee = this.fetchRangeValue(splitstr[0],
                                        splitstr[1],
                                        DateFactory.getHexStringToDate(DateFactory.getLowBoundHexStringToDate_DAY(year, day)),
                                        DateFactory.getHexStringToDate(DateFactory.getHighBoundHexStringToDate_DAY(year, day)),
                                        this.configManager.getOBISTDays());
        // A failed or empty fetch is replaced by an invalid sint64 element with value "0" that
        // carries the requested OBIS code. Because this placeholder is stored below like a real
        // result, the period is not fetched again until its table is cleared.
        if (returnee == null){
            MyLogger.getInstance().warning("DataCache", "Data element was null. Creating empty invalid data element.");
            returnee = new DataElement(splitstr[1], "-", "-", "sint64", "0");
            returnee.setInvalid();
        }

        returnee.isInvalid();
        // The year table and entry are created lazily, so the first request for a given meter and
        // year builds both levels before storing.
        if (!this.meterCache.containsKey(meterID)) {
            this.meterCache.put(meterID, new Hashtable());
        }
        if (!((Hashtable)this.meterCache.get(meterID)).containsKey(new Integer(year))) {
            ((Hashtable)this.meterCache.get(meterID)).put(new Integer(year), new MeterCacheEntry());
        }
        MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
        entry.dayValues.put(new Integer(day), returnee);

        return returnee;
    }

    /**
     * Follows the same hit, fetch, placeholder and store sequence as the day getter, keyed by week
     * number in weekValues and using the week bounds and the weeks OBIST value. This method is not
     * synchronized itself, so only the fetch holds the lock.
     */
    public DataElement getBeginOfWeekValue(String meterID, int year, int week) {
        DataElement returnee = null;
        if (this.meterCache.containsKey(meterID)) {
            if ((((Hashtable)this.meterCache.get(meterID))).containsKey(new Integer(year))) {
                MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
                if (entry.weekValues.containsKey(new Integer(week))) {
                    returnee = (DataElement)entry.weekValues.get(new Integer(week));
                    return returnee;
                }
            }
        }

        String[] splitstr = this.split(meterID,":");
        returnee = this.fetchRangeValue(splitstr[0],
                                        splitstr[1],
                                        DateFactory.getHexStringToDate(DateFactory.getLowBoundHexStringToDate_WEEK(year, week)),
                                        DateFactory.getHexStringToDate(DateFactory.getHighBoundHexStringToDate_WEEK(year, week)),
                                        this.configManager.getOBISTWeeks());
        if (returnee == null){
            MyLogger.getInstance().warning("DataCache", "Data element was null. Creating empty invalid data element.");
            returnee = new DataElement(splitstr[1], "-", "-", "sint64", "0");
            returnee.setInvalid();
        }

        returnee.isInvalid();
        if (!this.meterCache.containsKey(meterID)) {
            this.meterCache.put(meterID, new Hashtable());
        }
        if (!((Hashtable)this.meterCache.get(meterID)).containsKey(new Integer(year))) {
            ((Hashtable)this.meterCache.get(meterID)).put(new Integer(year), new MeterCacheEntry());
        }
        MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
        entry.weekValues.put(new Integer(week), returnee);

        return returnee;
    }

    /**
     * The month variant stores its result in monthValues and uses the month bounds. The extra
     * brace block only scopes the local variables.
     */
    public DataElement getBeginOfMonthValue(String meterID, int year, int month) {
        {
            DataElement returnee = null;
            if (this.meterCache.containsKey(meterID)) {
                if ((((Hashtable)this.meterCache.get(meterID))).containsKey(new Integer(year))) {
                    MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
                    if (entry.monthValues.containsKey(new Integer(month))) {
                        returnee = (DataElement)entry.monthValues.get(new Integer(month));
                        return returnee;
                    }
                }
            }

            String[] splitstr = this.split(meterID,":");
            returnee = this.fetchRangeValue(splitstr[0],
                                            splitstr[1],
                                            DateFactory.getHexStringToDate(DateFactory.getLowBoundHexStringToDate_MONTH(year, month)),
                                            DateFactory.getHexStringToDate(DateFactory.getHighBoundHexStringToDate_MONTH(year, month)),
                                            this.configManager.getOBISTMontsh());
            if (returnee == null){
                MyLogger.getInstance().warning("DataCache", "Data element was null. Creating empty invalid data element.");
                returnee = new DataElement(splitstr[1], "-", "-", "sint64", "0");
                returnee.setInvalid();
            }

            returnee.isInvalid();
            if (!this.meterCache.containsKey(meterID)) {
                this.meterCache.put(meterID, new Hashtable());
            }
            if (!((Hashtable)this.meterCache.get(meterID)).containsKey(new Integer(year))) {
                ((Hashtable)this.meterCache.get(meterID)).put(new Integer(year), new MeterCacheEntry());
            }
            MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
            entry.monthValues.put(new Integer(month), returnee);

            return returnee;
        }
    }

    /**
     * The year variant has a single slot per year entry, so a hit is detected by yearValue being
     * non-null rather than by a key lookup.
     */
    public DataElement getBeginOfYearValue(String meterID, int year) {
        {
            DataElement returnee = null;
            if (this.meterCache.containsKey(meterID)) {
                if ((((Hashtable)this.meterCache.get(meterID))).containsKey(new Integer(year))) {
                    MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
                    if (entry.yearValue != null) {
                        returnee = entry.yearValue;
                        return returnee;
                    }
                }
            }

            String[] splitstr = this.split(meterID,":");
            returnee = this.fetchRangeValue(splitstr[0],
                                            splitstr[1],
                                            DateFactory.getHexStringToDate(DateFactory.getLowBoundHexStringToDate_YEAR(year)),
                                            DateFactory.getHexStringToDate(DateFactory.getHighBoundHexStringToDate_YEAR(year)),
                                            this.configManager.getOBISTYears());

            if (returnee == null){
                MyLogger.getInstance().warning("DataCache", "Data element was null. Creating empty invalid data element.");
                returnee = new DataElement(splitstr[1], "-", "-", "sint64", "0");
                returnee.setInvalid();
            }

            returnee.isInvalid();
            if (!this.meterCache.containsKey(meterID)) {
                this.meterCache.put(meterID, new Hashtable());
            }
            if (!((Hashtable)this.meterCache.get(meterID)).containsKey(new Integer(year))) {
                ((Hashtable)this.meterCache.get(meterID)).put(new Integer(year), new MeterCacheEntry());
            }
            MeterCacheEntry entry = (MeterCacheEntry)((Hashtable)this.meterCache.get(meterID)).get(new Integer(year));
            entry.yearValue = returnee;

            return returnee;
        }
    }

    // Takes the first element matching the OBIS code in each block; a later block's match replaces an earlier one.
    protected synchronized DataElement fetchRangeValue(String meterID, String obis, String from, String to, String obist) {
        DataElement returnee = null;
        // Arguments reach the fetcher in the order meter, OBIST, from, to, OBIS, which differs
        // from this method's own parameter order.
        DataFrame dataFrameNewest = this.dataFetcher.fetchRangeData(meterID, obist, from, to, obis);
        if (dataFrameNewest != null) {
            Vector dataBlocks = dataFrameNewest.getDataBlocks();
            Iterator dataBlocksIterator = dataBlocks.iterator();
            while (dataBlocksIterator.hasNext()) {
                DataBlock dataBlock = (DataBlock)dataBlocksIterator.next();
                Vector dataElements = dataBlock.getDataElements();
                Iterator dataElementsIterator = dataElements.iterator();
                while (dataElementsIterator.hasNext()) {
                    DataElement element = (DataElement)dataElementsIterator.next();
                    // Matching ignores case. The method returns null when the frame is null or no
                    // element in any block matches.
                    if (element.getObis().equalsIgnoreCase(obis)) {
                        returnee = element;
                        break;
                    }
                }
            }
        }
        return returnee;
    }

    /**
     * StringTokenizer treats each character of regex as a separate delimiter, not as a regular
     * expression, and drops empty tokens. So "M1::X" gives two tokens and an empty string gives a
     * zero-length array.
     */
    private String[] split(String fullString, String regex){
        StringTokenizer tokenizer = null;
        String[] buffer = null;
        int index = 0;
        tokenizer = new StringTokenizer(fullString, regex);
        buffer = new String[tokenizer.countTokens()];
        while(tokenizer.hasMoreTokens()){
            buffer[index] = tokenizer.nextToken();
            index ++;
        }
        return buffer;
    }

    /**
     * Empties each per-meter year table but keeps the meter keys. Later lookups therefore find the
     * meter, miss the year and fetch again.
     */
    public void clear(){
        MyLogger.getInstance().warning("DataCache", "Clearing cache!");
        Enumeration keys = this.meterCache.keys();
        while (keys.hasMoreElements()) {
            Hashtable ht = (Hashtable)this.meterCache.get(keys.nextElement());
            ht.clear();
        }
    }

    /**
     * A non-static inner class whose day, week and month tables are keyed by Integer period
     * numbers and hold DataElement values.
     */
    private class MeterCacheEntry {
        public Hashtable dayValues = new Hashtable();
        public Hashtable weekValues = new Hashtable();
        public Hashtable monthValues = new Hashtable();
        public DataElement yearValue = null;
    }

    /**
     * Setting running to false before interrupting matters here. The interrupt ends the thread's
     * sleep early, and the loop then sees the cleared flag and exits instead of sleeping another
     * minute.
     */
    public void dispose() {
        this.meterCache.clear();
        this.hashMaintaining.running = false;
        this.hashMaintaining.interrupt();
    }

    private static class CacheSizeControlling extends Thread {

        /**
         * Declared volatile so that the false written by dispose on another thread is seen by the
         * loop.
         */
        private volatile boolean running;
        final DataCache dataCache;

        public CacheSizeControlling(DataCache cache) {
            super();
            this.dataCache = cache;
            this.running = true;
            this.setName("[EnergyCore] - CacheSizeControlling");
        }

        public void run() {
            this.running = true;
            while (this.running) {
                // Hashtable's keys enumeration is not fail-fast, so the scan keeps going while the
                // getters add meters concurrently.
                Enumeration keys = this.dataCache.meterCache.keys();
                while (keys.hasMoreElements()) {
                    Hashtable ht = (Hashtable)this.dataCache.meterCache.get(keys.nextElement());
                    // The limit counts years per meter, not stored days, weeks or months. A meter
                    // with 21 cached years loses all of them at once, while a single year holding
                    // hundreds of day entries is left alone.
                    if (ht.size() > 20) {
                        ht.clear();
                        MyLogger.getInstance().warning("DataCache", "Cleared full caching table.");
                    }
                }
                try {
                    // Sleeps one minute between scans. An interrupt is swallowed, and the while
                    // condition then decides whether to continue.
                    Thread.sleep(60000);
                }
                catch (InterruptedException ex) {
                }
            }
        MyLogger.getInstance().fine("DataCache", "Cache controlling stopped");
        }
    }
}
