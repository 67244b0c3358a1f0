/*
 * Keeps a set of configured calendar days, each tied to an automation sequence, and runs today's
 * sequence when its start time is reached. configurationInitted reads the SCENES_DAYS child nodes
 * into an array sorted by day in year, adds a sequence node for any day lacking one, registers
 * this object as a scenes provider, and gives the periodical timer a daily midnight timer config.
 * Midnight events reach handleEvent, which calls tryStartScene; if the start time is still ahead,
 * a one-shot timer later calls timer(), which checks again. The running flag, cleared by stop(),
 * makes late callbacks remove timers instead of starting scenes. Package-private setters write day
 * edits back to the configuration store.
 */
package com.zennotec.cp.impl.app.calendar;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.calendar.CalendarDay;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * configurationInitted points the inherited currentNode at each day node before the getBoolean and
 * getString reads, and resets it to root afterwards.
 */
public class CalendarWrapper extends ApplicationWrapperAt implements
		ScenesAndSequencesProvider, TimerListener, EventHandler
{
	/**
	 * Used as the config type for setConfig and removeConfig, and as the prefix in the event
	 * filter, so only timer events whose condition_id starts with it reach handleEvent.
	 */
	private static final String TIMERS_CONFIG_TYPE = "CALENDAR_SYSTEM";
	/**
	 * Name of the single timer node built by getPeriodicalConfig.
	 */
	private static final String MAIN_TIMER = "REBOOT_MAIN_TIMER";
	/**
	 * Id passed to both addNotifyListener and removeListener, so stopSecondTimer cancels exactly
	 * what startSecondTimer scheduled.
	 */
	private static final int SECOND_TIMER = 2;
	
	static final String AUTOMATION = "CP-AUTOMATION";
	static final String SEQUENCES = "SEQUENCES";
	static final String SEQUENCE_PREFIX = "SEQUENCE";
	
	public static final String SCENE_ACTIVE="SCENE_ACTIVE";
	public static final String SCENE_RECURRENT="SCENE_RECURRENT";
	public static final String SCENE_START_TIME="SCENE_START_TIME";
	public static final String SCENE_START_DATE="SCENE_START_DATE";
	public static final String SCENES_DAYS="SCENES_DAYS";
	public static final String SCENE_DAY_PREFIX ="DAY";
	/**
	 * Property read from sequence info in isReleasedScene.
	 */
	public static final String RELEASED_PROPERTY="$RELEASED";
	/**
	 * Prefixed to an English month name to form a localization key, e.g. "Calendar.March".
	 */
	public static final String MONTHS_PREFIX = "Calendar.";
	
	/**
	 * Null until configurationInitted fills it, so getScenesAndSequencesByGroup depends on
	 * initialization having run.
	 */
	protected String[] monthNames=null;
	/**
	 * Indexed 0..11 like Calendar.MONTH (JANUARY is 0); also used for the English $DESCRIPTION of
	 * new day and sequence nodes.
	 */
	protected static final String[] monthEntries = {"January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December"};
	
	/**
	 * Sorted ascending by day in year; set to null by dispose.
	 */
	private CalendarDayImpl[] sceneDays;
	private ServiceRegistration reg;
	private BundleContext bc;
	private ServiceRegistration eventHandler;
	/**
	 * Stays false from construction until configurationInitted finishes, so timer events arriving
	 * earlier only call stop().
	 */
	private boolean running;
	
	private PeriodicalTimer periodicalTimer;
	private Timer timerService;
	private SequenceCommandProvider seqMan;
	private KShell shell;
	
	public CalendarWrapper(String type, int id, ApplicationFactory af,
			BundleContext context)
	{
		super(type, id, af);
		
		this.bc = context;
		
		// Each lookup caches its Class object in a static field on first use; the ternary assigns
		// and returns it in one expression.
		periodicalTimer = (PeriodicalTimer) getService( periodicalTimerClass != null ? periodicalTimerClass : (periodicalTimerClass = classForName("com.zennotec.cp.sys.automation.PeriodicalTimer")));
        timerService = (Timer) getService( timerClass != null ? timerClass : (timerClass = classForName("com.zalnoren.util.timer.Timer")));
        seqMan = (SequenceCommandProvider) getService(sequenceCommandProviderClass != null ? sequenceCommandProviderClass : (sequenceCommandProviderClass = classForName("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider")));
	   shell = (KShell) getService(applicationManagerClass != null ? applicationManagerClass : (applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")));
		// The event handler is registered here, before configuration is read, which is why
		// handleEvent checks running.
		registerEventHandler();
	}
	
    protected void configurationInitted() {
    	super.configurationInitted();
    	// Clears running, removes any periodical timer config installed earlier and cancels a
    	// pending one-shot timer, so re-initialization does not leave old timers firing.
    	stop();
    	
		monthNames = new String[12];
								
    	// load month names
		for (int i=0; i < monthNames.length; i ++) {
			monthNames[i] = localizeMonthName(i);
		}
    	
		ConfigNode daysNode = root.getChild(SCENES_DAYS);
		
		int n = daysNode.getChildrenCount();
		
		sceneDays = new CalendarDayImpl[n];
		int[] ids = new int[n];
		
		for (int i=0; i < n; i++)
		{
			currentNode = daysNode.getChildAt(i);
			
			String configName = currentNode.getName();
			
			int len = SCENE_DAY_PREFIX.length(); 
			// Child names are "DAY" followed by the day in year, so stripping the prefix gives the
			// number, e.g. "DAY45" gives 45; a name not in that form throws NumberFormatException.
			ids[i] = Integer.parseInt(configName.substring(len));
		}
		
		// Sorting fixes the order of sceneDays; the second loop looks nodes up by rebuilt name, so
		// the order of children in the configuration does not matter.
		Arrays.sort(ids);
		
		for (int i=0; i < n; i++)
		{
			int dayInYear = ids[i];
			String configName = SCENE_DAY_PREFIX + dayInYear;
			
			currentNode = daysNode.getChild(configName);
			
			// Missing properties default to active, recurrent, start time "00:00" and an empty
			// start date.
			boolean isActive = getBoolean(SCENE_ACTIVE, true);
			boolean isRepeating = getBoolean(SCENE_RECURRENT, true);
			String startTime = getString(SCENE_START_TIME, "00:00").trim();
			String date = getString(SCENE_START_DATE, "").trim();
			
			CalendarDayImpl day = new CalendarDayImpl(date, dayInYear, startTime, isRepeating, isActive);
			
			// Restores the last execution date stored in the DB by saveExecutionDate.
			loadExecutionDate(day);
			
			sceneDays[i] = day;
		}
		
		// Later reads made through currentNode must come from the application root again.
		currentNode = root;

		// Needs sceneDays filled, since it adds a sequence for each day.
		checkSequences();

		registerScenesProviderService();
		
		// Lets today's scene start if its start time was reached within the last second, or
		// schedules a one-shot timer if it is later today.
		tryStartScene(true);
		
		((ConfigManipulator) periodicalTimer).setConfig(getPeriodicalConfig(), TIMERS_CONFIG_TYPE);
		
		// Set only after all setup, so events handled before this point take the not-running
		// branch.
		running = true;
    }
    
    protected synchronized void configurationUpdated() {
    	super.configurationUpdated();
    }
    
    public synchronized void dispose()
    {
        super.dispose();
    	
    	// Order: stop timers, drop the event handler, then the provider service; any exception
    	// from unregistering the provider, for example when it was never registered, is ignored.
    	stop();
    	unregisterEventHandlers();
    	try
    	{
    		reg.unregister();
    		reg = null;
    	}
    	catch(Exception ex) {}
    	
    	sceneDays = null;
    	periodicalTimer = null;
    }
    
    // public method for reading configuration
    public CalendarDay[] getSceneDays() {
    	// Returns the array itself, so callers share the same CalendarDayImpl objects.
    	return sceneDays;
    }
    
    
    protected String localizeMonthName(int monthIndex) {
    	String monthKey = monthEntries[monthIndex];
		String localized = getLocalizedProperty(MONTHS_PREFIX + monthKey);
		// The placeholder "<Text>" is treated as no translation.
		if (localized.equals("<Text>")) {
			// no localization available, fall back to the English month name
			localized = monthKey;
		}
		
		return localized;
    }
    
    //--------------------------------------
    //Implementation of ScenesAndSequencesProvider
    //--------------------------------------
    
    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
    	// groupIndex is not used; there is one entry per day, named with the localized month and
    	// day, e.g. "March 5", and identified by the full sequence id.
    	SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[sceneDays.length];
    	for (int i=0; i < sceneDays.length; i++)
    	{
    		CalendarDayImpl sceneDay = sceneDays[i];
    		String name = monthNames[sceneDay.getMonth()] + " " + sceneDay.getDayInMonth();
			result[i] = new SceneAndSequenceInfo(name, getSceneFullId(sceneDay.getDayInYear()));
    	}
        
        return result;
    }
    
    private String getSceneFullId(int dayInYear) {
    	// Example: day 64 gives "CP-CAL$SEQUENCE64", since getApplicationType returns a constant.
    	return getApplicationType() + "$" + SEQUENCE_PREFIX + dayInYear;
    }
    
    public String[] getGroups() {
        return null; //category structure is flat, no groups here
    }
   
    public ApplicationWrapper getApplicationWrapper() {
        return this;
    }
    
    /**
     * Calendar is application without id
     */
    public int getApplicationId() {
    	// Fixed value for this application type.
    	return -1;
    }
    
    public String getApplicationType() {
    	return "CP-CAL";
    }
    
    public String getApplicationLocalizedName() {
		return getTitle();
    }
    
    private void registerScenesProviderService()
    {
        try
        {
        	// Guards against a second registration when configurationInitted runs again.
        	if (reg != null) {
        		// already registered
        		return;
        	}
            Hashtable h = new Hashtable();
            // Uses the inherited id and type, and registers through the inherited bundleContext
            // rather than bc.
            h.put("APP_ID", new Integer(id));
            h.put("APP_TYPE", type);
            reg = bundleContext.registerService(scenesAndSequencesProviderClass != null ? scenesAndSequencesProviderClass.getName() : (scenesAndSequencesProviderClass = classForName("com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider")).getName(),
                this, h);
        
        }
        catch (Exception ex)
        {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
        }
    }
    
	void setSceneActive(int dayInYear, boolean active) {
		
		// Save current date as last setting date of the scene
		String currentDate = getCurrentDate("/");
		// The start date is written as day/month/year with a 1-based month and no zero padding,
		// then the active flag, both under the path application type, SCENES_DAYS, DAY plus the
		// day number.
		saveConfigProperty(new String[] {getApplicationType(), SCENES_DAYS,
										SCENE_DAY_PREFIX+dayInYear}, SCENE_START_DATE, currentDate);
		
		saveConfigProperty(new String[] {getApplicationType(), SCENES_DAYS,
                SCENE_DAY_PREFIX+dayInYear}, SCENE_ACTIVE, new Boolean(active));
	}
	
	void setSceneRepeating(int dayInYear, boolean repeating) {
		
		// Save current date as last setting date of the scene
		String currentDate = getCurrentDate("/");
		// Same two-step save as setSceneActive, with the recurrent flag as the second property.
		saveConfigProperty(new String[] {getApplicationType(), SCENES_DAYS,
										SCENE_DAY_PREFIX+dayInYear}, SCENE_START_DATE, currentDate);
		
		saveConfigProperty(new String[] {getApplicationType(), SCENES_DAYS,
                SCENE_DAY_PREFIX+dayInYear}, SCENE_RECURRENT, new Boolean(repeating));
	}
	
	void setSceneTime(int dayInYear, int hours, int minutes) {
		
		Logger.debug("save start time for " + dayInYear + " = " + hours + ":" + minutes);
		
		// Written without zero padding: 7 hours and 5 minutes give "7:5".
		saveConfigProperty(new String[] {getApplicationType(), SCENES_DAYS,
                SCENE_DAY_PREFIX+dayInYear}, SCENE_START_TIME, hours + ":" + minutes);
	}
	
	void removeCalendarDay(int dayInYear) {
		try
		{
			// Removes both the day node and its sequence node, then saves both subtrees; any
			// exception is logged and the rest is skipped.
			ConfigNode daysNode = root.getChild(SCENES_DAYS);
			ConfigNode dayX = daysNode.getChild(SCENE_DAY_PREFIX+dayInYear);
			daysNode.remove(dayX);
			
			ConfigNode seqNode = getSequencesNode();
			ConfigNode seqX = seqNode.getChild(SEQUENCE_PREFIX+dayInYear);
			seqNode.remove(seqX);
			
			saveConfigNode(new String[] {getApplicationType()}, root.getChild(SCENES_DAYS));
			saveConfigNode(new String[] {getApplicationType()}, root.getChild(AUTOMATION));
		}
		catch (Exception ex)
		{
			Logger.error("", ex);
		}
	}
	
	void addCalendarDay(int dayInYear) {
		ConfigNode seqNode = getSequencesNode();
		// add new sequence
		if (seqNode.getChild(SEQUENCE_PREFIX+dayInYear) == null) {
			ConfigNode seqX = new ConfigNode();
			seqX.setName(SEQUENCE_PREFIX+dayInYear);
			seqX.setProperty ( "$DESCRIPTION", 
					monthEntries[CalendarDayImpl.getMonthFromDayInYear(dayInYear)]
					+ " " + CalendarDayImpl.getDayInMonthFromDayInYear(dayInYear));
			seqNode.addChild(seqX);
			
			// the sequence is marked as being edited while the automation node is saved
			editingSequence(SEQUENCE_PREFIX+dayInYear, true);
			saveConfigNode(new String[] {getApplicationType()}, root.getChild(AUTOMATION));
			editingSequence(SEQUENCE_PREFIX+dayInYear, false);
			
		}
		
		// add new day
		ConfigNode daysNode = root.getChild(SCENES_DAYS);
		// The new day gets only a start date and a description, so on the next load it takes the
		// defaults: active, recurrent, start time 00:00.
		if (daysNode.getChild(SCENE_DAY_PREFIX+dayInYear) == null) {
			ConfigNode dayX = new ConfigNode();
			dayX.setName(SCENE_DAY_PREFIX+dayInYear);
			String currentDate = getCurrentDate("/");
			dayX.setProperty(SCENE_START_DATE, currentDate);
			dayX.setProperty ( "$DESCRIPTION", 
					monthEntries[CalendarDayImpl.getMonthFromDayInYear(dayInYear)]
					+ " " + CalendarDayImpl.getDayInMonthFromDayInYear(dayInYear));
			
			daysNode.addChild(dayX);
			
			saveConfigNode(new String[] {getApplicationType()}, root.getChild(SCENES_DAYS));
		}

	}
    
    
	/**
	 * Creates missing AUTOMATION and SEQUENCES nodes in memory only; callers save them.
	 */
	private ConfigNode getSequencesNode() {
        ConfigNode automationNode = root.getChild(AUTOMATION);
        if (automationNode == null)
        {
        	automationNode =  new ConfigNode();
        	automationNode.setName(AUTOMATION);
        	this.root.addChild(automationNode);
        }

		ConfigNode seqNode = automationNode.getChild(SEQUENCES);

        if (seqNode == null)
        {
        	seqNode = new ConfigNode();
        	seqNode.setName(SEQUENCES);
        	automationNode.addChild(seqNode);
        }
        
        return seqNode;
	}
	
    /**
     * Works like getSequencesNode but saves the automation subtree once if it created anything,
     * including a sequence for each configured day that lacked one.
     */
    private void checkSequences()
    {
        boolean saveScenesNeeded = false;
        
        ConfigNode automationNode = root.getChild(AUTOMATION);
        if (automationNode == null)
        {
            saveScenesNeeded = true;
        	automationNode =  new ConfigNode();
        	automationNode.setName(AUTOMATION);
        	this.root.addChild(automationNode);
        }

		ConfigNode seqNode = automationNode.getChild(SEQUENCES);

        if (seqNode == null)
        {
            saveScenesNeeded = true;
        	seqNode = new ConfigNode();
        	seqNode.setName(SEQUENCES);
        	automationNode.addChild(seqNode);
        }
		
		for (int i = 0; i < sceneDays.length; i++)
		{
			CalendarDayImpl cDay = sceneDays[i];
			int day = cDay.getDayInYear();
			if (seqNode.getChild(SEQUENCE_PREFIX+day) == null)
			{
			    saveScenesNeeded = true;
		        Logger.debug("missing sequence for day " + day);
			    
				ConfigNode seqX = new ConfigNode();
				seqX.setName(SEQUENCE_PREFIX+day);
				seqX.setProperty ( "$DESCRIPTION", 
						monthEntries[cDay.getMonth()] + " " + cDay.getDayInMonth());
				seqNode.addChild(seqX);
			}
		}
				
		if (saveScenesNeeded)
		{
	        Logger.debug("Generate missing sequences");
			saveConfigNode(new String[] {getApplicationType()}, automationNode);
		}
    }
    
    private void registerEventHandler()
    {
        Hashtable configProps = new Hashtable();
		String[] configTopic = new String[] { "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER" };
		// Gives "(condition_id=CALENDAR_SYSTEM*)", an OSGi filter matching condition ids that
		// start with the config type.
		String eventFilter = "(" + "condition_id=" + TIMERS_CONFIG_TYPE + "*" + ")";
		configProps.put("event.topics", configTopic);
		configProps.put("event.filter", eventFilter);

		// Registered through the constructor's BundleContext, so it works before configuration is
		// read.
		eventHandler = bc.registerService(eventHandlerClass != null ? eventHandlerClass.getName() : (eventHandlerClass = classForName("org.osgi.service.event.EventHandler")).getName(), this,
            configProps);
    }
    
	public void unregisterEventHandlers()
	{
		if (eventHandler != null)
		{
			eventHandler.unregister();
			eventHandler = null;
		}
	}

	private synchronized void stop() {
		running = false;
		Logger.debug("stop");

		// periodicalTimer is null after dispose, hence the check.
		if (periodicalTimer != null) ((ConfigManipulator) periodicalTimer).removeConfig(TIMERS_CONFIG_TYPE);
		stopSecondTimer();
	}
	
    private ConfigNode getPeriodicalConfig()
    {
        // Builds PERIODICAL_TIMERS, then TIMERS, then one REBOOT_MAIN_TIMER node; the local root
        // shadows the inherited field.
        ConfigNode root = new ConfigNode();
        root.setName("PERIODICAL_TIMERS");
        {
	        ConfigNode timersNode = new ConfigNode();
	        timersNode.setName("TIMERS");
	        {
	        	ConfigNode mainTimerConfig = new ConfigNode();
	        	mainTimerConfig.setName(MAIN_TIMER);
	        	mainTimerConfig.setProperty("$DESCRIPTION", "Calendar System Timer");

	        	// run every day from any date
	        	mainTimerConfig.setProperty("$START_DATE","*");
		        // one time per day at 0:00h
		        mainTimerConfig.setProperty("$START_TIME", "00:00");
		        timersNode.addChild(mainTimerConfig);
		        
		        root.addChild(timersNode);
	        }
	        
	    	Logger.debug("timer config: " + timersNode.toString());
        }
        return root;
    }
    
    public void handleEvent(Event event) {
    	String topic = event.getTopic();
    	if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
    		// ignore other events
    		return;
    	}

		// A late event after stop removes the timers again instead of starting anything.
		if (!running)
		{
			stop();
			return;
		}
		
		// A pending one-shot timer is cancelled before today's scene is checked again.
		stopSecondTimer();

		String eventID = (String)event.getProperty("condition_id");
		Logger.debug(" timer eventID: " + eventID);
		
		// The timer id is the text after the first "$"; without one, indexOf gives -1 and the
		// whole id is kept. The .leadin, .snooze and .stop suffixes are only logged; any other id
		// counts as a start.
		int sepIndex = eventID.indexOf("$");
		String timerID = eventID.substring(sepIndex + 1);
		
		if (timerID.endsWith(".leadin")) {
			Logger.debug("LEADIN EVENT:" + new Date() + " : " + eventID);
			
		} else if (timerID.endsWith(".snooze")) {
			Logger.debug("SNOOZE EVENT:" + new Date() + " : " + eventID);
			
		} else if (timerID.endsWith(".stop")) {
			Logger.debug("STOP EVENT:" + new Date() + " : " + eventID);
			
		} else {
			Logger.debug("START EVENT:" + new Date() + " : " + eventID);
			
			Logger.debug("Calendar midnight event");
			
			// start today's scene now, or schedule a timer for its start time
			tryStartScene(true);
		} 
    }
    
    protected void timeSettingChanged(String topic)
    {
    	super.timeSettingChanged(topic);

		Logger.debug("SystemDateTime configuration changed '" + topic + "', at " + Calendar.getInstance().getTime()
		        + " -> restart calendar timers");

		// A clock or time zone change shifts the start time relative to now, so timers are torn
		// down, the scene check is redone and the midnight timer is reinstalled.
		stop();

		running = true;
		
		tryStartScene(true);
		
		((ConfigManipulator) periodicalTimer).setConfig(getPeriodicalConfig(), TIMERS_CONFIG_TYPE);
    }
	
	/**
	 * One-shot callback; it passes false so it never schedules another timer.
	 */
	public void timer(int event)
	{
		if (!running)
		{
			stop();
			return;
		}
		tryStartScene(false);
    }
	
	
	// Starts today's active scene if its start time has just been reached.
	// If the start time is still ahead and this is a system timer call,
	// a one-time timer is scheduled for the remaining delay.
	private void tryStartScene(boolean systemTimer) {
		
		Calendar cal = Calendar.getInstance();
		
		CalendarDayImpl sceneDay = isValidSceneDay();
		if (sceneDay != null) {
			int sceneStartMinutes = sceneDay.getStartTime();
			// Start time is minutes since midnight; 07:30 is 450 minutes, or 27,000,000 ms.
			int sceneStartMillis = sceneStartMinutes * 60 * 1000;
			
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			int millis = cal.get(Calendar.MILLISECOND);
			
			long nowTimeMinutes = hour * 60 + minute;
			// Current time as milliseconds since midnight, comparable with sceneStartMillis.
			long nowTimeMillis = nowTimeMinutes * 60 * 1000 + second * 1000 + millis;
			
			if (sceneStartMillis <= nowTimeMillis) {
				
				long diff = nowTimeMillis - sceneStartMillis;
				// Starts only if the start time was reached within the last 1000 ms. A timer at
				// 07:30:00.400 gives diff 400 and runs; initializing at 09:00 gives 5,400,000 ms
				// and only logs 90 minutes passed.
				if (diff < 1000) {
					Logger.debug("scene start time was before " + diff + " milliseconds, now is " + cal.getTime());
					startScene(sceneDay);
				} else {
					long diffMin = diff / 60 / 1000;
					Logger.debug("Today scene already passed before " + ((diffMin > 0) ? (diffMin + " minutes: ") : (diff + " milliseconds: ")) + sceneDay);
					Logger.debug("current time: " + cal.getTime());
				}
			} else if (sceneStartMillis > nowTimeMillis && systemTimer) {
				long msDelay = sceneStartMillis - nowTimeMillis;
				long minDelay = msDelay / 60 / 1000;
				Logger.debug("Calendar wait " + ((minDelay > 0) ? (minDelay + " minutes: ") : (msDelay + " milliseconds: ")) +
						" to start special scene " + sceneDay);
				Logger.debug("current time: " + cal.getTime());
				
				startSecondTimer(msDelay);
			}
		} else {
			Logger.debug("No special scenes for today " + cal.getTime());
		}
	}
	
	/**
	 * Returns the first day matching today's month and day of month; if that day is inactive or
	 * not valid this year, null is returned without checking later entries. An empty array also
	 * gives null.
	 */
	private CalendarDayImpl isValidSceneDay() {
		Calendar cal = Calendar.getInstance();
		
		// get month and day in month
		int currentMonth = cal.get(Calendar.MONTH);
		int currentMonthDay = cal.get(Calendar.DAY_OF_MONTH);
		
		for (int i=0; i < sceneDays.length; i++) {
			CalendarDayImpl sceneDay = sceneDays[i];
			if (currentMonth == sceneDay.getMonth() && currentMonthDay == sceneDay.getDayInMonth()) {
				// today is proper calendar date, but check if evrything ok
				if (sceneDay.isSceneActive() 
						&& sceneDay.isValidYear(cal.get(Calendar.YEAR))) {
					return sceneDay;
				} else {
					return null;
				}
			}
		}
		
		return null;
	}
	
    private void startSecondTimer(long msDelay)
    {
        if (timerService != null)
        {
            Logger.debug("check again after " + msDelay + " milliseconds");

            // Registers this object as listener, firing after msDelay with the SECOND_TIMER id.
            timerService.addNotifyListener(this, 10, 0, msDelay, SECOND_TIMER);
        }
    }
    
    private void stopSecondTimer()
    {
        if (timerService != null)
        {
            timerService.removeListener(this, SECOND_TIMER);
        }
    }
    
    private String getCurrentDate(String separator)
    {
        Calendar cal = Calendar.getInstance();
        // Day, 1-based month and year without padding, joined by separator.
        return cal.get(Calendar.DAY_OF_MONTH) + separator + (cal.get(Calendar.MONTH) + 1) + separator + cal.get(Calendar.YEAR);
    }
    
    private void startScene(CalendarDayImpl sceneDay) {
        int dayInYear = sceneDay.getDayInYear();
        try
        {
            Logger.debug("Calendar Start Scene for day " + sceneDay);
            Logger.debug("current time: " + new Date());
            // The execution date uses "-" and is kept both in memory and in the DB before the
            // sequence runs; any failure is logged.
            String executionDate = getCurrentDate("-");
            sceneDay.setExecutionDate(executionDate);
            saveExecutionDate(sceneDay, executionDate);
            String seqId = getSceneFullId(dayInYear);
            seqMan.runCommand(seqId);
        }
        catch (Exception ex)
        {
            Logger.error("Unable to execute calendar sequence: " + dayInYear, ex);
        }

    }
    
    protected boolean isReleasedScene(CalendarDay sceneDay) {
    	
    	int dayInYear = sceneDay.getDayInYear();
        String seqId = getSceneFullId(dayInYear);
    	
        // A scene counts as released when there is no sequence info or the property is absent.
        BjeSequenceInfo seqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(seqId);
        boolean released = true;
        if (seqInfo != null) {
        	Boolean releasedObj = (Boolean) seqInfo.getProperty(RELEASED_PROPERTY);
        	if (releasedObj != null) {
        		released = releasedObj.booleanValue();
        	}
        }
        
        return released;
    }
    
    private void saveExecutionDate(CalendarDayImpl sceneDay, String executionDate) {
    	try {    		
    		// Stored under the DB path "Calendar" and the day number, which loadExecutionDate
    		// reads back.
    		Activator.getDB().setValue(new String[]{"Calendar", sceneDay.getDayInYear() + ""}, executionDate, (byte) 2);
    	} catch (Exception e) {
    		Logger.error("cannot save excetion date", e);
    	}
    }
    
    private void loadExecutionDate(CalendarDayImpl sceneDay) {
    	try {
			DB db = Activator.getDB();
			String[] path = new String[]{"Calendar",sceneDay.getDayInYear()+""};
			// The in-memory date is set only when the path exists and holds a non-null value;
			// errors are logged.
			if (db.isPresent(path)) {
				String executionDate = (String)db.getValue(path);
				if (executionDate != null) {					
					sceneDay.setExecutionDate(executionDate);
				}
			}
    	} catch (Exception e) {
    		Logger.error("cannot save excetion date", e);
    	}
    }
    
	protected void editScene(CalendarDay calendarDay) {
		String sceneId = getSceneFullId(calendarDay.getDayInYear());

		// Sets system properties naming the category, an empty group and this day's sequence id,
		// then asks the shell to show the CP-SCN screen.
		System.setProperty("SceneEditor.select.category", getApplicationType());
		System.setProperty("SceneEditor.select.group", "");
		System.setProperty("SceneEditor.select.scene", sceneId);
		
		shell.showScreen("CP-SCN", -1);
	}

	// StateSource stuff
    
    public StateNode getState() {
    	StateNode stateRoot = new StateNode();
    	stateRoot.setName(getType());
    	
        // The local array shadows the field; nodes SCENE0, SCENE1 and so on follow its sorted
        // order.
        CalendarDay[] sceneDays = getSceneDays();
        
        for (int i = 0; i < sceneDays.length; i++) {
        	CalendarDay sceneDay = sceneDays[i];
        	StateNode node = new StateNode();
        	stateRoot.addChild(node);
        	node.setName("SCENE" + i);
        	// Date as DD-MM; day 5 with month index 2 gives "05-03". The execution date is null
        	// for a day never run or loaded.
        	String startDate = getLeadingZero(sceneDay.getDayInMonth()) + "-" + getLeadingZero(sceneDay.getMonth() + 1);
        	node.setProperty("@DS_DATE", startDate);
        	node.setProperty("@DS_LAST_EXECUTION_DATE", sceneDay.getExecutionDate());
        }
        
    	return stateRoot;
    }
    
	private static String getLeadingZero(int digit) {
		// Example: 7 gives "07", 12 gives "12".
		return (digit < 10) ? ("0" + digit) : ("" + digit);
	}
	
	// Cached class references used for service lookups and registrations
	static Class 
		periodicalTimerClass,
		timerClass,
		sequenceCommandProviderClass,
		applicationManagerClass,
		scenesAndSequencesProviderClass,
    	eventHandlerClass
    	;

	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the inline lookups
	 * need no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}    
}
