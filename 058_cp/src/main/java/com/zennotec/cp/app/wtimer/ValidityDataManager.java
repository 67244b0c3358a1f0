/*
 * Reads and writes numbered validity intervals as day arrays, and sets an alarm time's relations
 * to them.
 */
package com.zennotec.cp.app.wtimer;

public interface ValidityDataManager {
    
    int getValidityIntervals();

    int[] getValidityDays(int intervalNumber);

    void setValidityDays(int intervalNumber, int[] newValidityDays);

    void setTimerValidity(WAlarmTime alarmTime, byte[] validityRelations);

}
