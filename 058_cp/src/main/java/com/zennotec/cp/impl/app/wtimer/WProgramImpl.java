/*
 * Holds one timer program, made of an active flag, a name key resolved through the localizer, and
 * its alarm times, all filled by package code. dispose() releases every alarm's back-references,
 * then drops the array.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.app.wtimer.WProgram;

public class WProgramImpl implements WProgram {

	int index;
	String nameId;
	boolean isActive;
	WAlarmTime[] alarmTimes;
	private ApplicationService service;
	
	public WProgramImpl(ApplicationService service) {
		this.service = service;
	}
	
	public boolean isActive() {
		return isActive;
	}

	public String getName() {
		return service.getLocalizer().getLocalizedConfigProperty(nameId,
				"Default.Program.Name",
				"<Text>");
	}

	public WAlarmTime[] getAlarmTimes() {
		return alarmTimes;
	}
	
	void dispose() {
		if (alarmTimes != null) {
			// Each element must be a WAlarmTimeImpl, or the cast fails.
			for (int i = 0; i < alarmTimes.length; i++) {
				((WAlarmTimeImpl)alarmTimes[i]).dispose();
			}
		}
		alarmTimes = null;
	}
}
