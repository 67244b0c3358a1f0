/*
 * One alarm time of a weekly program, held in public fields with getters; the back-reference to
 * WTControl is used only to resolve astro trigger times.
 */
package com.zennotec.cp.app.wtimer.impl;

public class WAlarmTime {

  /**
   * Values used for entries of validityRelations; NOT_RELATED is zero.
   */
  public static final byte INSIDE = 1;
  public static final byte OUTSIDE = 2;
  public static final byte NOT_RELATED = 0;
  public byte[] validityRelations;
  public String triggerTime;
  public boolean[] daysOfWeek;
  public boolean isActive;
  public boolean isAstro;
  public int referenceDay;
  public boolean isLimited;
  public String notBefore;
  public String notAfter;
  public String sceneId;
  public String name;
  public String nameId;
  public String id;
  public int index;

  private WTControl control;

  public WAlarmTime(WTControl control) {
    this.control = control;
  }

  public byte[] getValidityRelations() {
    return validityRelations;
  }


  /**
   * Non-astro times return the stored string unchanged; astro times pass triggerTime with
   * referenceDay to the control and return its result.
   */
  public String getTriggerTime() {
    if (!isAstro) {
      return triggerTime;
    }
    return control.getAstroTriggerTime(triggerTime,
                                       referenceDay);
  }

  public boolean[] getDaysOfWeek() {
    return daysOfWeek;
  }

  public boolean isActive() {
    return isActive;
  }

  public boolean isAstro() {
    return isAstro;
  }

  /**
   * Widens the int field to long.
   */
  public long getReferenceDay() {
    return referenceDay;
  }

  public boolean isLimited() {
    return isLimited;
  }

  public String getNotBefore() {
    return notBefore;
  }

  public String getNotAfter() {
    return notAfter;
  }

  public String getSceneId() {
    return sceneId;
  }

  public String getName() {
    return name;
  }

  public String getNameId() {
    return nameId;
  }

  public String getId() {
    return id;
  }

}
