/*
 * Alarm time of the simple weekly timer that also carries a Command;
 * SWTimerApplicationImpl.createAlarmTime fills the package-visible field right after construction,
 * so getAssociatedCommand returns null before that.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.wtimer.Command;
import com.zennotec.cp.app.wtimer.SWAlarmTime;

public class SWAlarmTimerImpl extends WAlarmTimeImpl implements SWAlarmTime {

    Command associatedCommand;

    public SWAlarmTimerImpl(WTimerApplicationImpl application, WProgramImpl program, String id) {
        super(application, program, id);
    }

    @Override
    public Command getAssociatedCommand() {
        return associatedCommand;

    }

}
