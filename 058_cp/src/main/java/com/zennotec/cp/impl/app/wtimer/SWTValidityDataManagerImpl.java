/*
 * Keeps the simple timer's single validity interval as an ascending array of day-of-year numbers
 * from 1 to 366, the leap-year range CalendarUtils uses, and toggles the vacation run around
 * today. vacationStateChanged checks the current day: if it is listed, getCurrentVacation finds
 * the run of consecutive days containing it, wrapping from 366 to 1, and removeDays drops that
 * run; otherwise addDays fills every day from today to the next listed day. The searches rely on
 * the sorted order that setValidityDays and addDays restore.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.wtimer.CalendarUtils;
import com.zennotec.cp.app.wtimer.SWTValidityDataManager;
import com.zennotec.cp.app.wtimer.WAlarmTime;

import java.util.Arrays;

public class SWTValidityDataManagerImpl implements SWTValidityDataManager {

    /**
     * Days of the single interval; every mutator replaces the reference with a new or sorted array
     * rather than resizing in place.
     */
    private int[] validityDays;

    /**
     * Stores the caller's array without copying or sorting, so it must already be ascending for
     * the vacation searches.
     */
    public SWTValidityDataManagerImpl(int[] validityDays) {
        this.validityDays = validityDays;
    }


    /**
     * Always one interval, so 0 is the only index the getters and setters accept.
     */
    public int getValidityIntervals() {
        return 1;

    }

    /**
     * Returns the stored array itself, not a copy, so changing it changes this manager; any index
     * other than 0 throws IllegalArgumentException.
     */
    public int[] getValidityDays(int intervalNumber) {
        if (intervalNumber != 0) {
            throw new IllegalArgumentException();
        }

        if (Logger.isDebugOn()) {
            Logger.debug("get validity days: " + array2String(validityDays));
        }
        return validityDays;

    }

    /**
     * Sorts the passed array in place before keeping it, so the caller's array is reordered too;
     * e.g. {12, 3, 7} is stored as {3, 7, 12}.
     */
    public void setValidityDays(int intervalNumber, int[] newValidityDays) {
        if (intervalNumber != 0) {
            throw new IllegalArgumentException();
        }
        Arrays.sort(newValidityDays);
        if (Logger.isDebugOn()) {
            Logger.debug("set validity days: " + array2String(newValidityDays));
        }

        this.validityDays = newValidityDays;

    }

    public void setTimerValidity(WAlarmTime alarmTime, byte[] validityRelations) {
        //cannot set alarm time timer validity
        throw new UnsupportedOperationException();

    }

    /**
     * Example with days {10, 11, 12}: on day 11 the run 10 to 12 is removed, leaving {}; on day 5
     * the next listed day is 10, so 5 to 10 are added. If every listed day is before today, the
     * next day wraps to the first, e.g. day 300 with {10, 11} adds 300 to 366 and 1 to 10. With an
     * empty set only today is added.
     */
    public void vacationStateChanged() {
        if (Logger.isDebugOn()) {
            Logger.debug("vacation state changed");
        }

        int currentDayOfYear = CalendarUtils.getCurrentDayOfYear();
        if (isTodayVacation(currentDayOfYear)) {
            int[] currentVacation = getCurrentVacation();
            removeDays(currentVacation[0], currentVacation[1]);
        } else {
            int nextVacationDay = getNextVacationDay(currentDayOfYear);
            addDays(currentDayOfYear, nextVacationDay);
        }

    }

    /**
     * Returns {first, last} of the run anchored at the earliest listed day not before today,
     * extended both ways and across the year end, so first exceeds last when the run wraps; an
     * empty set gives {-1, -1}.
     */
    public int[] getCurrentVacation() {
        int today = CalendarUtils.getCurrentDayOfYear();

        int firstDayOfCurrentVacation = -1, lastDayOfCurrentVacation = -1;

        // Days before today are skipped; the body always ends in break, so only one anchor is
        // examined.
        top:
            for (int i = 0; i < validityDays.length; i++) {
                if (validityDays[i] < today) {
                    continue top;
                }
                //the validity days are already sorted so we take the first
                //validity day not before today and go down till we meet a day
                //that differs for more than 1 day, wrapping around the year end
                firstDayOfCurrentVacation = lastDayOfCurrentVacation = validityDays[i];

                // With the anchor at index 0 the run can go back only across the year end: if it
                // is day 1, k walks down from the last element while values are 366, 365 and so
                // on, e.g. {1, 2, 365, 366} anchored at 1 gives first 365.
                if (i == 0) {
                    int startIndex = validityDays.length - 1;
                    int k = startIndex;
                    for (int l = 0; validityDays[i] == 1 && k > i && validityDays[k] == (CalendarUtils.LAST_DAY_IN_YEAR - l); l++, k--) {
                        firstDayOfCurrentVacation = validityDays[k];
                    }
                } else {
                    // Walks down while each earlier element is exactly one less; reaching index 0
                    // with day 1 continues from the array end, e.g. {1, 2, 3, 365, 366} on day 2
                    // gives first 365.
                    for (int k = i - 1; k >= 0; k--) {
                        if (validityDays[k] == firstDayOfCurrentVacation - 1) {
                            firstDayOfCurrentVacation = validityDays[k];
                            if (k == 0) {
                                if (firstDayOfCurrentVacation == 1) {
                                    int startIndex = validityDays.length - 1;
                                    int l = startIndex;
                                    for (int m = 0; l >= i && validityDays[l] == (366 - m); m++, l--) {
                                        firstDayOfCurrentVacation = validityDays[l];
                                    }
                                }
                            }

                        } else {
                            break;
                        }

                    }
                }

                // When the anchor is the last element and equals 366, the run continues from the
                // front while each element equals its index plus one, e.g. {1, 2, 366} on day 366
                // ends at 2.
                if (i == validityDays.length - 1) {
                    for (int k = 0; k < i; k++) {
                        if (validityDays[i] == CalendarUtils.LAST_DAY_IN_YEAR && validityDays[k] == k + 1) {
                            lastDayOfCurrentVacation = validityDays[k];
                        } else {
                            break;
                        }

                    }
                } else {
                    // Walks up while each next element is exactly one more; reaching the last
                    // element at 366 continues from the front, e.g. {1, 2, 365, 366} on day 365
                    // gives {365, 2}.
                    for (int k = i + 1; k < validityDays.length; k++) {
                        if (validityDays[k] == lastDayOfCurrentVacation + 1) {
                            lastDayOfCurrentVacation = validityDays[k];
                            if (k == (validityDays.length - 1)) {
                                if (lastDayOfCurrentVacation == 366) {
                                    for (int m = 0; m < i && validityDays[m] == (1+m); m++) 
                                        lastDayOfCurrentVacation = validityDays[m];
                                }
                            }
                        } else {
                            break;
                        }

                    }
                }

                break;

            }

        // Fallback when every listed day is before today: the run starting at the first element,
        // followed upward only and without wrap, e.g. {3, 4, 8} on day 100 gives {3, 4}.
        if ((firstDayOfCurrentVacation == -1) && validityDays.length > 0) {
            firstDayOfCurrentVacation = lastDayOfCurrentVacation = validityDays[0];

            for (int k = 1; k < validityDays.length; k++) {
                if (validityDays[k] == lastDayOfCurrentVacation + 1) {
                    lastDayOfCurrentVacation = validityDays[k];
                } else {
                    break;
                }
            }
        }

        if (Logger.isDebugOn()) {
            Logger.debug("get current vacation, result: " + firstDayOfCurrentVacation + "-" + lastDayOfCurrentVacation);
        }
        return new int[] { firstDayOfCurrentVacation, lastDayOfCurrentVacation };

    }

    /**
     * Earliest listed day at or after the given day; if none, the first listed day, and with an
     * empty set the given day itself.
     */
    private int getNextVacationDay(int currentDayOfYear) {
        if (validityDays.length == 0) {
            return currentDayOfYear;
        }

        for (int i = 0; i < validityDays.length; i++) {
            if (validityDays[i] >= currentDayOfYear) {
                return validityDays[i];
            }
        }
        return validityDays[0];
    }

    /**
     * Linear search, so it does not depend on the sorted order.
     */
    private boolean isTodayVacation(int currentDayOfYear) {
        for (int i = 0; i < validityDays.length; i++) {
            if (validityDays[i] == currentDayOfYear) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole set with just the given day, discarding all previous days.
     */
    public void initForToday(int currentDayOfYear) {
        if (Logger.isDebugOn()) {
            Logger.debug("init for today: " + currentDayOfYear);
        }
        this.validityDays = new int[] { currentDayOfYear };

    }

    /**
     * Copies the days outside the range into a scratch array of the old length, then trims it to
     * the k kept; the range wraps when startDay exceeds endDay, so removeDays(365, 3) drops 365,
     * 366 and 1 to 3. Order is kept, so a sorted set stays sorted.
     */
    public void removeDays(int startDay, int endDay) {
        if (Logger.isDebugOn()) {
            Logger.debug("remove days from: " + startDay + ", to: " + endDay);
            Logger.debug("current days: " + array2String(validityDays));
        }
        int[] newValidityDays = new int[validityDays.length];
        Days days = new Days(startDay, endDay);
        int k = 0;
        for (int i = 0; i < validityDays.length; i++) {
            if (!days.contains(validityDays[i])) {
                newValidityDays[k++] = validityDays[i];
            }
        }
        int[] filteredValidityDays = new int[k];
        System.arraycopy(newValidityDays, 0, filteredValidityDays, 0, k);
        validityDays = filteredValidityDays;
        if (Logger.isDebugOn()) {
            Logger.debug("updated days: " + array2String(validityDays));
        }

    }

    /**
     * Appends every day of the range, wrapping after 366 to 1, then sorts and drops duplicates
     * because the range may overlap listed days; e.g. {2, 5} with addDays(365, 2) yields {1, 2, 5,
     * 365, 366}.
     */
    public void addDays(int startDay, int endDay) {
        if (Logger.isDebugOn()) {
            Logger.debug("add days from: " + startDay + ", to: " + endDay);
            Logger.debug("current days: " + array2String(validityDays));
        }
        Days days = new Days(startDay, endDay);
        int[] newValidityDays = new int[validityDays.length + days.size()];

        System.arraycopy(validityDays, 0, newValidityDays, 0, validityDays.length);
        for (int i = validityDays.length; i < newValidityDays.length; i++) {
            newValidityDays[i] = days.next();
        }

        Arrays.sort(newValidityDays);
        validityDays = filterRepeatingValues(newValidityDays);
        if (Logger.isDebugOn()) {
            Logger.debug("updated days: " + array2String(validityDays));
        }

    }

    /**
     * Compacts a sorted array in place, keeping each value that differs from its predecessor, then
     * copies the first k into a right-sized array; k starts at 1 because the first element is
     * always kept, and the only caller passes at least one element.
     */
    private static int[] filterRepeatingValues(int[] filteredValidityDays) {
        int k = 1;
        for (int i = 1; i < filteredValidityDays.length; i++) {
            if (filteredValidityDays[i] != filteredValidityDays[i - 1]) {
                filteredValidityDays[k++] = filteredValidityDays[i];
            }
        }
        int[] filteredArray = new int[k];
        System.arraycopy(filteredValidityDays, 0, filteredArray, 0, k);
        return filteredArray;
    }

    /**
     * Formats as "[a, b, c]" for the debug log; an empty array gives "[]".
     */
    private static String array2String(int[] array) {
        StringBuffer buf = new StringBuffer("[");
        for (int j = 0; j < array.length; j++) {
            buf.append(array[j]);
            if (j != array.length -1) {
                buf.append(", ");
            }
        }
        buf.append("]");
        return buf.toString();
    }

    // iterates over a range of days of year, wrapping from the last day to day 1
    private static class Days {
        /**
         * start and end are inclusive, and start greater than end means the range crosses the year
         * end; current is the cursor next returns.
         */
        private int start, end, current;

        public Days(int start, int end) {
            this.start = start;
            this.end = end;
            current = start;
        }

        public int next() {
            int result = current;
            current = calculateNext();
            return result;
        }

        private int calculateNext() {
            // Steps by one modulo 367, turning 367 into 0 and then 1, so the day after 366 is 1.
            int newCurrent = (current + 1) % (CalendarUtils.LAST_DAY_IN_YEAR + 1);
            newCurrent = newCurrent == 0 ? 1 : newCurrent;
            return newCurrent;
        }

        /**
         * For a wrapped range such as 360 to 5, a day belongs if it is at least 360 or at most 5.
         */
        public boolean contains(int day) {
            if (start <= end) {
                return start <= day && day <= end;
            } else {
                return start <= day || day <= end;
            }
        }

        /**
         * Counts inclusive days; a wrapped range 360 to 5 has (366 - 360 + 1) + 5 = 12, the number
         * of next calls addDays makes.
         */
        public int size() {
            if (start <= end) {
                return end - start + 1;
            } else {
                return (CalendarUtils.LAST_DAY_IN_YEAR - start + 1) + end;
            }
        }

    };

}
