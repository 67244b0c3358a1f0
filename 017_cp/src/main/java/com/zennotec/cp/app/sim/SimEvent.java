package com.zennotec.cp.app.sim;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents a simulator event.
 * <p>
 * An SimEvent consists of the folowing parts:
 * <ul>
 *   <li>Datapoint id
 *   <li>Value
 *   <li>When it happens
 * </ul>
 */
public class SimEvent implements Comparable {

    /**
     * Contains names of the days of week in English starting with
     * the Sunday for Common Simulator.
     */
    public static final String[] DAYS_OF_WEEK = new String[] {
        "", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /**
     * The day of week field for getDateField.
     */
    public static final int DAY_OF_WEEK_FIELD = 0;

    /**
     * The hour of day field for getDateField.
     */
    public static final int HOUR_OF_DAY_FIELD = 1;

    /**
     * The minute field for getDateField.
     */
    public static final int MINUTE_FIELD = 2;

    /**
     * The second field for getDateField.
     */
    public static final int SECOND_FIELD = 3;

    /**
     * The millisecond field for getDateField.
     */
    public static final int MILLISECOND_FIELD = 4;

    /** Milliseconds in a second. */
    public static final int SECOND = 1000;

    /** Milliseconds in a minute. */
    public static final int MINUTE = 60 * SECOND;

    /** Milliseconds in an hour. */
    public static final int HOUR = 60 * MINUTE;

    /** Milliseconds in a day. */
    public static final int DAY = 24 * HOUR;

    /** Milliseconds in a week. */
    public static final int WEEK = 7 * DAY;

    /** The dpid of the datapoint. */
    private int dpId;

    /** The encoded value of the event. */
    private byte[] value = null;

    /** The time of the event. */
    private long timestamp;

    /** The weekly time of the event in milliseconds. */
    private long weeklyTime;

    /** The relative weekly time of the event in milliseconds after the midnight. */
    private long relativeWeeklyTime;

    /** The day of week. */
    private int dayOfWeek;

    /** The hour of day. */
    private int hours;

    /** The minute of hour. */
    private int minutes;

    /** The second of minute. */
    private int seconds;

    /** The millisecond of second. */
    private int mills;

    /**
     * Cached description, rebuilt on every change of day so that toString stays consistent with
     * the fields.
     */
    private String _toString = null;

    /**
     * Creates an event for a datapoint at a given timestamp.<br>
     * 
     * @param dpId
     *            the datapoint id.
     * @param value
     *            the value.
     * @param timestamp
     *            the timestamp.
     */
    public SimEvent(int dpId, byte[] value, long timestamp) {
        this.dpId = dpId;
        this.value = value;
        this.timestamp = timestamp;
        // The date fields depend on the timestamp and must be derived before the description is
        // built, because it prints them.
        setDateFileds();
        createToString();
    }

    /**
     * Method for getting the dpId.
     * 
     * @return the id.
     */
    public int getDpId() {
        return dpId;
    }

    /**
     * Gets the encoded value of the event.
     * <p>
     * <b>DO NOT MODIFY</b> the returned byte array;
     * 
     * @return the value.
     */
    public byte[] getValue() {
        // The internal array is returned directly and the constructor keeps the caller's array, so
        // changes made through either reference alter this event.
        return value;
    }

    /**
     * Method for getting the timestamp.
     * 
     * @return the timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the weekly time.
     * 
     * @return the weekly time as computed by calculateWeeklyTime.
     */
    public long getWeeklyTime() {
        return weeklyTime;
    }

    /**
     * Gets the relative weekly time.
     * 
     * @return the time after the day's midnight.
     */
    public long getRelativeWeeklyTime() {
        return relativeWeeklyTime;
    }

    /**
     * Gets the date field from the event.
     * <p>
     * This method takes one of the fields as argument and returns the coresponding property
     * as it is specified in the creation timestamp.
     * 
     * @param dateField the date field as described in the field constants.
     * @return corresponding event property or -1 if error occur.
     */
    public int getDateField(int dateField) {
        switch (dateField) {
            case DAY_OF_WEEK_FIELD:
                return dayOfWeek;
            case HOUR_OF_DAY_FIELD:
                return hours;
            case MINUTE_FIELD:
                return minutes;
            case SECOND_FIELD:
                return seconds;
            case MILLISECOND_FIELD:
                // mills is kept here, although weekly times ignore it.
                return mills;
        }

        return -1;
    }

    /**
     * Changes the day of week.
     * 
     * @param newDayOfWeek
     *            the new day of week.
     */
    public void changeDayOfWeek(int newDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        // The date moves within the current week of the default Calendar, not the week of the old
        // timestamp. relativeWeeklyTime is unchanged because the time of day stays the same.
        cal.set(Calendar.DAY_OF_WEEK, newDayOfWeek);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, mills);

        timestamp = cal.getTime().getTime();
        dayOfWeek = newDayOfWeek;
        weeklyTime = calculateWeeklyTime(dayOfWeek, hours, minutes, seconds, mills);
        createToString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return _toString;
    }

