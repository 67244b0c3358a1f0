/*
 * An alarm time that also exposes the command associated with it.
 */
package com.zennotec.cp.app.wtimer;

public interface SWAlarmTime extends WAlarmTime {

    Command getAssociatedCommand();
}
