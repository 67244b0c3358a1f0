/*
 * Key handler that stops the alarm control's current dialog timer when a right push action is
 * released, treating short and long releases the same way.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;

class AlarmStopListener extends KActionAdapter {
    private final AlarmClockControl alarmClockControl;
    
    AlarmStopListener(AlarmClockControl alarmClockControl) {
       this.alarmClockControl = alarmClockControl;
       
    }

 public void releasedShort(KAction action) {
    // action type 7 stops the timer of the currently shown dialog
    if(action.getActionType() == KAction.ACTION_PUSH_RIGHT) {
       // The field is read at release time, so the timer stopped is whichever one is current then,
       // not one captured at construction.
       alarmClockControl.stop(alarmClockControl.dialogTimerUniqueId);
    }

 }

 public void releasedLong(KAction action) {
    this.releasedShort(action);
 }
}
