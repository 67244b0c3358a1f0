package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Process-wide singleton holding one tariff history per energy form; every method that touches
 * rateHistory is synchronized on this instance.
 */
public class TariffManager {

    private final MyLogger logger = MyLogger.getInstance();
    private int currentTariffIndexElectricity = 1;
    private int currentTariffIndexCar = 1;
    private int currentTariffIndexReflux = 1;
    private String currentTimeLeftElectricity = "--";
    private String currentTimeLeftCar = "--";
    private String currentTimeLeftReflux = "--";
    private int currentForecastElectricity = 0;
    private int currentForecastCar = 0;
    private int currentForecastReflux = 0;
    private static TariffManager instance = null;
    private Vector[] rateHistory = null;

    public static synchronized TariffManager getInstance() {
        if (instance == null) {
            instance = new TariffManager();
        }
        return instance;
    }

    private TariffManager() {
        // Slots start as null; any method that dereferences a slot throws until readHistory or
        // addInitialEntry has filled it.
        this.rateHistory = new Vector[8];  //-> 0...7 energy forms
    }

    @Override
    public String toString() {
        String result = "";

        for (int i = 0; i < this.rateHistory.length; i++) {
            result += "[" + this.rateHistory[i].toString() + "]";
            System.out.println(this.rateHistory[i].toString());
        }

        return result;
    }

    private synchronized void clearHistory() {
        this.rateHistory = new Vector[8];  //-> 0...7 energy forms
    }

    /**
     * Layout is start sequence, slot count, then per slot an element count followed by each entry;
     * readHistory must consume exactly this order.
     */
    public synchronized void saveHistory(DataOutputStream out) throws IOException {
        out.write(Settings.HISTORY_FILE_START_SEQUENCE);

        //1. Number of entries (integer)
        out.writeInt(this.rateHistory.length);

        //2. All entries
        for (int i = 0; i < this.rateHistory.length; i++) {
            //2.1 Number of historyset in current vector (integer)
            int vectorSize = this.rateHistory[i].size();
            // Every slot must be non-null here, otherwise size() throws and the stream is left
            // partly written.
            out.writeInt(vectorSize);

            for (int j = 0; j < vectorSize; j++) {
                //get entry in vector
                TariffHistoryEntry newEntry = (TariffHistoryEntry) this.rateHistory[i].get(j);

                //Write entry to outputstream
                newEntry.writeObject(out);
            }
        }
    }

    public synchronized boolean readHistory(DataInputStream in) throws IOException {
        this.clearHistory();

        //1. Read start sequence
        byte[] startSequence = new byte[Settings.HISTORY_FILE_START_SEQUENCE.length];
        // A single read may return fewer bytes than requested, in which case the comparison below
        // fails and the file is rejected.
        in.read(startSequence);

        if (!Arrays.equals(startSequence, Settings.HISTORY_FILE_START_SEQUENCE)) {
            //Method is not fit for this file
            if (ErrorHandler.getInstance() != null) {
                ErrorHandler.getInstance().reportWarning("Tariff history file version not correct.");
            }
            // The history was already cleared above, so a rejected file leaves all eight slots
            // null rather than keeping the old data.
            return false;
        }

        //2.1 Read length of rateHistory object
        int rateHistoryLenght = in.readInt();
        // The array length comes from the file, not from the fixed eight used elsewhere; a shorter
        // file leaves higher energy forms out of range.
        this.rateHistory = new Vector[rateHistoryLenght];

        //2.2 For each entry in Vector rateHistory
        for (int i = 0; i < rateHistoryLenght; i++) {

            //2.3 Create new, empty vector
            Vector v = new Vector();

            //2.4 Read number of entrys in this vector
            int numberOfElements = in.readInt();

            //2.5 Loop: For each element in vector
            for (int j = 0; j < numberOfElements; j++) {
                //allocate new data object and add to Vector
                v.add(TariffHistoryEntry.readTariffHistory(in));
            }

            //2.6 Store Vector finally in rateHistory
            this.rateHistory[i] = v;
        }

        return true;
    }

