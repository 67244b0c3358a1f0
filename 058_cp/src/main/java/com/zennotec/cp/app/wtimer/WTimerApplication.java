/*
 * Contract for a weekly timer application: programs of alarm times, per-alarm-time setters for
 * activation, trigger time, astro mode, weekdays, limits and validity relations, saveAlarmTime,
 * numbered validity intervals held as day arrays, and a listener for program activation.
 */
package com.zennotec.cp.app.wtimer;

public interface WTimerApplication {

  /**
   * Application type identifiers; CommandImpl uses the simple one as the root of its configuration
   * path.
   */
  public static final String WEEKLY_TIMER_APP_TYPE = "CP-TPRG";
  public static final String SIMPLE_WEEKLY_TIMER_APP_TYPE = "CP-SIMTPRG";
  public abstract WProgram[] getPrograms();

  public abstract void setProgramActive(WProgram program, boolean active);

  public abstract void setAlarmTimeActive(WAlarmTime alarmTime, boolean active);

  public abstract void setTimerValidity(WAlarmTime wAlarmTime,
      byte[] validityRelations);

  public abstract void setTriggerTime(WAlarmTime alarmTime, String input);

  public abstract void setAstro(WAlarmTime alarmTime, boolean astro);

  public abstract void setDaysOfWeekActive(WAlarmTime alarmTime,
      boolean[] daysOfWeek);

  public abstract void setLimited(WAlarmTime alarmTime, boolean limited);

  public abstract void setNotBefore(WAlarmTime alarmTime, String input);

  public abstract void setNotAfter(WAlarmTime alarmTime, String input);

  public abstract void saveAlarmTime(WAlarmTime alarmTime);

  public abstract int getValidityIntervals();

  public abstract int[] getValidityDays(int intervalNumber);

  public abstract void setValidityDays(int intervalNumber, int[] newValiditdays);

  public abstract void setListener(WTimerProgramListener programListener);

}
