package com.zennotec.cp.app.wtimer;

/**
 * One switching time of a weekly timer program.
 */
public interface WAlarmTime {

  /**
   * Values for the elements of getValidityRelations.
   */
  public static final byte NOT_RELATED	= 0;
  public static final byte INSIDE		  = 1;
  public static final byte OUTSIDE		= 2;

  /**
   * Returns an array of bytes representing the relations of this alarm time to the validity intervals.<br>
   * 
   * The length of the returned array matches the number of validity intervals of the timer.<br>
   * 
   * The index of each element in the array matches the index of the corresponding validity interval.<br>
   * 
   * Each element can have one of the following values:<br>
   * - {@link #NOT_RELATED}: the alarm time is not related to the validity interval<br>
   * - {@link #INSIDE}: the alarm time is valid only inside the validity interval<br>
   * - {@link #OUTSIDE}: the alarm time is valid only outside of the validity interval<br>
   */
  public abstract byte[] getValidityRelations();

  public abstract String getTriggerTime();

  public abstract boolean[] getDaysOfWeek();

  public abstract boolean isActive();

  public abstract boolean isAstro();

  public abstract long getReferenceDay();

  public abstract boolean isLimited();

  public abstract String getNotBefore();

  public abstract String getNotAfter();

  public abstract String getSceneId();

  public abstract String getName();

  public abstract String getId();

  public abstract WProgram getProgram();

}