    // Energy types: 1 = electricity, 2 = car, 3 = reflux
    public synchronized int getCurrentTariffIndexToEnergyType(final int energyType) {
        if (energyType == 1) {
            return this.currentTariffIndexElectricity;
        } else if (energyType == 2) {
            return this.currentTariffIndexCar;
        } else if (energyType == 3) {
            return this.currentTariffIndexReflux;
        }

        // Unknown energy types fall back to tariff index 1, the same as the initial value of each
        // field.
        return 1;
    }

    public synchronized String getCurrentTimeLeftToEnergyType(final int energyType) {
        if (energyType == 1) {
            return this.currentTimeLeftElectricity;
        } else if (energyType == 2) {
            return this.currentTimeLeftCar;
        } else if (energyType == 3) {
            return this.currentTimeLeftReflux;
        }

        return "--";
    }

    public synchronized int getCurrentForecastToEnergyType(final int energyType) {
        if (energyType == 1) {
            return this.currentForecastElectricity;
        } else if (energyType == 2) {
            return this.currentForecastCar;
        } else if (energyType == 3) {
            return this.currentForecastReflux;
        }

        return 0;
    }

    /**
     * Uses the first element of getTariffs for the current instant, which is the latest entry
     * dated at or before now; without one the costs are 0.
     */
    public synchronized double getCostsToRateIndexAndEnergyForm(final int rateIndex, final int energyForm) {

        List l = getTariffs(new Date(Calendar.getInstance().getTimeInMillis()), new Date(Calendar.getInstance().getTimeInMillis()), energyForm);
        if (l.isEmpty()) {
            return 0;
        }
        TariffHistoryEntry entry = (TariffHistoryEntry) l.get(0);
        return entry.getSingleRate(rateIndex);
    }

    public synchronized void dumpAllEntries(final int energyForm) {
        // Energy forms are 1-based; form n is stored in slot n-1.
        Iterator it = this.rateHistory[energyForm - 1].iterator();

        logger.fine("TariffManager", "");
        logger.fine("TariffManager", "Dumping tariff information...");
        while (it.hasNext()) {
            Object o = it.next();
            TariffHistoryEntry entry = (TariffHistoryEntry) o;

            logger.fine("TariffManager", "Entry: " + entry.getTimeStamp() + " -> " + entry.toString());
        }
    }

    /**
     * Returns the latest entry at or before 'from' first, if any, then every entry strictly between 'from'
     * and 'to' in comparator order; entries at or after 'to' are dropped.
     */
    public synchronized List getTariffs(Date from, Date to, final int energyForm) {
        logger.finest("TariffManager", "Looking for tariff list entries from: " + from + " to " + to + "  for energy type " + energyForm + "...");

        List resultsInTimeframe = new LinkedList();
        List resultsBeforeTimeframe = new LinkedList();
        List finalResultList = new LinkedList();

        Iterator it = this.rateHistory[energyForm - 1].iterator();
        while (it.hasNext()) {
            Object o = it.next();
            TariffHistoryEntry entry = (TariffHistoryEntry) o;
            logger.finest("TariffManager", "Checking entry: " + entry.getTimeStamp());

            //Check dates of this particular entry
            Date entryTimeStamp = entry.getTimeStamp();

            //Does 'from' lie before 'entry'?
            boolean fromBeforeEntry = from.before(entryTimeStamp);

            //Does 'to' lie after 'entry'?
            boolean toAfterEntry = to.after(entryTimeStamp);

            //Does 'from' lie equal or after 'entry'?
            boolean fromAfterOrEqualToEntry = from.after(entryTimeStamp);
            // Date.after is strict, so equality is added here to let an entry starting exactly at
            // 'from' count as the one in force.
            if (from.compareTo(entryTimeStamp) == 0) {
                fromAfterOrEqualToEntry = true;
            }

            // An entry equal to 'to' satisfies neither branch and is skipped.
            if (fromBeforeEntry && toAfterEntry) {
                //from < x < to
                logger.finest("TariffManager", "Entry: " + entry.getTimeStamp() + " lies between FROM and TO");
                resultsInTimeframe.add(entry);
            } else {
                //if entry lies before from, store it
                if (fromAfterOrEqualToEntry) {
                    logger.finest("TariffManager", "Entry: " + entry.getTimeStamp() + " lies before FROM");
                    resultsBeforeTimeframe.add(entry);
                }
            }
        }

        //Sort results before joining them to the final result set
        Collections.sort(resultsInTimeframe, new TariffHistoryEntryComparator());
        // Sorting must finish before taking the last element, so that the most recent entry before
        // 'from' is the one picked.
        Collections.sort(resultsBeforeTimeframe, new TariffHistoryEntryComparator());

        //Add entry that lies before 'from'
        if (!resultsBeforeTimeframe.isEmpty()) {
            finalResultList.add(resultsBeforeTimeframe.get(resultsBeforeTimeframe.size() - 1));
        }

        //un-nesting list, also add the other entries to the final result set
        for (int i = 0; i < resultsInTimeframe.size(); i++) {
            finalResultList.add(resultsInTimeframe.get(i));
        }

        return finalResultList;
    }

