package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * The validator will validate properly formated time string.
 *
 */
public class TimeValidator implements Validator {
  public static String HHMMSS_TIME_FORMAT = "HH:MM:SS";
  public static String HHMM_TIME_FORMAT = "HH:MM";
  private String timeFormat = HHMM_TIME_FORMAT;
  private Integer min = null;
  private Integer max = null;

  /**
   * Default constructor
   */
  public TimeValidator() {
  }

  /**
   * The constructor accepts the input format, either HH:MM:SS or HH:MM.
   */
  public TimeValidator(String format) throws ValidationException {
    // The format is stored before it is checked, so an invalid format still throws and the
    // instance is never used.
    this();
    timeFormat = format;
    if (!HHMMSS_TIME_FORMAT.equals(format) && !HHMM_TIME_FORMAT.equals(format)) {
      throw new ValidationException("The input format is not valid! ");
    }
  }

  /**
   * The constructor accepts two bounds, minimum and maximum time values.
   * @param min - the mininum time is in seconds.
   * @param max - the maximum time is in seconds.
   */
  public TimeValidator(String format, Integer min, Integer max) throws ValidationException {
    this(format);
    this.min = min;
    this.max = max;
  }

  /**
   * The constructor accepts two bounds, minimum and maximum time values.
   * The input format will be set to HH:MM.

   * @param min - the mininum time is in seconds.
   * @param max - the maximum time is in seconds.
   */
  public TimeValidator(Integer min, Integer max) throws ValidationException {
    this();
    this.min = min;
    this.max = max;
  }


  /**
   * Validate time string.
   */
  public void validate(Object input) throws ValidationException {
    if (input == null) {
      throw new ValidationException("The input value is null! ");
    }

    boolean valid = true;
    if (input instanceof java.lang.String) {
      String value = (String)input;
      StringTokenizer sTok = new StringTokenizer(value, ":");
      int tokCount = sTok.countTokens();
      // StringTokenizer skips empty tokens, so "12::30" counts as two tokens and passes the HH:MM
      // count check.
      if (HHMMSS_TIME_FORMAT.equals(timeFormat) && tokCount != 3
        || HHMM_TIME_FORMAT.equals(timeFormat) && tokCount != 2) {
        throw new ValidationException("Invalid time value!");
      }
      // Length is checked before parsing so that values such as "123" are rejected; a one-digit
      // part like "9" is accepted.
      String hoursStr = sTok.nextToken();
      if (hoursStr.length() > 2) {
        throw new ValidationException("Invalid time value!");
      }

      String minutesStr = sTok.nextToken();
      if (minutesStr.length() > 2) {
        throw new ValidationException("Invalid time value!");
      }

      String secondsStr = null;
      if (HHMMSS_TIME_FORMAT.equals(timeFormat)) {
        secondsStr = sTok.nextToken();
        if (secondsStr.length() > 2) {
          throw new ValidationException("Invalid time value!");
        }
      }

      // Range and bound failures only clear the flag, so every check runs and one exception is
      // thrown at the end; a non-numeric part is caught here the same way.
      try {
        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);
        if (hours < 0 || hours > 23) {
          valid = false;
        }
        if (minutes < 0 || minutes > 59) {
          valid = false;
        }
        // Bounds are compared in seconds from midnight, e.g. "01:30" gives 5400.
        int timeInSeconds = (hours * 60 * 60) + (minutes * 60);
        if (HHMMSS_TIME_FORMAT.equals(timeFormat)) {
          int seconds = Integer.parseInt(secondsStr);
          if (seconds < 0 || seconds > 59) {
            valid = false;
          }
          timeInSeconds += seconds;
        }
        if (min != null && timeInSeconds < min.intValue()) {
          valid = false;
        }
        if (max != null && timeInSeconds > max.intValue()) {
          valid = false;
        }
      }
      catch (Exception e) {
        valid = false;
      }
    }

    // Input that is not a String skips every check and is accepted.
    if (!valid) {
      throw new ValidationException("Invalid time value!");
    }
  }

}
