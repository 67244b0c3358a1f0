package com.zennotec.cp.impl.sys.astro;

import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.utils.AstroCalculator;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class AstroHandlerImpl implements AstroHandler{
  
  private double latitude;
  private double longitude;
  private TimeZone timeZone;
  private boolean initted = false;

  /**
   * Returns Sun rise time in seconds for provided day.
   * @param dayOfYear Day of year for which Sun rise time to be calculated.
   * @return Sun rise time in seconds from mid-night.
   */
  public int getSunriseTime(int dayOfYear) {
    // Every public calculation refuses to run until setAstroConfiguration has stored a location
    // and time zone; otherwise latitude, longitude and timeZone would still be their defaults.
    if (!initted) {
      throw new RuntimeException("Astronomical data not initted yet.");
    }
    return toIntTime(AstroCalculator.getSunriseTime(latitude, longitude,
            getOffset(dayOfYear, timeZone),
            dayOfYear
            ));
  }
  
  /**
   * Returns Sun set time in seconds for provided day.
   * @param dayOfYear Day of year for which Sun set time to be calculated.
   * @return Sun set time in seconds from mid-night.
   */
  public int getSunsetTime(int dayOfYear) {
    if (!initted) {
      throw new RuntimeException("Astronomical data not initted yet.");
    }
    return toIntTime(AstroCalculator.getSunsetTime(latitude, longitude,
                getOffset(dayOfYear, timeZone),
                dayOfYear
                ));
  }

  /**
   * Truncates toward zero, so 6.5 hours gives 23400 seconds and fractions of a second are dropped.
   */
  private int toIntTime(double time) {
    // Time is in hours. We will convert in seconds
    return (int)(time*3600);
  }
  
  // Returns the full time zone offset in whole hours at noon of the given day
  private int getOffset(int dayOfYear, TimeZone timeZone) {
    // The calendar starts at the current date in the zone, so the year used for the offset is
    // always the current year.
    Calendar c = Calendar.getInstance(timeZone);
    
    // Day 59 is Feb 28 in both year kinds; only days after it are shifted, so a day number always
    // means the same calendar date as in a 365-day year.
    if ((dayOfYear > 59 &&
        c.getActualMaximum(Calendar.DAY_OF_YEAR) == 366)) {
      // day of year in a Gregorian leap year
      // ignore Feb 29 period 
      c.set(Calendar.DAY_OF_YEAR, dayOfYear+1);
    } else {
      c.set(Calendar.DAY_OF_YEAR, dayOfYear);
    }
    
    // Noon of the resolved date is passed as milliseconds of day, and the result is divided down
    // to whole hours, so a zone offset such as 5:30 is truncated to 5.
    return timeZone.getOffset(c.get(Calendar.ERA), c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) - 0, c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.DAY_OF_WEEK), 12*60*60*1000)/(60*60*1000);
  }

  /**
   * Calculates same local time for Sun rise or Sun set from reference day to target day.
   * @param referenceDay Reference day on which local time is set.
   * @param referenceTime Reference local time in seconds from mid-night
   * @param targetDay Day for witch local time to be calculated
   * @return Local time at targetDay.  
   */
  public int getTargetTime(int referenceDay, int referenceTime, int targetDay) {
    if (!initted) {
      throw new RuntimeException("Astronomical data not initted yet.");
    }
    
    // whether reference time is related to Sun rise or Sun set:
    if (referenceTime < 12*60*60) {
      // The reference time moves by the change in sunrise between the two days; e.g. 25200 with
      // sunrise 6:20 on the reference day and 5:50 on the target day gives 23400.
      return referenceTime + 
            getSunriseTime(targetDay) -
            getSunriseTime(referenceDay); 
    } else {
      return referenceTime + 
            getSunsetTime(targetDay) -
            getSunsetTime(referenceDay); 
    }
  }
  
  /**
   * Regster geo astro data for future calculation. 
   * @param latitude
   * @param longitude
   * @param timeZone
   */
  public void setAstroConfiguration(double latitude, double longitude,
      TimeZone timeZone) {
    // Storing the values is not synchronized, so configuration should finish before other threads
    // call the getters.
    this.latitude = latitude;
    this.longitude = longitude;
    this.timeZone = timeZone;
    this.initted = true;
  }

  public static void main(String[] args) {
    
    System.out.println("Leap Year test");
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Sofia"));
    c.set(Calendar.YEAR, 2007);
    c.set(Calendar.DAY_OF_YEAR, 59);
    System.out.println("2007 Year days: "+ c.getActualMaximum(Calendar.DAY_OF_YEAR));
    System.out.println("59 day is : "+c.getTime());
    c.set(Calendar.DAY_OF_YEAR, 60);
    System.out.println("60 day is : "+c.getTime());
    System.out.println();
    c.set(Calendar.YEAR, 2008);
    c.set(Calendar.DAY_OF_YEAR, 59);
    System.out.println("2008 Year days: "+ c.getActualMaximum(Calendar.DAY_OF_YEAR));
    System.out.println("59 day is : "+c.getTime());
    c.set(Calendar.DAY_OF_YEAR, 60);
    System.out.println("60 day is : "+c.getTime());

    System.out.println("\n Sunrise and Sunset test: ");
    AstroHandlerImpl ah = new AstroHandlerImpl();
    ah.setAstroConfiguration(42.7, 23.33333,
          TimeZone.getTimeZone("Europe/Sofia"));
    // Day numbers come from getFirstDay, which uses 365-day-year numbering.
    for (int month = 0; month <= 11; month++) {
      int dayOfYear = getFirstDay(month);
      System.out.println("Date 1/"+(month+1)+"/2008 : day of year="+dayOfYear);
      System.out.println(" Sun Rise at "+formatTime(ah.getSunriseTime(dayOfYear)));
      System.out.println(" Sun Set at "+formatTime(ah.getSunsetTime(dayOfYear)));
    }
    
    System.out.println("\n Time shift test: ");
    int time = 25200;
    System.out.println(formatTime(time)+" on 1 May will shift on 1 June to "+formatTime(ah.getTargetTime(122, time, 153)));
    time = 61200;
    System.out.println(formatTime(time)+" on 1 May will shift on 1 June to "+formatTime(ah.getTargetTime(122, time, 153)));
    time = 25200;
    System.out.println(formatTime(time)+" on 1 November will shift on 1 December to "+formatTime(ah.getTargetTime(306, time, 336)));
    time = 61200;
    System.out.println(formatTime(time)+" on 1 November will shift on 1 December to "+formatTime(ah.getTargetTime(306, time, 336)));
    
    // BJE Weekly timer test
    int refDay = 334;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_YEAR, refDay);
    System.out.println("\nBJE Weekly timer test 16:41 with referenceDay="+refDay+" = "+cal.getTime());
    String startTime = "16:41"; // :00 if tokenizer = 3 
    StringTokenizer st = new StringTokenizer(startTime, ":");
    int countTokens = st.countTokens();
    
    int sec = 0;
    // The first two tokens must be present; a missing or non-numeric part makes this throw.
    int hour = Integer.parseInt(st.nextToken());
    int min = Integer.parseInt(st.nextToken());
    if (countTokens == 3) {
      sec = Integer.parseInt(st.nextToken());
    }
    sec = sec + min * 60 + hour * 3600;
    cal.set(Calendar.MONTH, 0); // 0-11. 0 = January
    cal.set(Calendar.DAY_OF_MONTH, 15);
    int today = cal.get(Calendar.DAY_OF_YEAR);
    int result = ah.getTargetTime(refDay, sec, today);
    System.out.println("target time = "+formatTime(result) + " for targetDay "+cal.getTime());           
};

  private static String formatTime(int sunriseTime) {
    // Splits seconds from midnight into parts; 61200 gives 17h:00m:00s.
    int s = sunriseTime % 60;
    sunriseTime = sunriseTime / 60;
    int m = sunriseTime % 60;
    sunriseTime = sunriseTime / 60;
    int h = sunriseTime;
    
    return (h<10? "0":"")+h+"h:"+(m<10? "0":"")+m+"m:"+(s<10? "0":"")+s+"s";
  }

  /**
   * First day of each month as a day of year in a 365-day year; any month above 10 returns
   * December's 336.
   */
  private static int getFirstDay(int month) {
    switch (month) {
      case 0:
        return 1;
      case 1:
        return 32;
      case 2:
        return 61;
      case 3:
        return 92;
      case 4:
        return 122;
      case 5:
        return 153;
      case 6:
        return 183;
      case 7:
        return 214;
      case 8:
        return 245;
      case 9:
        return 275;
      case 10:
        return 306;
      default:
        return 336;
    }
  }
}
