/*
 * Immutable value holding one day's alarm settings: a day name, its index and four flags, all
 * fixed in the constructor and only read back through getters.
 */
package com.zennotec.cp.app.alarmclock;

public class AlarmClockScene {
	private final String day;
	private final int dayIndex;
	private final boolean wakeUp;
	private final boolean off;
	private final boolean snooze;
	private final boolean leadIn;
	
	public AlarmClockScene(String day, int dayIndex, boolean wakeUp, boolean off,
			boolean snooze, boolean leadIn) {
		super();
		this.day = day;
		this.wakeUp = wakeUp;
		this.off = off;
		this.snooze = snooze;
		this.leadIn = leadIn;
		this.dayIndex = dayIndex;
	}
	public String getDay() {
		return day;
	}
	
	public int getDayIndex() {
		return dayIndex;
	}
	public boolean isWakeUp() {
		return wakeUp;
	}
	public boolean isOff() {
		return off;
	}
	public boolean isSnooze() {
		return snooze;
	}
	public boolean isLeadIn() {
		return leadIn;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "AlarmClockScene [" );
		// The day entry is dropped entirely when day is null, so such a scene prints as
		// "AlarmClockScene [wakeUp=..."; every other field always appears, with dayIndex last.
		buffer.append( day != null ? "day=" + day + ", " : "" )
			.append( "wakeUp=" ).append( wakeUp )
			.append( ", off=" ).append( off )
			.append(  ", snooze=" ).append( snooze )
			.append( ", leadIn=" ).append( leadIn )
			.append( ", dayIndex=" ).append( dayIndex )
			.append( "]" );
		return buffer.toString();
	}
	
	
}
