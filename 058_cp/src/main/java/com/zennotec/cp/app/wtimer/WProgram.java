/*
 * A named program that can be active and holds alarm times.
 */
package com.zennotec.cp.app.wtimer;

public interface WProgram {

  public abstract boolean isActive();

  public abstract String getName();

  public abstract WAlarmTime[] getAlarmTimes();

}