    /**
     * Compares the specified object with this object for order by weekly time.
     * 
     * @param o
     *            the specified object.
     * @return -1 if the weekly time of the event is less than the specified object's weekly time,
     *         1 if it is greater, equal weekly times are ordered by timestamp and then dpId,
     *         and 0 if the object is null, not a SimEvent or equal to this event.
     */
    public int compareTo(Object o) {
        // A null argument and a non-SimEvent argument compare as 0. Equal weekly times are
        // ordered by timestamp and then dpId, so the ordering is consistent with equals.
        if (o == null) {
            return 0;
        }

        if (o instanceof SimEvent) {
            SimEvent e = (SimEvent) o;
            long weeklyTimeO = e.getWeeklyTime();
            if (weeklyTime < weeklyTimeO) {
                return -1;
            } else if (weeklyTime > weeklyTimeO) {
                return 1;
            } else if (timestamp != e.getTimestamp()) {
                return (timestamp < e.getTimestamp()) ? -1 : 1;
            } else if (dpId != e.getDpId()) {
                return (dpId < e.getDpId()) ? -1 : 1;
            }
            return 0;
        }

        return 0;
    }

    /**
     * Checks for equality of the specified object with this object.
     * <p>
     * Specified object is equal with this object if it is instance of SimEvent and holds
     * the same dpId and the same timestamp.
     * 
     * @param obj
     *            the specified object.
     * @return true if the specified object is equal with this object or false otherwithe.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SimEvent)) {
            return false;
        }

        SimEvent o = (SimEvent) obj;
        return (this.dpId == o.getDpId() && this.timestamp == o.getTimestamp());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return 31 * dpId + (int) (timestamp ^ (timestamp >>> 32));
    }

    /**
     * Creates a verbose description of the event.
     */
    private void createToString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(dayOfWeek).append(" at ").append(hours).append(":");
        sb.append(minutes).append(":").append(seconds).append(".").append(mills).append("]");

        sb.append(" DP").append(dpId).append(" {");
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                // Each byte is masked to 0..255 and padded to two upper-case hex digits, e.g. 10
                // becomes 0x0A.
                String bs = Integer.toHexString(value[i] & 0xFF);
                bs = bs.toUpperCase();
                if (bs.length() == 1) {
                    bs = "0" + bs;
                }
                sb.append("0x").append(bs);
                if (i < (value.length - 1)) {
                    sb.append(", ");
                }
            }
        }
        sb.append("}");
        _toString = sb.toString();
    }
    
    /**
     * Sets  the other date fileds.
     */
    private void setDateFileds() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, matching the DAYS_OF_WEEK index where slot 0 is
        // empty.
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        hours = cal.get(Calendar.HOUR_OF_DAY);
        minutes = cal.get(Calendar.MINUTE);
        seconds = cal.get(Calendar.SECOND);
        mills = cal.get(Calendar.MILLISECOND);

        weeklyTime = calculateWeeklyTime(dayOfWeek, hours, minutes, seconds, mills);
        // A day of 0 leaves only the time of day, e.g. 01:30:00 gives 5400000 ms.
        relativeWeeklyTime = calculateWeeklyTime(0, hours, minutes, seconds, mills);
    }

    /**
     * Calculates the weekly time from the day of week and the time of day.
     * Milliseconds are not included.
     * 
     * @param dayOfWeek
     *            day of week starting with the Sunday (Sunday being 1).
     * @param hours
     *            hours of day.
     * @param minutes
     *            minutes of hour.
     * @param seconds
     *            seconds of minute.
     * @param mills
     *            milliseconds of second (not used).
     * @return weekly time in milliseconds.
     */
    public static long calculateWeeklyTime(int dayOfWeek, int hours, int minutes, int seconds, int mills) {
        // The arithmetic is done in int and widened only afterwards. The maximum is 7*DAY plus
        // just under one DAY, about 691 million, which stays below the int limit. For example,
        // Monday (2) at 10:00:05 gives 2*86400000 + 36000000 + 5000 = 208805000.
        return (long) (dayOfWeek * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
    }

    /**
     * Calculates the weekly time of a timestamp.
     * 
     * @param timestamp
     *            the timestamp to translate
     * @return weekly time in milliseconds.
     */
    public static long calculateWeeklyTime(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int mills = cal.get(Calendar.MILLISECOND);

        return calculateWeeklyTime(dayOfWeek, hours, minutes, seconds, mills);
    }

    /**
     * Calculates the relative weekly time, i.e. the time after the current dayOfWeek's midnight.
     * 
     * @param timestamp
     *            the timestamp to translate
     * @return relative weekly time in milliseconds after the current dayOfWeek's midnight.
     */
    public static long calculateRelativeWeeklyTime(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int mills = cal.get(Calendar.MILLISECOND);

        return calculateWeeklyTime(0, hours, minutes, seconds, mills);
    }

}
