/*
 * Turns calendar dates into text for date-range queries. getHexStringToDate parses a "yyyy-MM-dd
 * HH:mm:ss.S" string as UTC and returns its seconds since 1970 as "0x"-prefixed upper-case hex.
 * The bound methods place a Calendar, in the JVM default time zone, on a day, week, month or year,
 * shift it by a fixed number of days, render it through getDateString and log it at finest level.
 */
package com.zennotec.cp.app.energy.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateFactory
{

    /**
     * An unparseable string has its stack trace printed and leaves cal at the current time, so the
     * result is then the hex of now. Example: "1970-01-01 00:01:00.0" is 60,000 ms, divided by
     * 1000 is 60, returned as "0x3C".
     */
    public static synchronized String getHexStringToDate(String dateString)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        Calendar cal = Calendar.getInstance();
        try
        {
            cal.setTime(df.parse(dateString));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        long dateLong = cal.getTimeInMillis();
        dateLong /= 1000;
        String dateHexString = Long.toHexString(dateLong);
        dateHexString = dateHexString.toUpperCase();
        return new StringBuffer("0x").append(dateHexString).toString();
    }      
    
    /**
     * Puts the calendar on the given day at hour 1, then moves it back one day. Example: year
     * 2009, day 32 is 1 February, giving "2009-1-31 1:0:0.0"; day 1 rolls back into 31 December of
     * the previous year.
     */
    public static synchronized String getLowBoundHexStringToDate_DAY(int year, int day)
    {
        int midnight = 1; // TODO Is it correct that this should be 0?
        
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, day);
        
        cal.set(Calendar.HOUR_OF_DAY, midnight);
        String returnString = getDateString(cal);
        
        cal.add(Calendar.DAY_OF_YEAR, -1);
        returnString = getDateString(cal);
        
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("From: ").append(returnString).toString());
        return returnString;
    }

    /**
     * Same placement as the low bound without the step back, so year 2009, day 32 gives "2009-2-1
     * 1:0:0.0".
     */
    public static synchronized String getHighBoundHexStringToDate_DAY(int year, int day)
    {
        int midnight = 1; // TODO Is it correct that this should be 0?
        
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, day);
        
        cal.set(Calendar.HOUR_OF_DAY, midnight);
        String returnString = getDateString(cal);
        
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("To: ").append(returnString).toString());
        return returnString;
    }    
    
    /**
     * After clear(), setting only YEAR and WEEK_OF_YEAR resolves to the first day of that week at
     * 00:00, with week start and numbering taken from the default locale. The minus-one and
     * plus-one day steps cancel, so the result is that week start.
     */
    public static synchronized String getLowBoundHexStringToDate_WEEK(int year, int week)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        String returnString = getDateString(cal);
        cal.add(Calendar.DAY_OF_WEEK, -1);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        returnString = getDateString(cal);
        
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("From: ").append(returnString).toString());

        return returnString;
    }

    /**
     * Two days after the week start found as in the low bound, so with Monday-based weeks this is
     * that week's Wednesday at 00:00.
     */
    public static synchronized String getHighBoundHexStringToDate_WEEK(int year, int week)
    {        
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.add(Calendar.DAY_OF_WEEK, 1);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        String returnString = getDateString(cal);
        
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("To: ").append(returnString).toString());
        return returnString;
    }    
    
    /**
     * A cleared calendar sits at 1970-01-01 00:00, so adding year-1970 years and month-1 months
     * (month is 1-based) lands on the first of the month. Six days back, year 2009, month 3 gives
     * "2009-2-23 0:0:0.0".
     */
    public static synchronized String getLowBoundHexStringToDate_MONTH(int year, int month)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.add(Calendar.YEAR, year-1970); // cleared calendar starts from 1970
        cal.add(Calendar.MONTH, month-1); // base set to january
        cal.add(Calendar.DATE, -6);
        String returnString = getDateString(cal);
                
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("From: ").append(returnString).toString());
        return returnString;
    }

    /**
     * First of the month plus five days, so year 2009, month 3 gives "2009-3-6 0:0:0.0".
     */
    public static synchronized String getHighBoundHexStringToDate_MONTH(int year, int month)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.add(Calendar.YEAR, year-1970); // cleared calendar starts from 1970
        cal.add(Calendar.MONTH, month-1); // base set to january
        cal.add(Calendar.DATE, 5);
        String returnString = getDateString(cal);
                
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("To: ").append(returnString).toString());
        return returnString;
    }    
    
    /**
     * YEAR on a cleared calendar is 1 January 00:00; five days back, year 2010 gives "2009-12-27
     * 0:0:0.0".
     */
    public static synchronized String getLowBoundHexStringToDate_YEAR(int year)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year); 
        cal.add(Calendar.DAY_OF_YEAR, -5);
        String returnString = getDateString(cal);
        
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("From: ").append(returnString).toString());
        return returnString;
    }

    /**
     * Five days after 1 January, so year 2010 gives "2010-1-6 0:0:0.0".
     */
    public static synchronized String getHighBoundHexStringToDate_YEAR(int year)
    {        
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.add(Calendar.DAY_OF_YEAR, 5);
        String returnString = getDateString(cal);
        MyLogger.getInstance().finest("DateFactory", new StringBuffer("To: ").append(returnString).toString());
        return returnString;
    }    
    
    /**
     * Fields are unpadded, MONTH is moved from Calendar's 0-based value and milliseconds are
     * dropped for a fixed ".0". Example: 5 March 2009 01:00 becomes "2009-3-5 1:0:0.0".
     */
    private static String getDateString(Calendar cal)
    {
        return new StringBuffer(String.valueOf(cal.get(Calendar.YEAR))).append("-").append(cal.get(Calendar.MONTH) + 1).append("-").append(cal.get(Calendar.DATE)).append(" ").append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE)).append(":").append(cal.get(Calendar.SECOND)).append(".0").toString();
    }    
    

    public static synchronized String getHexStringToNewestEntry()
    {
        return "0xFFFFFFFF";
    }

    /**
     * Calendar numbers SUNDAY 1 through SATURDAY 7, so SUNDAY (1) becomes 7 and MONDAY (2) becomes
     * 1. A value that is no day constant matches no case and returns 0.
     */
    public static int getDayIndexOfWeekStartingOnMonday(int dayOfWeek)
    {
        // Monday is 1
        // ..
        // Sunday is 7

        int returnDay = 0;
        switch(dayOfWeek)
        {
            case Calendar.MONDAY :
                returnDay = 1;
                break;

            case Calendar.TUESDAY :
                returnDay = 2;
                break;

            case Calendar.WEDNESDAY :
                returnDay = 3;
                break;

            case Calendar.THURSDAY :
                returnDay = 4;
                break;

            case Calendar.FRIDAY :
                returnDay = 5;
                break;

            case Calendar.SATURDAY :
                returnDay = 6;
                break;

            case Calendar.SUNDAY :
                returnDay = 7;
                break;
        }
        return returnDay;
    }

}
