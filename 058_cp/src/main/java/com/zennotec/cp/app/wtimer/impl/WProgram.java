/*
 * Weekly program data: name, name id, active flag and its alarm times, kept in public fields with
 * matching getters.
 */
package com.zennotec.cp.app.wtimer.impl;

public class WProgram {

    public boolean isActive;
    public String name;
    public String nameId;
    public WAlarmTime[] alarmTimes;

    public boolean isActive() {
        return isActive;
    }

    public String getName() {
        return name;
    }

    public String getNameId() {
        return nameId;
    }

    public WAlarmTime[] getAlarmTimes() {
        return alarmTimes;
    }
}
