package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.app.wtimer.WProgram;

/**
 * Fields are package-private and are filled in by the application after construction. Apart from
 * the sceneId cache, the getters only return the stored values.
 */
public class WAlarmTimeImpl implements WAlarmTime {
	
	public static final byte INSIDE = 1;
	public static final byte OUTSIDE = 2;
	public static final byte NOT_RELATED = 0;
	
	/**
	 * Validity relations.
	 * Possible values INSIDE, OUTSIDE, NOT_RELATED
	 */
	byte[] validityRelations;
	/**
	 * For non-astro timers it is real time (HH:mm)
	 * or for astro timers it is resolved by the application
	 */
	String triggerTime;	
	boolean[] daysOfWeek;
	
	boolean isActive;
	boolean isAstro;
	int referenceDay;		
	boolean isLimited;
	String notBefore;
	String notAfter;
	private String sceneId;
	String nameId;
	String id;
	int index;
	
	WTimerApplicationImpl application;
	WProgramImpl program;
	
	public WAlarmTimeImpl(WTimerApplicationImpl application, 
			WProgramImpl program, String id) {
		this.application = application;
		this.program = program;
		this.id = id;
	}
	
	public byte[] getValidityRelations() {
		return validityRelations;
	}
	
	/**
	 * Return trigger time.
	 * For non-astro timers it is the stored time,
	 * for astro timers it is calculated by the application
	 */
	public String getTriggerTime() {
		// For astro timers the stored triggerTime is passed as input to the application's
		// calculation, together with referenceDay, and the result is computed on every call.
		return !isAstro ? this.triggerTime : 
			application.getAstroTriggerTime(this.triggerTime, this.referenceDay);
	}
	/**
	 * Return days of week for this alarm
	 */
	public boolean[] getDaysOfWeek() {
		return daysOfWeek;
	}
	/**
	 * This alarm is active
	 */
	public boolean isActive() {
		return isActive;
	}
	/**
	 * This timer is astro timer
	 */
	public boolean isAstro() {
		return isAstro;
	}
	public long getReferenceDay() {
		return referenceDay;
	}
	/**
	 * Is limited on time duration
	 */
	public boolean isLimited() {
		return isLimited;
	}
	/**
	 * Start limitation time
	 */
	public String getNotBefore() {
		return notBefore;
	}
	/**
	 * End limitation time
	 */
	public String getNotAfter() {
		return notAfter;
	}
	
	public String getSceneId() {
		// The scene id is looked up lazily and cached. After dispose, application is null, so a
		// scene id that was never cached stays null.
		if (sceneId == null && application != null) {
			sceneId = application.getSceneId(this);
		}
		return sceneId;
	}
	
	public String getName() {
		return ((ApplicationService)application).getLocalizer()
		.getLocalizedConfigProperty(nameId, 
				"Default.Timer.Name", 
				"<Text>");
	}
	
	public String getId() {
		return id;
	}
	
	public WProgram getProgram() {
		return program;
	}

	/**
	 * Breaks the references back to the program and application. Later calls that need the
	 * application, such as getName or astro getTriggerTime, will fail.
	 */
	void dispose() {
		program = null;
		application = null;
	}
}
