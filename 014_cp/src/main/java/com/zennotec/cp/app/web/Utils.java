package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

/**
 * The Utils class provides utility static methods for time/string transformation.
 *
 */
public class Utils {
  /** Format the time value from seconds to HH:MM:SS. */
  public static String formatTimeToHHMMSS(int value) {
    // The hours are not wrapped at 24, e.g. 90061 gives "25:01:01".
    int hours = value / 3600;
    value %= 3600;
    int minutes = value / 60;
    int seconds = value % 60;

    // A leading zero is added only for values below 10, so hours of 100 or more give three digits.
    String hh = (hours < 10 ? "0" : "") + hours;
    String mm = (minutes < 10 ? "0" : "") + minutes;
    String ss = (seconds < 10 ? "0" : "") + seconds;
    return hh + ":" + mm + ":" + ss;
  }

  /** Format the time value from 'HH:MM:SS' to seconds. */
  public static int formatTimeFromHHMMSS(String value) {
    try {
      // Fixed offsets expect exactly "HH:MM:SS" with two-digit parts; any shorter or non-numeric
      // input returns 0, the same as midnight.
      String hh = value.substring(0, 2);
      String mm = value.substring(3, 5);
      String ss = value.substring(6, 8);

      int hours = Integer.parseInt(hh);
      int minutes = Integer.parseInt(mm);
      int seconds = Integer.parseInt(ss);
      return (hours * 3600) + (minutes * 60) + seconds;
    }
    catch (Exception e) {
      e.printStackTrace();
      return 0;
    }

  }

  /** Format the time value from HH:MM:SS to HH:MM:SS. */
  public static String formatTimeHHMMSS(String value) {
    try {
      // The parts may have one digit, e.g. "1:2:3" becomes "01:02:03"; fewer than three parts
      // gives "00:00:00".
      StringTokenizer st = new StringTokenizer(value, ":");
      int hours = Integer.parseInt(st.nextToken());
      int minutes = Integer.parseInt(st.nextToken());
      int seconds = Integer.parseInt(st.nextToken());

      String hh = (hours < 10 ? "0" : "") + hours;
      String mm = (minutes < 10 ? "0" : "") + minutes;
      String ss = (seconds < 10 ? "0" : "") + seconds;
      return hh + ":" + mm + ":" + ss;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return "00:00:00";
  }

  /** Format the time value from seconds to HH:MM. */
  public static String formatTimeToHHMM(int value) {
    // Seconds are dropped, not rounded, e.g. 3659 gives "01:00".
    int hours = value / 3600;
    value %= 3600;
    int minutes = value / 60;

    String hh = (hours < 10 ? "0" : "") + hours;
    String mm = (minutes < 10 ? "0" : "") + minutes;
    return hh + ":" + mm;
  }

  /** Format the time value from 'HH:MM' to seconds. */
  public static int formatTimeFromHHMM(String value) {
    try {
      // A string shorter than five characters or a non-numeric part returns 0, the same as
      // "00:00".
      String hh = value.substring(0, 2);
      String mm = value.substring(3, 5);

      int hours = Integer.parseInt(hh);
      int minutes = Integer.parseInt(mm);
      return (hours * 3600) + (minutes * 60);
    }
    catch (Exception e) {
      e.printStackTrace();
      return 0;
    }

  }

  /** Format the time value from HH:MM:SS to HH:MM. */
  public static String formatTimeHHMM(String value) {
    try {
      // Any seconds part is ignored, so "7:5:59" becomes "07:05".
      StringTokenizer st = new StringTokenizer(value, ":");
      int hours = Integer.parseInt(st.nextToken());
      int minutes = Integer.parseInt(st.nextToken());

      String hh = (hours < 10 ? "0" : "") + hours;
      String mm = (minutes < 10 ? "0" : "") + minutes;
      return hh + ":" + mm;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return "00:00";
  }

}