    /**
     * Forms 1, 2 and 3 require nine rates; any other form requires exactly one.
     */
    public synchronized boolean addEntry(TariffHistoryEntry entry, final int energyForm) {
        if (energyForm == 1) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else if (energyForm == 3) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else if (energyForm == 2) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else {
            //We expected Non-presence!
            if (entry.getRatesCount() != 1) {
                return false;
            }
        }

        logger.finest("TariffManager", "Storing new tariff set for energy type " + energyForm);

        //Compare with the current system date
        Date date = null;

        // Building the date from day, month and year and reparsing gives today at midnight, so
        // time of day is ignored in the comparisons below; for example 2024/3/5 parses as March
        // 5th 00:00.
        Calendar cal = Calendar.getInstance();
        String day = String.valueOf(cal.get(Calendar.DATE));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        String compareDate = year + "/" + month + "/" + day;
        try {
            date = formatter.parse(compareDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If parsing failed, date stays null and compareTo throws.
        if (entry.getTimeStamp().compareTo(date) < 0) {
            logger.warning("TariffManager", "Entry date " + entry.getTimeStamp() + " is older than " + date + ". Will not store entry!");
            return false;
        } else {
            // Always true at this point; the else branch only runs when the timestamp is not
            // before today.
            if (entry.getTimeStamp().compareTo(date) >= 0) {
                //Date is now or in the future. Delete all entries in the future before adding this entry

                //Delete all entries that lie younger than or later than now
                Iterator it = rateHistory[energyForm - 1].iterator();
                // Matches are collected first and removed afterwards because removing from the
                // Vector while iterating it would break the iterator.
                ArrayList removeList = new ArrayList();

                while (it.hasNext()) {
                    Object o = it.next();
                    TariffHistoryEntry existingEntry = (TariffHistoryEntry) o;
                    //Pick entries dated today or later
                    if (existingEntry.getTimeStamp().compareTo(date) >= 0) {
                        //This entry is in the future, so set pointer for removal from list
                        removeList.add(o);
                    }
                }

                //Now remove all found elements from the ratesHistory
                Iterator iterator = removeList.iterator();
                while (iterator.hasNext()) {
                    Object index = iterator.next();
                    rateHistory[energyForm - 1].remove(index);

                    logger.finest("TariffManager", "Removed: " + index);
                }


                //Add new entry
                logger.finest("TariffManager", "Adding: " + entry + " (Due date: " + entry.getTimeStamp() + ")");
                // Appended without sorting; readers sort the entries themselves, so insertion
                // order does not matter.
                rateHistory[energyForm - 1].add(entry);

                return true;
            }
        }

        return true;
    }

    /**
     * Same rate-count rules as addEntry, but without a date check; it replaces the entire history
     * of this form with the single entry.
     */
    public synchronized boolean addInitialEntry(TariffHistoryEntry entry, final int energyForm) {
        if (energyForm == 1) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else if (energyForm == 3) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else if (energyForm == 2) {
            if (entry.getRatesCount() != 9) {
                return false;
            }
        } else {
            //We expected Non-presence!
            if (entry.getRatesCount() != 1) {
                return false;
            }
        }

        logger.finest("TariffManager", "Storing new initial tariff set for energy type " + energyForm);

        //Completely reset rates history for this particular energy type
        rateHistory[energyForm - 1] = new Vector();

        logger.finest("TariffManager", "Adding: " + entry + " (Due date: " + entry.getTimeStamp() + ")");
        rateHistory[energyForm - 1].add(entry);

        return true;
    }
    
    public void init() {        
    }
}
