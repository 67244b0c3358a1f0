/*
 * Single-method callback that is handed a WAlarmTime through updateAlarmTime.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.wtimer.WAlarmTime;

public interface AlarmTimeUpdateListener {

  public void updateAlarmTime(WAlarmTime alarmTime);
}
