package com.zennotec.cp.sys.automation;

import com.zalnoren.mbs.service.automation.condition.ConditionProvider;

/**
 * Timer conditions configured from XML; the XML_ settings are separator-prefixed names, and the
 * suffixes form derived event names such as id.leadin.
 */
public interface PeriodicalTimer extends ConfigManipulator, ConditionProvider {

	// The type of the model implementation to listen for
	public final static String CONDITION_TYPE = "PERIODICAL_TIMER";
	// 	&com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER     PERIODICAL_TIMER/DESC/DATE_TIME 	DATE_TIME: YYYY,MM,DD/HH,mm,ss
	
	public final static String TOPIC = "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER";

	// The separator used to provide a uniqueness in the sequence context.
	public final static String SEPARATOR = "$";
	
	public final static String ROOT_CONFIG_NAME = "PERIODICAL_TIMERS";
	public final static String ROOT_TIMERS = "TIMERS";
	public final static String ROOT_SPECIAL_DAYS = "SPECIAL_DAYS";
	
	/**
	 * Appended to a timer id to name its lead-in, snooze and stop phases.
	 */
	public final static String LEADIN_SUFFIX = ".leadin";
	public final static String SNOOZE_SUFFIX = ".snooze";
	public final static String STOP_SUFFIX = ".stop";

	public final static String XML_LEADIN = "$LEADIN_TIME";
	public final static String XML_SNOOZE = "$SNOOZE_TIME";
	public final static String XML_START_TIME = "$START_TIME";
	public final static String XML_START_DATE = "$START_DATE";
	public final static String XML_EVENT_ON_CONFIRM = "$EVENT_ON_CONFIRM";
	public final static String XML_SKIP_DAYS = "$SKIP_DAYS";
	public final static String XML_ENABLED = "$ENABLED";
	public final static String XML_SPECIAL_DAYS = "$SPECIAL_DAYS";
	public final static String XML_SPECIAL_DAY = "$SPECIAL_DAY";
	
	public final static String XML_IS_ASTRO = "$IS_ASTRO";
	public final static String XML_REFERENCE_DAY = "$REFERENCE_DAY";
	public final static String XML_IS_LIMITED = "$IS_LIMITED";
	public final static String XML_NOT_BEFORE = "$NOT_BEFORE";
	public final static String XML_NOT_AFTER = "$NOT_AFTER";

	public String getStartDate(final String id);
	
	/**
	 * Get the date of the next start.
	 * @param id - the ID of this PeriodicalTimer.
	 * @return the start date
	 */
	public java.util.Date getStartDateAbs(final String id);
	
	public String getStartTime(final String id);

	/**
	 * Get the date and time of the first next start.
	 * @param id
	 * @return the start time
	 */
	public long getStartTimeAbs(final String id);
	
	public String getDescription(final String id);

	/**
	 * Gets the lead-in time of the timer.
	 * @param id
	 * @return the lead-in time
	 */
	public int getLeadinTime(final String id);

	/**
	 * Gets the snooze time of the timer.
	 * @param id
	 * @return the snooze time
	 */
	public int getSnoozeTime(final String id);

	public String getSkipDates(final String id);

	/**
	 * Parsed form of getSkipDates.
	 */
	public java.util.Date[] getSkipDatesAbs(final String id);

	public boolean isEventOnConfirm(final String id);
	
	public boolean isEnabled(final String id);
	
	/**
	 * Confirms a running timer; it matters when isEventOnConfirm is true.
	 */
	public void confirm(final String id);

	public String[] getRunningTimers(final String taskType);
	

	/**
	 * List the timers for the given task type.
	 * @param taskType
	 * @return the timer IDs
	 */
	public abstract String[] listTimers(final String taskType);

	public abstract boolean isAvailable(final String id);


}
