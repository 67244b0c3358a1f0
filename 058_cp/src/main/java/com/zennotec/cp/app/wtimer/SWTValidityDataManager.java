/*
 * Validity days with vacation operations: the current run, adding or removing day ranges, and
 * resetting to one day.
 */
package com.zennotec.cp.app.wtimer;

public interface SWTValidityDataManager extends ValidityDataManager {
    
    int[] getCurrentVacation();

    void removeDays(int startDay, int endDay);

    void addDays(int startDay, int endDay);

    void initForToday(int currentDayOfYear);
}
