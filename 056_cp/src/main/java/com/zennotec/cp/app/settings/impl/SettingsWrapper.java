/*
 * Holds the system preference settings in memory, reads them from the configuration node and
 * publishes them as OSGi services, and also keeps the system clock in step. readConfiguration
 * parses every key and pushes the values into shared statics and system properties: time zone,
 * default locale, separators, dialog sounds and title styling. It then posts an EventAdmin event
 * for each value that changed, and starts or stops KNX time sending and NTP sync. Package-private
 * setters and handleRequest write the node and set localModification, so the next configuration
 * callback is skipped once. Date and time values that reach the configuration are applied to the
 * operating-system clock through checkConfigDateTime and setSystemTimeDate.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.ui.impl.KPageTitleUIImpl;
import com.zennotec.cp.app.gui.basic.ui.impl.KPanelUIImpl;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.settings.impl.temperature.ExtendedTemperature;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.CurrentTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.zennotec.cp.sys.utils.TimeZones;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * 
 * SettingsWrapper. Registered as SystemSettings and SettingsProvider service,
 * keeps in memory all system properties.
 * all changes made through the configuration will update the internal cache,
 * and will send admin events. Changes through datapoints will modify the values
 * in cache and notify all registered event handlers.
 * 
 * this is for the "CP-SYS-PREFS" identifier
 * 
 */
public class SettingsWrapper extends ApplicationWrapper implements SystemSettings, SystemSettingsProvider
{
	// time sync values
	public static final byte TIME_SYNC_NO = 1;
	/**
	 * Values for syncType. TIME_SYNC_NTP starts TimeSync in readConfiguration. TIME_SYNC_KNX lets
	 * handleRequest accept KNX date and time, but only together with TIME_RECEIVE_NOSEND.
	 */
	public static final byte TIME_SYNC_KNX = 2;
	public static final byte TIME_SYNC_NTP = 3;
	/**
	 * Values for sendType, read from SEND_TIME. TIME_SEND_NORECEIVE starts TimeKNXSend and makes
	 * setSystemTimeDate echo clock changes as datapoints. TIME_RECEIVE_NOSEND is the mode in which
	 * incoming KNX time is accepted.
	 */
	public static final byte TIME_NOSEND_NORECEIVE = 1;
	public static final byte TIME_SEND_NORECEIVE = 2;
	public static final byte TIME_RECEIVE_NOSEND = 3;
	
	/**
	 * The factory passed to the constructor, cast; it supplies the bundle context, the timer, the
	 * astro handler and the firmware handler used here.
	 */
	private Activator activator;
	// registration for the system settings 
	private ServiceRegistration sreg;
	// registration for the general system settings
	private ServiceRegistration sreg2;
	// registration for the clock settings
	private ServiceRegistration sreg3;
	// registration for the Dialog settings
	private ServiceRegistration dialogSettingsReg;

	/**
	 * timeZoneId is replaced by tz.getID() after lookup, so it holds the resolved id rather than
	 * the raw configured string.
	 */
	private String timeZoneId;
	private TimeZone tz;
	private double latitude;
	private double longitude;
	/**
	 * Byte settings clamped by getByte in readConfiguration: timeFormat and dateFormat to 1..3,
	 * tempUnit to 1..2 where 1 is what isCelsius tests, and systemLanguage to 1..22 as mapped by
	 * createSystemLanguage.
	 */
	private byte timeFormat;
	private byte dateFormat;
	private byte tempUnit;
	private byte systemLanguage;
	/**
	 * userLanguage is a tag split on underscores by createUserLanguage; sLocale and uLocale are
	 * rebuilt from systemLanguage and userLanguage when those are read.
	 */
	private String userLanguage = "en";
	private Locale sLocale;
	private Locale uLocale;
	
	// indicates that we did changes in the configuration (using the setter), 
	//not actual modifications
	private boolean localModification;
	// used for servicereg.setProperties()
	private Properties emptyProperties = new Properties();
	
	
	/**
	 * Separate SettingsProvider objects, each registered as its own service in readConfiguration
	 * and built with this wrapper as back reference.
	 */
	TimeDateSettings tds;
	DialogSettings dialogSettings;
	
	// time value from the configuration, used to detect changes
	private long configTime = Long.MIN_VALUE;
	// date value from the configuration, used to detect changes
	private long configDate = Long.MIN_VALUE;
	// indicates that currently we're modifying the Date/Time, so don't skip the change
	private boolean checkDateTimeChanged = false;

	/**
	 * Language tags offered for the user language, split from the comma list in
	 * $AVAILABLE_LANGUAGES; null until readConfiguration has run, and used by getProperties and
	 * the UserLanguages lookups.
	 */
	private String [] locales;
	
	/**
	 * Separators map config byte 1 to ',' and 2 to '.'; these initial characters match the config
	 * defaults (1 for fraction, 2 for thousands).
	 */
	private char fracSeparator = ',';
	private char thousandsSeparator = '.';
	/**
	 * Percentage 0..100 from DEFAULT_VOL, stored in the configuration as a Byte.
	 */
	private int masterVolume = 50;
	
	/**
	 * buttonClick is the click sound file name, or an empty string when BUTTON_CLICK is false;
	 * helloSound comes from HELLOSOUND.
	 */
	private String buttonClick = null;
	private String helloSound = null;
	
	/**
	 * Holds a java.util.Calendar day constant, not the 1..7 configuration value; the conversion is
	 * done by configWeekDayToCalendarDay.
	 */
	private int firstDayOfWeek = 2; // Calendar.MONDAY
	
	// what value to send the KNX bus 
	private int sendType = 1;
	// how to set local time 1=no sync, 2=knx sync, 3=ntp sync
	private int syncType = 1;
	// in minutes, valid range 60 through 1440; negative values are seconds
	private int syncInterval = 1440;
	// in seconds max allowed time deviation for the system clock; default value: 60
	private int deviation = 60;
	/**
	 * Server hosts tried in order by checkNTPServers; either may be null when not configured.
	 */
	private String ntpServer1;
	private String ntpServer2;
	/**
	 * timeSync and timeKNXSend are created once in the constructor, started or stopped on every
	 * readConfiguration, and disposed in dispose.
	 */
	private TimeSync timeSync;
	// send time and date on if sendtype is knx
	private TimeKNXSend timeKNXSend;
	
	// will return to start page automatically in X seconds, set to 0 to disable
	private int returnStartPageTimeout = 60; // seconds
	/**
	 * Target page for the return timeout, from $RETURN_PAGE_TYPE and $RETURN_PAGE_ID; the id is -1
	 * when not configured.
	 */
	private String returnToAppType = "CP-WELCOME";
	private int returnToAppId = -1;
	
	/**
	 * Time.getTick() values of the last accepted KNX time and date; handleRequest drops updates
	 * that arrive within MIN_DELAY of these.
	 */
	private long timeLastChangedStamp; // last time change  
	private long dateLastChangedStamp; // last date change
	
	/**
	 * Created lazily on the first readConfiguration and re-initialised on every later one.
	 */
	private Rebooter rebooter;	
	 // Timer service
    private Timer timerService;
    
    
    // whether we're running in time lapse mode
    private boolean timeLapseMode;

	/**
	 * Reads its own configuration first in readConfiguration and is nulled in dispose, so callers
	 * copy the field to a local before the null check.
	 */
	private ExtendedTemperature temperature;

	// public constants
	public static final String DATE_VALUE = "DATE_VALUE";
	/**
	 * Configuration keys. DATE_VALUE and TIME_VALUE hold text such as d-m-y and h:m:s, which
	 * checkConfigDateTime parses and may apply to the system clock.
	 */
	public static final String TIME_VALUE = "TIME_VALUE";
	public static final String BUTTON_CLICK = "BUTTON_CLICK";
	public static final String SYSTEM_LANGUAGE = "SYSTEM_LANGUAGE";
	public static final String TIMEZONE = "TIMEZONE";
	public static final String ASTRO_LONGITUDE = "ASTRO_LONGITUDE";
	public static final String ASTRO_LATITUDE = "ASTRO_LATITUDE";

	public static final String TIME_FORMAT = "TIME_FORMAT";
	public static final String DATE_FORMAT = "DATE_FORMAT";
	public static final String TEMP_UNIT = "TEMP_UNIT";

	/**
	 * Boolean keys that switch the sound for each dialog kind; written by setDialogSound and
	 * pushed to DialogManager.
	 */
	public static final String INFO_DIALOG_SOUND = "INFO_DIALOG_SOUND";
	public static final String WARNING_DIALOG_SOUND = "WARNING_DIALOG_SOUND";
	public static final String ERROR_DIALOG_SOUND = "ERROR_DIALOG_SOUND";
	
	public static final String USER_LANGUAGE = "USER_LANGUAGE";
	public static final String FRAC_SEPARATOR = "FRAC_SEPARATOR";
	public static final String _1000_SEPARATOR = "1000_SEPARATOR";
	public static final String STARTING_DAY_OF_WEEK = "STARTING_DAY_OF_WEEK";
	public static final String HELLOSOUND = "HELLOSOUND";
	
	public static final String IPP_ACCOUNT_ACTIVE = "IPP_ACCOUNT_ACTIVE";

	/**
	 * Style keys copied into static fields of the page title and panel UI classes, in the
	 * constructor and again on every readConfiguration.
	 */
	public static final String TITLE_FONTSIZE = "TITLE_FONTSIZE";
	public static final String TITLE_ALIGNMENT = "TITLE_ALIGNMENT";
	public static final String TITLE_TEXTCOLOR = "TITLE_TEXTCOLOR";
	public static final String SCREEN_BACKGROUND = "SCREEN_BACKGROUND";
	
	// update minimum delay, default = 60sec;
	private static final long MIN_DELAY = Integer.parseInt(System.getProperty("bje.cp.settings.mintime","60000"));
	
	/**
	 * Builds the helper objects before any configuration is parsed. The title and background
	 * statics are set here from whatever node is current, and refreshed later in
	 * readConfiguration. ExtendedTemperature gets the factory's bundle context.
	 */
	public SettingsWrapper(String type, int id, ApplicationFactory factory)
	{
		super(type, id, factory);
		// The factory must be this bundle's Activator; otherwise the cast throws
		// ClassCastException.
		activator = (Activator) factory;
		
		tds = new TimeDateSettings(activator, this);
		dialogSettings = new DialogSettings(this);
		
		timeSync = new TimeSync(this);
		// TimeSync gets the activator's timer now; setTimeService can replace it later.
		timeSync.setTimerService(activator.timer);
		timeKNXSend = new TimeKNXSend(this);
		
		KPageTitleUIImpl.TITLE_FONTSIZE = getInt(TITLE_FONTSIZE, -1);
		KPageTitleUIImpl.TITLE_ALIGNMENT = getInt(TITLE_ALIGNMENT, -1);
		KPageTitleUIImpl.TITLE_TEXTCOLOR = getColor(TITLE_TEXTCOLOR, null);
		KPanelUIImpl.SCREEN_BACKGROUND = getColor(SCREEN_BACKGROUND, null);
		
		if (Logger.isDebugOn())
			debug("new Settings Wrapper, config: " + currentNode);
		
		temperature = new ExtendedTemperature(this, factory.getBundleContext());
	}
	
	/**
	 * read the configuration as soon as the bundle context is available
	 */
	@Override
	public void setBundleContext(BundleContext bc)
	{
		// Runs readConfiguration, through configurationInitted, only when a context arrives and no
		// root node exists yet; later contexts do not reread.
		super.setBundleContext(bc);
		if (bc != null && root == null)
			// no configuration yet, read it
			configurationInitted();
	}
	
	@Override
	public synchronized void configurationUpdated()
	{
		// The change came from one of this class's own setters. Consume the flag and skip, because
		// the cache already holds the value.
		if (localModification)
		{
			localModification = false;
			if (Logger.isDebugOn())
				debug("skip local modification");
			return;
		}
		
		// Set for the whole update so that checkConfigDateTime applies a changed DATE_VALUE or
		// TIME_VALUE to the system clock. During the initial read it stays false, and the values
		// are only recorded.
		checkDateTimeChanged = true;
		
		boolean projectUpdating = Boolean.getBoolean("com.zennotec.update");
		if (Logger.isDebugOn())
			Logger.debug("System Settings, projectUpdate="+projectUpdating+
					", appState: " + getAppState() + " configuration Updated: " + root);
		// In app state 3, outside a project update, the configuration is reread directly through
		// configurationInitted instead of through the parent's update path.
		if (getAppState() == 3 && !projectUpdating)
		{
			// so that we can read the config for date and time :)
			if (Logger.isDebugOn())
				debug("settings configuration saved, do not update gui");
			
			configurationInitted();
		}
		else
		{
			if (Logger.isDebugOn())
				debug("settings configuration update");
			super.configurationUpdated();
		}
		
		checkDateTimeChanged = false;
	}
	
	@Override
	public synchronized void configurationInitted()
	{
		// The same one-shot skip as in configurationUpdated, so a local write is not parsed again.
		if (localModification)
		{
			localModification = false;
			if (Logger.isDebugOn())
				Logger.debug("System Settings: Skip Local Modification");
			return;
		}
		
		super.configurationInitted();
		
		readConfiguration();
	}
	
	@Override
    public synchronized void setConfig(ConfigNode rootNode)
    {
    	// Null nodes are ignored, so an existing configuration is kept.
    	if (rootNode != null)
    		super.setConfig(rootNode);
    }

    /*
     * read the current configuration.
     */
	public synchronized void readConfiguration()
	{
		// Reads every setting in one pass, capturing each old value just before the field is
		// reread. Errors are logged and the rest of the method still runs. It then posts one admin
		// event per changed value, registers the services, and sets up KNX time sending, NTP sync
		// and the rebooter.
		if (Logger.isDebugOn())
			Logger.debug("System Settings read configuration");
		
		// no configuration yet, add defaults
		if (root == null)
		{
			// Seeds a node with defaults when there is none: the default time zone, system
			// language 5 (which createSystemLanguage maps to en), button click on, user language
			// en and volume 50.
			root = new ConfigNode();
			currentNode = root;
			root.setName("CP-SYS-PREFS");
			root.setProperty(TIMEZONE, TimeZones.getTimeZoneId(32));
			root.setProperty(SYSTEM_LANGUAGE, new Byte((byte)5));
			root.setProperty(BUTTON_CLICK, Boolean.TRUE);
			root.setProperty(USER_LANGUAGE, "en");
			root.setProperty("DEFAULT_VOL", new Byte((byte)50));
		}
		
		// set watermarks
		System.setProperty("bje.cp.watermarks", ""+watermarksEnabled());
		
		// Long-press delay clamped to 100..1000 with default 500, written straight into the static
		// used by all push buttons.
		int longPushTime = getInt("LONG_PUSH_TIME", 100, 1000, 500);
		KPushButton.LONG_PRESS_DELAY = longPushTime;

		// Before-values compared after parsing to decide which events to post. Each one is
		// overwritten from its field just before the field is reread. If parsing throws earlier,
		// the initial value here is what gets compared.
		String oldTimeZoneId = null;
		double oldLongitude = Double.MIN_VALUE;
		double oldLatitude = Double.MIN_VALUE;
		byte oldTimeFormat = -1;
		byte oldDateFormat = -1;
		byte oldTempUnit = -1;
		byte oldSystemLanguage = -1;
		String oldUserLanguage = null;
		char oldFracSeparator = ' ';
		char oldThousandsSeparator = ' ';
		String oldButtonClick = null;
		int oldFirstDayOfWeek = Integer.MIN_VALUE;
		int oldReturnTimeout = -1;
		int oldMasterVolume = -1;
		boolean oldTimeLapseMode = false;
		
		// Dialog defaults used if parsing fails before they are read: info sound off, warning and
		// error sounds on, and info dialogs hidden after 10 seconds.
		boolean infoDialogSound = false;
		boolean warningDialogSound = true;
		boolean errorDialogSound = true;
		// whether info dialogs are hidden automatically
		boolean infoDialogAutohide = true;
		// number of seconds after which info dialogs will auto hide
		int autohideTimeout = 10;
		
		try
		{

			// parse the configuration
			
            temperature.readConfiguration();
            
            oldReturnTimeout = returnStartPageTimeout;
            // Range 0..3600 seconds, with 0 meaning never; values 1..9 are raised to 10, so a
            // configured 5 becomes 10.
            returnStartPageTimeout = getInt("RETURN_START_TIMEOUT", 0, 3600, 60); // seconds
            if (returnStartPageTimeout > 0 && returnStartPageTimeout < 10)
            	returnStartPageTimeout = 10;
            returnToAppType = getString("$RETURN_PAGE_TYPE", "CP-WELCOME");
            returnToAppId = getInt("$RETURN_PAGE_ID", -1);
            
            oldTimeLapseMode = timeLapseMode;
            // Applied to the shared CurrentTime singleton on every read, whether it changed or
            // not.
            timeLapseMode = getBoolean("TIME_LAPSE_MODE", false);
            // set the Timelapse
            CurrentTime currentTime = CurrentTime.getInstance();
            currentTime.setEnabledTimeLapseMode(timeLapseMode);
            
            oldTimeZoneId = timeZoneId;
			timeZoneId = getString(TIMEZONE, TimeZones.getTimeZoneId(32));
			// TimeZone.getTimeZone returns GMT for an unknown id, so timeZoneId is replaced by the
			// resolved id; setDefault changes the zone for the whole JVM.
			tz = TimeZone.getTimeZone(timeZoneId);
			timeZoneId = tz.getID();
			TimeZone.setDefault(tz);
			
			if (Logger.isTimeDebugOn())
				Logger.debugTime("Current Time Zone: " + timeZoneId + " = " + tz.getDisplayName());
			
			oldLongitude = longitude;
			longitude = getDouble(ASTRO_LONGITUDE, 0.0);
			oldLatitude = latitude;
			latitude = getDouble(ASTRO_LATITUDE, 0.0);
			
			oldTimeFormat = timeFormat;
			// The system property is refreshed at once, while DateUtils is told only later, and
			// only if the value changed.
			timeFormat = getByte(TIME_FORMAT, 1,3,(byte)1); 
			
			// update the time format system property
			updateTimeFormatSystemProperty();
			
			oldDateFormat = dateFormat;
			dateFormat = getByte(DATE_FORMAT, 1, 3, (byte)1);
			
			oldTempUnit = tempUnit;
			tempUnit = getByte(TEMP_UNIT, 1, 2, (byte)1); // 1 Celsius
						
			// The default list has 22 tags; its order is the order offered in getProperties and
			// passed to UserLanguages.
			String aloc = getString("$AVAILABLE_LANGUAGES", "en,de,ar,zh,cs,da,nl,et,fi,fr,el,iw,it,lt,no,pl,ru,sk,sl,es,sv,tr");
			StringTokenizer st = new StringTokenizer(aloc, ",");
			locales = new String[st.countTokens()];
			for (int i = 0; i < locales.length; i++)
				locales[i] = st.nextToken();
			
			oldSystemLanguage = systemLanguage;
			// The range 1..22 matches the cases in createSystemLanguage; any other value would
			// fall to the default locale there.
			systemLanguage = getByte(SYSTEM_LANGUAGE, 1, 22, (byte)5);
			
			// rythmos right-to-left fix (1 = arabic, 9 = hebrew)
			System.setProperty("bje.cp.rtl.system", 
					(systemLanguage == 1 || systemLanguage == 9) 
					? "true" : "false");
			
			sLocale = createSystemLanguage();
			if (Logger.isDebugOn())
				debug("System language: " + systemLanguage + ", locale: " + sLocale);
			
			oldUserLanguage = userLanguage;
			// Any tag is accepted here; createUserLanguage falls back to the default locale for
			// shapes it does not handle.
			userLanguage = getString(USER_LANGUAGE, "en");
			
			// rythmos right-to-left fix
			System.setProperty("bje.cp.rtl.user", 
					(userLanguage.startsWith("ar") || userLanguage.startsWith("iw") ) 
					? "true" : "false");
			
			uLocale = createUserLanguage();
			// i think we need this, so that other components can use Locale.getDefault() without a change
			Locale.setDefault(uLocale);
			// this should trigger rythmos to use the new locale
			if (Logger.isDebugOn())
				debug("User language: " + userLanguage + ", locale: " + uLocale);

			// The new index is sent to datapoint 1 only on a change, so rereading the same
			// language sends nothing.
			if (userLanguage != null && !userLanguage.equals(oldUserLanguage))
				sendRequest(1, new Integer(UserLanguages.getUserLanguageIndex(userLanguage)));
			
			oldFracSeparator = fracSeparator;
			// A byte outside the switch cases leaves the previous separator in place.
			byte fs = getByte(FRAC_SEPARATOR, 1,2, (byte)1);
			switch (fs)
			{
			case 1: 
				fracSeparator = ',';
				break;
			case 2:
				fracSeparator = '.';
				break;
			}
			
			oldThousandsSeparator = thousandsSeparator;
			byte ths = getByte(_1000_SEPARATOR, 1,2, (byte)2);
			switch (ths)
			{
			case 1: 
				thousandsSeparator = ',';
				break;
			case 2:
				thousandsSeparator = '.';
				break;
			}
			
			oldButtonClick = buttonClick;
			boolean buttonClickEnabled = getBoolean(BUTTON_CLICK, true);
			// Enabled maps to a fixed sound file name, and disabled to an empty string rather than
			// null.
			buttonClick = buttonClickEnabled ? "08_touchFB_master_stereo.wav" : "";
			helloSound = getString(HELLOSOUND, "identify.wav");
			
			oldMasterVolume = masterVolume;
			// Range 0..100 with default 50; this is the same key that setMasterVolume and
			// updateMasterVolume write.
			masterVolume = getInt("DEFAULT_VOL", 0, 100, 50);
			
			KPageTitleUIImpl.TITLE_FONTSIZE = getInt(TITLE_FONTSIZE, -1);
			KPageTitleUIImpl.TITLE_ALIGNMENT = getInt(TITLE_ALIGNMENT, -1);
			KPageTitleUIImpl.TITLE_TEXTCOLOR = getColor(TITLE_TEXTCOLOR, null);
			KPanelUIImpl.SCREEN_BACKGROUND = getColor(SCREEN_BACKGROUND, null);
			
			oldFirstDayOfWeek = firstDayOfWeek;
			// The config uses 1=Monday..7=Sunday; for example, 7 becomes Calendar.SUNDAY (1),
			// which is also pushed to DateUtils.
			int configDay = getByte(STARTING_DAY_OF_WEEK, 1, 7, (byte)1);
			firstDayOfWeek = configWeekDayToCalendarDay(configDay);
			DateUtils.setStartingDayOfWeek(firstDayOfWeek);
			
			
            infoDialogSound = getBoolean(INFO_DIALOG_SOUND, false);
            warningDialogSound = getBoolean(WARNING_DIALOG_SOUND, true);
            errorDialogSound = getBoolean(ERROR_DIALOG_SOUND, true);
            
            infoDialogAutohide = getBoolean("AUTO_HIDE_INFO_DIALOGS", true);
            // this is the value in seconds
            autohideTimeout = getInt("INFO_DIALOG_TIMEOUT", 1, 3600, 10);
			
			// set the TimeDate values and compare them with the previous ones
			checkConfigDateTime();
			
		}
		
		catch(Throwable t)
		{
			error("Error while initting configuration", t);
			// no roll back, just continue and read all before
			// sending notification
		}
		
		// The astro handler is refreshed on every read with the current coordinates and zone,
		// whether or not they changed.
		notifyAstroHandler();
		
		if (oldTimeLapseMode != timeLapseMode)
			sendAdminEvent("com/zennotec/settings/time_lapse_mode_modified");
		
		if (oldLongitude != longitude)
			sendAdminEvent("com/zennotec/settings/longitude_modified");
		if (oldLatitude != latitude)
			sendAdminEvent("com/zennotec/settings/latitude_modified");
		
		// DateUtils is updated only on a change, unlike the time format system property set
		// earlier.
		if (oldTimeFormat != timeFormat)
		{
			DateUtils.setTimeFormat(timeFormat);
			sendAdminEvent("com/zennotec/settings/time_format_modified");
		}
		if (oldDateFormat != dateFormat)
		{
			DateUtils.setDateFormat(dateFormat);
			sendAdminEvent("com/zennotec/settings/date_format_modified");
		}
		if (oldTempUnit != tempUnit)
			sendAdminEvent("com/zennotec/settings/temp_unit_modified");
		if (oldFracSeparator != fracSeparator)
		{
			NumberUtils.setFractionSeparator(fracSeparator);
			sendAdminEvent("com/zennotec/settings/frac_separator_modified");
		}
		if (oldThousandsSeparator != thousandsSeparator)
		{
			NumberUtils.setThousandsSeparator(thousandsSeparator);
			sendAdminEvent("com/zennotec/settings/thousands_separator_modified");
		}
		if (!buttonClick.equals(oldButtonClick))
			sendAdminEvent("com/zennotec/settings/button_click_modified");
		if (oldFirstDayOfWeek != firstDayOfWeek)
			sendAdminEvent("com/zennotec/settings/first_day_of_week_modified");
		if (oldReturnTimeout != returnStartPageTimeout)
			sendAdminEvent("com/zennotec/settings/pin_on_top_timeout_modified");
		if (oldMasterVolume != masterVolume)
			sendAdminEvent("com/zennotec/settings/master_volume_modified");
		if (oldSystemLanguage != systemLanguage)
			sendAdminEvent("com/zennotec/settings/system_language_modified");
		if (userLanguage != null && !userLanguage.equals(oldUserLanguage))
		{
			if (Logger.isDebugOn())
				debug("user language changed current:" + userLanguage + ", previous: " + oldUserLanguage);
			sendAdminEvent("com/zennotec/settings/user_language_modified");
		}
		
		// Dialog preferences are applied to DialogManager on every read, not only when they
		// change.
		DialogManager.getInstance().setPlayInfoDialogSound(infoDialogSound);
		DialogManager.getInstance().setPlayWarningDialogSound(warningDialogSound);
		DialogManager.getInstance().setPlayErrorDialogSound(errorDialogSound);
		DialogManager.getInstance().setInfoDialogAutohide(infoDialogAutohide);
        DialogManager.getInstance().setInfoDialogAutohideTimeout(autohideTimeout);
		
		
		// Each service is registered at most once; the null checks keep later reads from
		// registering duplicates. This instance is published as SystemSettings and as
		// SettingsProvider, and tds and dialogSettings as further SettingsProvider services.
		if (sreg == null)
			sreg = activator.bc.registerService(SystemSettings.class.getName(), this, emptyProperties);
		
	    // Compares resolved ids, so two spellings that resolve to the same zone post no event.
	    if (timeZoneId != null && !timeZoneId.equals(oldTimeZoneId))
	        sendAdminEvent("com/zennotec/settings/timezone_modified");
	    	    
		if (sreg2 == null)
			sreg2 = activator.bc.registerService(SettingsProvider.class.getName(), this, emptyProperties);

		if (sreg3 == null)
			sreg3 = activator.bc.registerService(SettingsProvider.class.getName(), tds, emptyProperties);
				
		if (dialogSettingsReg == null)
			dialogSettingsReg = activator.bc.registerService(SettingsProvider.class.getName(), dialogSettings, emptyProperties);
		
		// start the KNX time send if applicable
		sendType = getByte("SEND_TIME", 1,3, (byte)1);
		// send local time on KNX bus, if enabled
		if (sendType == TIME_SEND_NORECEIVE){
			if (Logger.isTimeDebugOn())
				Logger.debugTime("start KNX time send ");
			timeKNXSend.start();
		}
		else
		{
			if (Logger.isDebugOn())
				Logger.debug("no KNX time send ");
			timeKNXSend.stop();
		}
		
		// SOURCE_SYNC_TIME takes the values 1..3, matching the TIME_SYNC constants.
		syncType = getByte("SOURCE_SYNC_TIME", 1,3, (byte)1);
	    ntpServer1 =  getString("NTPSERVER_URL1", null);
	    ntpServer2 = getString("NTPSERVER_URL2", null);
	    syncInterval = getInt("NTPSERVER_SYNC_INTVL", 1440);
	    // An out-of-range positive interval is only logged and is still used. Negative values skip
	    // the check because they are taken as seconds.
	    if(syncInterval >= 0 && (syncInterval < 60 || syncInterval > 1440)) {
	        Logger.error("Property NTPSERVER_SYNC_INTVL = " + syncInterval + " not in valid range: [60,1440]");
	    }
	    // in seconds; default = 60
	    deviation = getInt("TOLERATED_DEVIATION", 60, 300, 60);
	    if (syncType == TIME_SYNC_NTP)
        {
	    	if (Logger.isTimeDebugOn())
	    		Logger.debugTime("start sync with NTP servers " + ntpServer1 + ", " + ntpServer2 + ", interval: " + 
	    				syncInterval + " minutes, tollerance: " + deviation);
	    	// Converts to seconds: 1440 minutes gives 86400, while -30 gives 30 seconds.
	    	timeSync.start(syncInterval < 0 ? -syncInterval : syncInterval * 60);

        }
        else
        {
        	if (Logger.isDebugOn())
        		Logger.debug("no sync from NTP servers ");
        	// For KNX sync nothing is started here; handleRequest applies incoming date and time
        	// datapoints when receive mode is also set.
        	timeSync.stop();
        	if (syncType == TIME_SYNC_KNX && sendType == TIME_RECEIVE_NOSEND && Logger.isTimeDebugOn())
        		Logger.debugTime("listen for KNX time change");
        }
		
		// start the Rebooter
		if (rebooter == null) rebooter = new Rebooter(this, activator.bc);
		// init runs on every read, not only after creation.
		rebooter.init();
			
	}

	/**
	 * update the time format system property
	 */
	private void updateTimeFormatSystemProperty() {
		
		// Set both here and by setTimeFormat, so the property follows the field in both paths.
		System.setProperty("bje.cp.time.format", String.valueOf(timeFormat));
	}
	
	/**
	 * shift the day values from the configuration (1=Monday,...,7=Sunday) to java calendar
	 */
	private int configWeekDayToCalendarDay(int weekDay) {

		// Unknown values fall through the default label into case 1 and map to Monday.
		switch (weekDay)
        {
        default:
        case 1: return Calendar.MONDAY;
        case 2: return Calendar.TUESDAY;
        case 3: return Calendar.WEDNESDAY;
        case 4: return Calendar.THURSDAY;
        case 5: return Calendar.FRIDAY;
        case 6: return Calendar.SATURDAY;
        case 7: return Calendar.SUNDAY;
        }
	}
	
	/**
	 * Check if the System time/date is in sync with application configuration.
	 * If not, set system date/time with configuration.
	 * 
	 * @throws Exception 
	 */
	private void checkConfigDateTime() throws Exception
	{
		// Compares DATE_VALUE and TIME_VALUE with the keys stored by the last read, and a
		// difference moves the system clock only while checkDateTimeChanged is set. Date and time
		// fields go into one Calendar that starts at now, so a time-only change keeps today's
		// date, and a date-only change keeps the current time.
		boolean dateChanged = false;
		boolean timeChanged = false;
		long systemTime = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		long oldConfigDate = configDate;
		String dateString = getString(DATE_VALUE, null);
		if (Logger.isDebugOn())
			debug("Date from Configuration ---> " + dateString);
		// On the initial read, a missing date stores the current millis as the key, so any date
		// configured later compares as different.
		if (!checkDateTimeChanged && dateString == null)
		{
			// if we don't have config date use current time
			configDate = systemTime;
		}
		
		if (dateString != null)
		{
			// Accepts three layouts: d-m-y, m/d/y and d.m.y. A string that has three tokens for
			// none of these separators throws, which ends readConfiguration's try block.
			StringTokenizer tokenizer = new StringTokenizer(dateString, "-");
			int day;
			int month;
			int year;
			if (tokenizer.countTokens() == 3)
			{
				day = Integer.parseInt(tokenizer.nextToken());
				month = Integer.parseInt(tokenizer.nextToken());
				year = Integer.parseInt(tokenizer.nextToken());
			}
			else
			{
				tokenizer = new StringTokenizer(dateString, "/");
				if (tokenizer.countTokens() == 3)
				{
					// format: month/day of month/year
					month = Integer.parseInt(tokenizer.nextToken());
					day = Integer.parseInt(tokenizer.nextToken());
					year = Integer.parseInt(tokenizer.nextToken());
				}
				else
				{
					// should be dots as separators
					tokenizer = new StringTokenizer(dateString, ".");
					if (tokenizer.countTokens() == 3)
					{
						day = Integer.parseInt(tokenizer.nextToken());
						month = Integer.parseInt(tokenizer.nextToken());
						year = Integer.parseInt(tokenizer.nextToken());
					}
					else
						throw new IllegalArgumentException("Not valid configuration date: " + dateString);
				}
			}
			
			// A comparison key only, not a timestamp: day 5, month 3 and year 20 give 5 + 93 +
			// 7320 = 7418.
			configDate = day + month * 31 + year * 366;
			// After resetConfigDate the old key is Long.MIN_VALUE, which no parsed key can equal,
			// so a KNX date write always lands on the calendar.
			if (checkDateTimeChanged && (configDate != oldConfigDate))
			{
				
				cal.set(Calendar.DAY_OF_MONTH, day);
				// Calendar months are zero based, so config month 3 is set as 2.
				cal.set(Calendar.MONTH, month - 1);
				cal.set(Calendar.YEAR, year);
				
				dateChanged = true;
				
				if (Logger.isTimeDebugOn())
					Logger.debugTime("date changed, current time: " + new Date() + "config values: " +
						configDate + " (" + dateString + ") == " + oldConfigDate);
				
			}
			else
			{
				if (Logger.isDebugOn())
					debug("date not changed: " + configDate + " (" + dateString + ") = " + oldConfigDate);
			}
			
		}
		
		long oldCurrentTime = configTime;
		String timeString = getString(TIME_VALUE, null);
		if (Logger.isDebugOn())
			debug("Time from Configuration ---> " + timeString);
		if (!checkDateTimeChanged && timeString == null)
		{
			// if we don't have config time use current time
			configTime = systemTime;
		}
		
		if (timeString != null)
		{
			// Expects exactly h:m:s; fewer tokens make nextToken throw NoSuchElementException,
			// which is caught in readConfiguration.
			StringTokenizer tokenizer = new StringTokenizer(timeString, ":");
			int hours = Integer.parseInt(tokenizer.nextToken());
			int minutes = Integer.parseInt(tokenizer.nextToken());
			int seconds = Integer.parseInt(tokenizer.nextToken());
			// A comparison key: 8:9:1 gives 1 + 540 + 11520 = 12061.
			configTime = seconds + minutes * 60 + hours * 24 * 60;

			// Read before any time fields are set; millis is used only in the debug message below.
			Date d = cal.getTime();
			long millis = d.getTime();
			
			if (checkDateTimeChanged && (configTime != oldCurrentTime))
			{
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, minutes);
				cal.set(Calendar.SECOND, seconds);
				
				timeChanged = true;
				
				if (Logger.isTimeDebugOn())
					Logger.debugTime("time changed, current time: " + new Date() + "config values: " +
							configTime + "==" + timeString + "==" +	oldCurrentTime);
				
			}
			else
			{
				if (Logger.isDebugOn())
					debug("time not changed: " + configTime + "=" + new Date(millis));
			}
			
		}
		
		// One millis value carries both parts, and setSystemTimeDate is told which of them
		// changed.
		if (timeChanged || dateChanged)
		{
			// use only if we have date and/or time changes
			Date d = cal.getTime();
			long millis = d.getTime();
			
			// update the system time
			setSystemTimeDate(millis, timeChanged, dateChanged);
		}
   
	}
	
	// set the linux system date/time through the firmware service
	private void setLinuxDateTime(long millis) throws Exception
	{ 
		// we need to add the time in hh:mm:ss and the date in dd/mm/yyyy
		Calendar cal = DateUtils.getGMTCalendar();
		// Fields are taken from a GMT calendar, so the firmware receives UTC clock values; for
		// example, local 10:00 in a zone at +2 becomes 8:00.
		Date d = new Date(millis);
		cal.setTime(d);
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);
		int ss = cal.get(Calendar.SECOND);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero based; adding 1 gives 1..12 for the firmware call.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		if (Logger.isTimeDebugOn())
		{
			Logger.debugTime("!!! Update linux with time (ms): " + millis +
				"\n(date): " + new Date(millis) + "\n(GMT): " + hh + ":" + mm + 
				"'" + ss + ", " + day + "/" + month + "/" + year);
		}
		
		// Looked up on each call. A missing handler is reported by throwing, which
		// setSystemTimeDate catches and logs.
		ServiceReference ref = activator.bc.getServiceReference(FirmwareHandler.class.getName());
		FirmwareHandler fh = (FirmwareHandler) activator.bc.getService(ref);
		
		if (fh != null)
		{
			fh.adjustSystemTime(hh, mm, ss, day, month, year);
		}
		else
			throw new Exception("Can't set system date/time. Firmware service not available.");
	}
	
	
	/**
	 * Sends the day of week, hour and minute of local time to datapoint 4 as a DPTime; the seconds
	 * are always sent as 0.
	 */
	protected void sendKNXTime()
	{
		Calendar c = Calendar.getInstance();
		if (Logger.isTimeDebugOn())
			Logger.debugTime("KNX send current Time " + c.getTime());
		
		int day = toKNXDayOfWeek(c);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		sendRequest(4, new DPTime(day, hour, minute, 0));
	}

	/**
	 * Sends the local date to datapoint 3, with the month shifted to 1..12 and the year cut to its
	 * last two digits by % 100.
	 */
	protected void sendKNXDate()
	{
		Calendar c = Calendar.getInstance();
		if (Logger.isTimeDebugOn())
			Logger.debugTime("KNX send current Date " + c.getTime());
		
		int day = c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR) % 100;

		sendRequest(3, new DPDate(day, month, year));

	}

	/**
	 * KNX: 1=Monday,...,7=Sunday
	 * Java calendar: 1=Sunday, 2=Monday,...
	 */
	protected static int toKNXDayOfWeek(Calendar c)
	{
		// Calendar Sunday (1) becomes 0 and is remapped to 7; Monday (2) becomes 1.
		int knxDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (knxDay == 0)
			knxDay = 7;
		return knxDay;
	}
	
	private static boolean isLinux()
	{
		// Defaults to "linux" when os.name is unset, so that case takes the firmware path; the
		// match ignores case and may appear anywhere in the name.
		String operatingSystemName = System.getProperty("os.name", "linux");
		operatingSystemName = operatingSystemName.toLowerCase();
		int ind = operatingSystemName.indexOf("linux");
		return (ind != -1);
	}
	
    /**
     * Determine whether the app is running in preview.
     */
    public boolean isPreviewMode()
    {
        // When true, setSystemTimeDate runs no clock command on non-Linux systems.
        return Boolean.getBoolean("cp.preview");
    }
	
	/**
	 * Applies the time first, then the date. On Linux one firmware call sets both from millis, so
	 * the date step makes no second call when the time was just set. On Windows it runs cmd.exe
	 * time and date. In preview mode neither runs, but the events are still posted. A failure is
	 * logged and returns, which skips the remaining step and its event.
	 */
	private void setSystemTimeDate(long millis, boolean timeChanged, boolean dateChanged)
	{
	    if (timeChanged)
	    {
	        if (Logger.isTimeDebugOn())
	            Logger.debugTime("Set system time " + millis + " = " + new Date(millis));
	        
	        try
	        {
	        	if (isLinux())
	        		setLinuxDateTime(millis);
	        	else if (!isPreviewMode())
	        	{
	        		// Windows
	  	            Calendar c = Calendar.getInstance();
	  	            // Builds unpadded h:m:s from the local calendar, for example 8:9:1, as the
	  	            // argument to the time command.
	  	            c.setTime(new Date(millis));
	  				String timeValue = c.get(Calendar.HOUR_OF_DAY) +
	  							":" + c.get(Calendar.MINUTE) + ":"
	  							+ c.get(Calendar.SECOND);
	  				String[] commandArray = new String[] { "cmd.exe", "/c", "time", timeValue };
	  				TerminalMonitoredProcess process = new TerminalMonitoredProcess(commandArray,
	  		        																1000L,
	  		        																true,
	  		        																null);
	  				// Blocks in waitMax until the command ends; the 5000 ms limit goes to the
	  				// timer listener, which destroys a command that is still running.
	  				waitMax(process, 5000L);
	  				
	  				if (Logger.isDebugOn())
	  					debug("windows time after change: " + new Date());
	  				
	            }
	        }
	        catch (Exception ex)
	        {
	            error("Can't change the System time.", ex);
	            return;
	        }
	        
	     // notify at the end
	     	sendAdminEvent("com/zennotec/settings/current_time_modified");
	        // The new time is echoed to KNX only in send mode, so time received from KNX is not
	        // sent back.
	        if (sendType == TIME_SEND_NORECEIVE)
	        	sendKNXTime();
	    }
	    
	    if (dateChanged)
	    {
	        if (Logger.isTimeDebugOn())
	            Logger.debugTime("Set system date " + millis + " = " + new Date(millis));
	        
	        try
	        {
	        	if (isLinux())
	        	{
	        		if (timeChanged) // after setting the linux time
	        		{
	        			if (Logger.isDebugOn()) // we can't set again linux time
	        				debug("Do not set again linux date, when we set the time " + 
	        						millis + " = " + new Date(millis));
	        		}
	        		else
	        			setLinuxDateTime(millis);
	        	}
	        	else if (!isPreviewMode())
        		{
	        		// Windows
	  	        	Calendar c = Calendar.getInstance();
					c.setTime(new Date(millis));
					int year = c.get(Calendar.YEAR);
					
					// DD-MM-YYYY format
					String dateValue = c.get(Calendar.DAY_OF_MONTH) +
								"-" + (c.get(Calendar.MONTH) + 1) + "-"
								+ year;
					
					// Passed to cmd /c date as unpadded day-month-year.
					String[] commandArray = new String[] { "cmd.exe", "/c", "date", dateValue };
					
					TerminalMonitoredProcess process = new TerminalMonitoredProcess(commandArray,
		        																	1000L,
		        																	true,
		        																	null);
					waitMax(process, 5000L);
					
					if (Logger.isDebugOn())
	  					debug("windows time after change: " + new Date());
	            }
	        }
	        catch (Exception ex)
	        {
	            error("Can't change the System date.", ex);
	            return;
	        }
	        
	     // notify at the end
	     	sendAdminEvent("com/zennotec/settings/current_date_modified");
	        // The same echo rule as for time, sending the date datapoint.
	        if (sendType == TIME_SEND_NORECEIVE)
	        	sendKNXDate();
	    }
	}
	
	// wait for change for max X msec; if it doesn't succeed then kill the app
	private void waitMax(final TerminalMonitoredProcess process, long msLimit) throws InterruptedException
	{
		// Registers a timer listener that, when fired, destroys the process if it is still running
		// and then prints its exit value; errors in the callback are only printed. The calling
		// thread meanwhile blocks in waitFor.
		timerService.addNotifyListener(new TimerListener()
			{
	
				public void timer(int event)
				{
					try
					{
						if (process.isRunning())
						{
							System.out.println("System date/time change didnot succceed, stop trying");
							process.destroy();
						}
						int exitValue = process.exitValue();
						// isRunning should be false here
						System.out.println("System date/time change process finished with exitValue: " + exitValue);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
		
			}, 10, 0, msLimit, 1);
		
		// block until the process ends
		process.waitFor();
	}

	/**
	 * Looked up on each call; returns null when no EventAdmin is registered.
	 */
	private EventAdmin getEventAdmin()
	{
		ServiceReference ref = activator.bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null)
			return (EventAdmin) activator.bc.getService(ref);
		return null;
	}
	
	/**
	 * Posts asynchronously with no properties, so receivers get only the topic; without EventAdmin
	 * the event is dropped.
	 */
	private void sendAdminEvent(String topic)
	{
		// send OSGi event for others
		if (Logger.isDebugOn())
			Logger.debug("System settings sending event: " + topic);
		
		// make sure we don't get a NPE if no event Admin is available
		EventAdmin ea = getEventAdmin();
		if (ea == null)
		{
			if (Logger.isDebugOn())
				Logger.debug("System Settings no Event Admin, skip event for " + topic);
			return;
		}
		
		ea.postEvent(new Event(topic, null));
	}

	public TimeZone getTimeZone()
	{
	    return tz;
	}

	public double getLatitude()
	{
	    return latitude;
	}

	public double getLongitude()
	{
	    return longitude;
	}

	/**
	 * False for 2, the value that setFahrenheit(true) stores.
	 */
	public boolean isCelsius()
	{
	    return tempUnit == 1;
	}

	public Locale getUserLanguage()
	{
	    return uLocale;
	}

	public Locale getSystemLanguage()
	{
		return sLocale;
	}

	/**
	 * returns the configured return to start page timeout, 0 means 'Never'
	 */
	public int getReturnToStartPageTimeout()
	{
		return returnStartPageTimeout;
	}
	
	public int getMasterVolume()
	{
		return masterVolume;
	}
	
	/**
	 * Updates the field at once, but writes DEFAULT_VOL only when the database already holds a
	 * tree named from type and id joined by an underscore. Lookup errors are logged, and the save
	 * is skipped.
	 */
	public void setMasterVolume(int vol)
	{
		masterVolume = vol;
		
		boolean saveProp = false;
		String [] rootDBTree = new String[]{type+"_"+id};
		try {
			if (ConfigDBUtils.db != null && ConfigDBUtils.db.isPresent(rootDBTree))
				saveProp = true;
		}
		catch(Throwable t)
		{
			Logger.error("Problem with system settings config", t);
		}
		
		if (saveProp)
			saveConfigProperty(new String[]{type}, "DEFAULT_VOL", new Byte((byte)vol));
	}
	
	/**
	 * Used for datapoint 7; unlike setMasterVolume, it saves without checking the database. Values
	 * 0..100 fit the byte cast unchanged.
	 */
	private void updateMasterVolume(int volume)
	{
		masterVolume = volume;
		
		saveConfigProperty(new String[]{type}, "DEFAULT_VOL", new Byte((byte)volume));
	}

	/**
	 * returns the last configuration
	 */
	public String getReturnPageType()
	{
		return returnToAppType;
	}
	
	/**
	 * returns the last configuration, may be -1
	 */
	public int getReturnPageId()
	{
		return returnToAppId;
	}
	
	/**
	 * creates the Locale-object from the configured user language. When the
	 * user-language can't be parsed the default locale is used as fall-back.
	 */
	private Locale createUserLanguage()
	{
		
		// Splits on underscores. "de" gives a language-only locale, "de_CH" adds a country, and
		// three parts add a variant. An empty tag, or four or more parts, gives the current
		// default locale.
		StringTokenizer st = new StringTokenizer(userLanguage,"_");
		Locale cachedLocale;
		int ct = st.countTokens();
		if (ct == 1)				// language
		{
			String language = st.nextToken();
			cachedLocale = new Locale(language,"");
		}
		else if (ct == 2)			// language + country
		{
			String language = st.nextToken();
			String country = st.nextToken();
			cachedLocale = new Locale(language, country);
		}
		else if (ct == 3)			// language + country + variant
		{
			String language = st.nextToken();
			String country = st.nextToken();
			String variant = st.nextToken();
			cachedLocale = new Locale(language, country, variant);
		}
		else
		{
			// this can be anything else!
			cachedLocale = Locale.getDefault();
		}
		return cachedLocale;
	}

	
	/**
	 * creates the Locale-object from the configured system language. When the
	 * system-language is unknown the default locale is used as fall-back.
	 */
	private Locale createSystemLanguage()
	{
		Locale cachedSystemLocale;
		// The case numbers match the SYSTEM_LANGUAGE selection values 1..22 built in
		// getProperties; 1 and 9 are the codes checked for right-to-left in readConfiguration.
		switch (systemLanguage)
		{
		case 1:
			cachedSystemLocale = new Locale("ar", "");
			break;
		case 2:
			cachedSystemLocale = new Locale("zh", "");
			break;
		case 3:
			cachedSystemLocale = new Locale("da", "");
			break;
		case 4:
			cachedSystemLocale = new Locale("de", "");
			break;
		case 5:
			cachedSystemLocale = new Locale("en", "");
			break;
		case 6:
			cachedSystemLocale = new Locale("fi", "");
			break;
		case 7:
			cachedSystemLocale = new Locale("fr", "");
			break;
		case 8:
			cachedSystemLocale = new Locale("el", "");
			break;
		case 9:
			cachedSystemLocale = new Locale("iw", "");
			break;
		case 10:
			cachedSystemLocale = new Locale("it", "");
			break;
		case 11:
			cachedSystemLocale = new Locale("nl", "");
			break;
		case 12:
			cachedSystemLocale = new Locale("no", "");
			break;
		case 13:
			cachedSystemLocale = new Locale("pl", "");
			break;
		case 14:
			cachedSystemLocale = new Locale("ru", "");
			break;
		case 15:
			cachedSystemLocale = new Locale("sv", "");
			break;
		case 16:
			cachedSystemLocale = new Locale("es", "");
			break;
		case 17:
			cachedSystemLocale = new Locale("cs", "");
			break;
		case 18:
			cachedSystemLocale = new Locale("tr", "");
			break;
		case 19:
			cachedSystemLocale = new Locale("sk", "");
			break;
		case 20:
			cachedSystemLocale = new Locale("lv", "");
			break;
		case 21:
			cachedSystemLocale = new Locale("lt", "");
			break;
		case 22:
			cachedSystemLocale = new Locale("et", "");
			break;
		default:
			cachedSystemLocale = Locale.getDefault();
			break;
		}
		return cachedSystemLocale;
	}

	public char getFracSeparator()
	{
		return fracSeparator;
	}

	public char getThousandsSeparator()
	{
		return thousandsSeparator;
	}

	public String getButtonClick()
	{
		return buttonClick;
	}

	public String getHelloSound()
	{
		return helloSound;
	}

	/**
	 * returns the starting day of week as java calendar constant
	 */
	public int getFirstDayOfWeek()
	{
		return firstDayOfWeek;
	}

	/**
	 * Dispatches datapoint values: 0 is the temperature unit, 1 and 6 the user language, 2 and 5 a
	 * temperature refresh, 3 and 4 KNX date and time, 7 the volume, and 8 to 10 the dialog sounds.
	 * Any other id is ignored.
	 */
	public void handleRequest(int dpId, Object value)
	{
		if (Logger.isDebugOn())
			Logger.debug("Received datapoint " + dpId + " value=" + value);
		
		if (dpId == 0)
		{
			setFahrenheit((Boolean)value);
		}
		else if (dpId == 1)
		{
			setUserLanguage(((Number)value).intValue());
		}
		else if (dpId == 6)
		{
			setUserLanguage((DPLanguage) value);	
		}		
		else if (dpId == 2 || dpId == 5)
		{
			// temperature sensors
			ExtendedTemperature temperature = this.temperature;
			if (temperature != null)
				temperature.refreshTemperatures();
		}
		else if (dpId == 3)
		{
			// KNX date, no need to send changes to knx
			if (syncType == SettingsWrapper.TIME_SYNC_KNX &&
					sendType == SettingsWrapper.TIME_RECEIVE_NOSEND)
			{
				// do we try to change too fast?
				long tickInterval = Time.getTick() - dateLastChangedStamp;
				// MIN_DELAY defaults to 60000 from bje.cp.settings.mintime and is compared with
				// tick differences, so a second date within that span is dropped.
				if (tickInterval < MIN_DELAY)
				{
					if (Logger.isTimeDebugOn())
						Logger.debugTime("Ignore KNX Date change, time interval from last change is " +
							tickInterval + ", which is bellow the limit " + MIN_DELAY);
					return;
				}
				// The stamp is updated only for accepted values. The d-m-y string built here is
				// parsed back by the '-' branch of checkConfigDateTime.
				dateLastChangedStamp = Time.getTick();
				DPDate d = (DPDate) value;
				StringBuffer sb = new StringBuffer(8);
				sb.append(d.getDay());
				sb.append('-').append(d.getMonth());
				sb.append('-').append(d.getYear());
				
				setCurrentDate(sb.toString());
			}
			else
				if (Logger.isTimeDebugOn())
					Logger.debugTime("Ignore KNX Date change, sync type is not KNX receive");
		}
		else if (dpId == 4)
		{
			// KNX time, no need to send changes to knx
			
			if (syncType != SettingsWrapper.TIME_SYNC_KNX ||
					sendType != SettingsWrapper.TIME_RECEIVE_NOSEND)
			{
				if (Logger.isTimeDebugOn())
					Logger.debugTime("Ignore KNX time change, sync type is not KNX receive");
				return;
			}
			
			// do we try to change too fast?
			long tickInterval = Time.getTick() - timeLastChangedStamp;
			
			// The same throttle as for the date, using its own stamp, so date and time limit each
			// other separately.
			if (tickInterval < MIN_DELAY)
			{
				if (Logger.isTimeDebugOn())
					Logger.debugTime("Ignore KNX Time change, time interval from last change is " +
						tickInterval + ", which is bellow the limit " + MIN_DELAY);
				return;
			}
			
			// check if the value exceeds the maximal configured deviation
			DPTime d = (DPTime) value;
			// The KNX time is placed on today's date before comparing. For example, with deviation
			// 60, 10:00:30 against 10:00:00 is 30 s off and is ignored, while 10:02:00 is applied.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, d.getHours());
			cal.set(Calendar.MINUTE, d.getMinutes());
			cal.set(Calendar.SECOND, d.getSeconds());
			long knxTime = cal.getTime().getTime();
			long timeDiff = knxTime - System.currentTimeMillis();
			// time diff in seconds
			long secondsDiff  = timeDiff/1000;
			if (Logger.isTimeDebugOn())
				Logger.debugTime("KNX time: " + knxTime + ", difference to currentTime " + secondsDiff + 
						" seconds, tollerated max: " + deviation);
			
			if (Math.abs(secondsDiff) <= deviation)
			{
				if (Logger.isTimeDebugOn())
					Logger.debugTime("Ignore KNX Time change, system time deviation: " + secondsDiff);
				return;
			}
		
			
			// Builds the h:m:s string that setCurrentTime expects; it reaches the TIME_VALUE
			// branch of checkConfigDateTime.
			timeLastChangedStamp = Time.getTick();
			StringBuffer sb = new StringBuffer(8);
			sb.append(d.getHours());
			sb.append(':').append(d.getMinutes());
			sb.append(':').append(d.getSeconds());
			
			setCurrentTime(sb.toString());
		}
		else if (dpId == 7)
		{
			// master volume
			if (value != null && (value instanceof Number))
				updateMasterVolume(((Number)value).intValue());
		}
        else if (dpId == 8)
        {
            // The Boolean is unboxed directly; the property names match the constants checked in
            // setDialogSound.
            setDialogSound("INFO_DIALOG_SOUND", ((Boolean) value).booleanValue());
        }
        else if (dpId == 9)
        {
            setDialogSound("WARNING_DIALOG_SOUND", ((Boolean) value)
                    .booleanValue());
        }
        else if (dpId == 10)
        {
            setDialogSound("ERROR_DIALOG_SOUND", ((Boolean) value)
                    .booleanValue());
        }

	}

	/**
	 * set a new time zone
	 */
	synchronized void setTimezone(String tzId)
	{
		// Runtime state is set first, then localModification, so the configuration write that
		// follows is skipped once on the way back. The raw id goes to the node, and the resolved
		// id to the field.
		timeZoneId = tzId;
		
        tz = TimeZone.getTimeZone(timeZoneId);
        timeZoneId = tz.getID();
        TimeZone.setDefault(tz);

		localModification = true;
		// Written both to the cached root node and through setProperty on the CP-SYS-PREFS path;
		// modify then refreshes the registration properties.
		root.setProperty(TIMEZONE, tzId);
		setProperty(new String[]{"CP-SYS-PREFS"}, TIMEZONE, tzId);
		notifyAstroHandler();
		modify();
	}
	
	/**
	 * The same write pattern as setTimezone. The astro handler is told at once, because the
	 * configuration callback for this write is skipped.
	 */
	synchronized void setLogitude(double longitude)
	{
		this.longitude = longitude;
		
		localModification = true;
		root.setProperty(ASTRO_LONGITUDE, new Double(longitude));
		setProperty(new String[]{"CP-SYS-PREFS"}, ASTRO_LONGITUDE, new Double(longitude));
		notifyAstroHandler();
		modify();
	}
	
	/**
	 * Like setLogitude, but for latitude.
	 */
	synchronized void setLatitude(double latitude)
	{	
		this.latitude = latitude;
		
		localModification = true;
		root.setProperty(ASTRO_LATITUDE, new Double(latitude));
		setProperty(new String[]{"CP-SYS-PREFS"}, ASTRO_LATITUDE,
				new Double(latitude));
		notifyAstroHandler();
		modify();
	}
	
	/**
	 * Updates the system property at once; DateUtils.setTimeFormat is called only from
	 * readConfiguration.
	 */
	synchronized void setTimeFormat(byte format)
	{
		this.timeFormat = format;
		
		// update the time format system property
		updateTimeFormatSystemProperty();

		localModification = true;
		root.setProperty(TIME_FORMAT, new Byte(format));
		setProperty(new String[]{"CP-SYS-PREFS"}, TIME_FORMAT, new Byte(format));
		modify();
	}
	
	/**
	 * Posts no event and does not call DateUtils; only readConfiguration does those.
	 */
	synchronized void setDateFormat(byte format)
	{
		this.dateFormat = format;
		
		localModification = true;
		root.setProperty(DATE_FORMAT, new Byte(format));
		setProperty(new String[]{"CP-SYS-PREFS"}, DATE_FORMAT, new Byte(format));
		modify();
	}

	/**
	 * sets the temperature unit from the datapoint value
	 */
	synchronized void setFahrenheit(boolean b)
	{
		// True stores 2 and false stores 1, the values that isCelsius tests.
		this.tempUnit = b ? (byte) 2 : (byte) 1;
		
		localModification = true;
		root.setProperty(TEMP_UNIT, new Byte(tempUnit));
		setProperty(new String[]{"CP-SYS-PREFS"}, TEMP_UNIT, new Byte(tempUnit));
		modify();
		
		// if using extended temperature, update the temperature unit
		ExtendedTemperature temperature = this.temperature;
		if (temperature != null)
		{
			temperature.updateTemperatureUnit();
		}
	}

	/**
	 * Writes the flag, then pushes it to DialogManager for the three known keys; any other
	 * property is only stored.
	 */
	synchronized void setDialogSound(String property, boolean enabled)
	{
		Object value = enabled ? Boolean.TRUE : Boolean.FALSE;
		localModification = true;
		root.setProperty(property, value);
		setProperty(new String[]{"CP-SYS-PREFS"}, property, value);
		modify();
		
		if(INFO_DIALOG_SOUND.equals(property))
            DialogManager.getInstance().setPlayInfoDialogSound(enabled);
		else if (WARNING_DIALOG_SOUND.equals(property))
		    DialogManager.getInstance().setPlayWarningDialogSound(enabled);
		else if (ERROR_DIALOG_SOUND.equals(property))
		    DialogManager.getInstance().setPlayErrorDialogSound(enabled);
	    }
	    
	/**
	 * Updates the right-to-left property, but sLocale is not rebuilt here; only readConfiguration
	 * does that.
	 */
	synchronized void setSystemLanguage(byte language)
	{
		systemLanguage = language;
		
		localModification = true;
		// rythmos right-to-left fix (1 = arabic, 9 = hebrew)
		System.setProperty("bje.cp.rtl.system", 
				(systemLanguage == 1 || systemLanguage == 9) 
				? "true" : "false");

		root.setProperty(SYSTEM_LANGUAGE, new Byte(language));
		setProperty(new String[]{"CP-SYS-PREFS"}, SYSTEM_LANGUAGE, new Byte(language));
		modify();
	}

	/**
	 * Maps the datapoint 1 index to a tag from locales while holding the lock, then delegates; a
	 * null result leaves the language unchanged.
	 */
	void setUserLanguage(int b)
	{
		String temp;
		synchronized (this)
		{
			temp = UserLanguages.getUserLanguage(b,locales);
		}
		setUserLanguage(temp, "DP1", "" + b);
	}
	
	/**
	 * The datapoint 6 form, with the same resolution and delegation as the index form.
	 */
	void setUserLanguage(DPLanguage language)
	{
		String temp;
		synchronized (this)
		{
			temp = UserLanguages.getUserLanguage(language,locales);
		}
		setUserLanguage(temp, "DP6", language.getAsString());	
	}

	/**
	 * The old value is read before the lock is taken. The node write happens inside the lock,
	 * while modify and the change event run after it. Unlike readConfiguration, nothing is sent
	 * back to datapoint 1.
	 */
	private void setUserLanguage(String temp, String debugDP, String debugDPValue)
	{
		String oldUserLanguage = userLanguage;
		synchronized (this)
		{
			if (temp == null)
				return;
			userLanguage = temp;
			uLocale = createUserLanguage();
			// i think we need this, so that other components can use
			// Locale.getDefault() without a change
			Locale.setDefault(uLocale);
			// this should trigger rythmos to use the new locale
			if (Logger.isDebugOn())
				debug(debugDP + " " + debugDPValue + " = user language: " +	userLanguage + ", locale: " + uLocale);
			
			// rythmos right-to-left fix
			System.setProperty("bje.cp.rtl.user", 
    			(userLanguage.startsWith("ar") || userLanguage.startsWith("iw") ) 
    			? "true" : "false");
			
			localModification = true;
			root.setProperty(USER_LANGUAGE, userLanguage);
			setProperty(new String[]{"CP-SYS-PREFS"}, USER_LANGUAGE, userLanguage);
		}

		modify();
		if (userLanguage != null && !userLanguage.equals(oldUserLanguage))
		{
			if (Logger.isDebugOn())
				debug(debugDP + " changed user language: " + userLanguage + ", previous: "	+ oldUserLanguage);
			sendAdminEvent("com/zennotec/settings/user_language_modified");
		}
	}

	/**
	 * time has a string like 8:9:1
	 * @param time
	 */
	private synchronized void setCurrentTime(String time)
	{
		if (Logger.isTimeDebugOn())
			Logger.debugTime("KNX Changing Time to " + time);
		// Unlike the other setters, localModification stays false, so the configuration callback
		// is not skipped. Resetting configTime makes checkConfigDateTime see a change even when
		// the same time is written twice.
		resetConfigTime();
		root.setProperty(TIME_VALUE, time);
		setProperty(new String[]{"CP-SYS-PREFS"}, TIME_VALUE, time);
		modify();
		
	}

	private synchronized void setCurrentDate(String date)
	{
		if (Logger.isTimeDebugOn())
			Logger.debugTime("KNX Changing Date to " + date);
		// The same pattern as setCurrentTime, using the date key.
		resetConfigDate();
		root.setProperty(DATE_VALUE, date);
		setProperty(new String[]{"CP-SYS-PREFS"}, DATE_VALUE, date);
		modify();
		
	}
	
	/**
	 * Pushes latitude, longitude and time zone together, and does nothing while no astro handler
	 * is set.
	 */
	void notifyAstroHandler()
	{
		AstroHandler ah = activator.astroHandler;
		if (ah != null)
		{
            ah.setAstroConfiguration(latitude, longitude, tz);
		}
	}

	/**
	 * The two-argument form uses "Default.Text" as the second fallback key.
	 */
	public String getLocalizedProperty(String property, String defValue)
	{
		return getLocalizedProperty(property, "Default.Text", defValue);
    }
	
	/**
	 * Tries the property key, then defKey, then defValue; without a resource provider it reads the
	 * configuration instead. A miss is detected by reference equality with the key passed in.
	 */
	private String getLocalizedProperty(String property, String defKey, String defValue)
	{
		if (resourceProvider != null)
		{
			String value = resourceProvider.getString(
					new String[]{"CP-SYS-PREFS"},
					property);
			
			// in case of error resources provider will return : property
			if (value == property)
			{
				value = resourceProvider.getString(
						new String[]{"CP-SYS-PREFS"},
						defKey);
				// in case of error resources provider will return : property
				if (value == defKey)
					return defValue;
			}
			return value;
		}
		else
			return getString(property, defValue);
	}
	

	public static void debug(String s)
	{
		Logger.debug(s);
	}

	public static void error(String s, Throwable t)
	{
		Logger.error(s,t);
	}

	/**
	 * Stops and nulls the time helpers and the rebooter before unregistering the four services and
	 * disposing the temperature support.
	 */
	public void dispose()
	{
		super.dispose();
		timerService = null;
		timeSync.dispose();
		timeSync = null;
		timeKNXSend.dispose();
		timeKNXSend = null;
		if (rebooter != null){
			rebooter.dispose();
			rebooter = null;
		}
		
		if (sreg != null)
			sreg.unregister();
		
		if (sreg2 != null)
			sreg2.unregister();

		if (sreg3 != null)
			sreg3.unregister();
		
		if (dialogSettingsReg != null)
		{
			dialogSettingsReg.unregister();
			dialogSettingsReg = null;
		}
		
		if (temperature != null)
		{
			temperature.dispose();
			temperature = null;
		}
	}

	/**
	 * Setting the same empty properties again refreshes the SystemSettings registration, which
	 * OSGi reports to listeners as a modified service.
	 */
	private void modify()
	{
		if (sreg != null)
			sreg.setProperties(emptyProperties);
	}

	public synchronized void deactivate()
	{
		super.deactivate();
	}

	public synchronized void activate()
	{
		super.activate();
	}
	
	public StateNode getState()
	{
		StateNode ssNode = new StateNode();
		ssNode.setName("CP-SYS-PREFS");

		StateNode dp = new StateNode();
		ssNode.addChild(dp);
		dp.setName("DATA_POINTS");
		for (int i = 0; i < 6; i++)
		{
			byte[] dpValue = this.getDataPointRawValue(i);
			dp.setProperty("@DS_VALUE" + i, dpValue);
		}
		return ssNode;
	}

	
	public String getCategoryName()
	{
		return getTitle();
	}

	/**
	 * Builds editor descriptors for seven settings, with display names and choice labels localised
	 * on each call. The returned order differs from the build order: the IPP account entry comes
	 * last.
	 */
	public SystemProperty[] getProperties()
	{
		// Update SystemLanguage Property
		SystemProperty systemLanguageProperty = new SystemProperty(new Byte(
				(byte) 5));
		systemLanguageProperty.setDisplayName(getLocalizedProperty(SYSTEM_LANGUAGE
				+ ".DISPLAY_NAME"));
		systemLanguageProperty.setEditorType(65);
		systemLanguageProperty.setJavaType(1);
		systemLanguageProperty.setConfigKey(SYSTEM_LANGUAGE);
		// 22 choices with values 1..22, labelled from SYSTEM_LANGUAGE.1 through
		// SYSTEM_LANGUAGE.22.
		String[] selectionNames = new String[22];
		Object[] selectionValues = new Object[22];
		for (int i = 0; i < 22; i++)
		{
			selectionNames[i] = getLocalizedProperty(SYSTEM_LANGUAGE + "."
					+ (i + 1));
			selectionValues[i] = new Byte((byte) (i + 1));
		}
		systemLanguageProperty.setSelectionNames(selectionNames);
		systemLanguageProperty.setSelectionValues(selectionValues);
		systemLanguageProperty.setLocation(0, 0);

		// Update UserLanguage Property
		SystemProperty userLanguageProperty = new SystemProperty("en");
		userLanguageProperty.setDisplayName(getLocalizedProperty(USER_LANGUAGE
				+ ".DISPLAY_NAME"));
		
		userLanguageProperty.setEditorType(65);
		userLanguageProperty.setJavaType(32);
		userLanguageProperty.setConfigKey(USER_LANGUAGE);
		// The choices follow the locales array, so readConfiguration must have filled it first.
		selectionNames = new String[locales.length];
		selectionValues = new Object[locales.length];
		for (int i = 0; i < locales.length; i++)
		{
			selectionNames[i] = getLocalizedProperty(USER_LANGUAGE + "."
					+ locales[i]);
			selectionValues[i] = locales[i];
			if (Logger.isDebugOn())
				debug(selectionValues[i].getClass().getName());

		}
		userLanguageProperty.setSelectionNames(selectionNames);
		userLanguageProperty.setSelectionValues(selectionValues);
		userLanguageProperty.setLocation(199, 0);

		// Update Dec Separator Property
		SystemProperty decSeparatorProperty = new SystemProperty(new Byte(
				(byte) 1));
		decSeparatorProperty.setDisplayName(getLocalizedProperty(FRAC_SEPARATOR
				+ ".DISPLAY_NAME"));
		decSeparatorProperty.setEditorType(4);
		decSeparatorProperty.setJavaType(1);
		decSeparatorProperty.setConfigKey(FRAC_SEPARATOR);
		// Values 1 and 2 match the switch in readConfiguration: 1 is ',' and 2 is '.'.
		decSeparatorProperty.setSelectionNames(new String[] { ",", "." });
		decSeparatorProperty.setSelectionValues(new Object[] {
				new Byte((byte) 1), new Byte((byte) 2) });
		decSeparatorProperty.setLocation(399, 81);

		// Update Thousands Separator Property
		SystemProperty thosandsSeparatorProperty = new SystemProperty(new Byte(
				(byte) 2));
		thosandsSeparatorProperty.setDisplayName(getLocalizedProperty(_1000_SEPARATOR
				+ ".DISPLAY_NAME"));
		thosandsSeparatorProperty.setEditorType(4);
		thosandsSeparatorProperty.setJavaType(1);
		thosandsSeparatorProperty.setConfigKey(_1000_SEPARATOR);
		thosandsSeparatorProperty.setSelectionNames(new String[] { ",", "." });
		thosandsSeparatorProperty.setSelectionValues(new Object[] { new Byte((byte) 1), new Byte((byte) 2) });
		thosandsSeparatorProperty.setLocation(399, 162);

		// Update Button Click Property
		SystemProperty buttonClickProperty = new SystemProperty(Boolean.TRUE);
		buttonClickProperty.setDisplayName(getLocalizedProperty(BUTTON_CLICK
				+ ".DISPLAY_NAME"));
		buttonClickProperty.setEditorType(4);
		buttonClickProperty.setJavaType(0);
		buttonClickProperty.setConfigKey(BUTTON_CLICK);
		String[] names = new String[2];
		names[0] = getLocalizedProperty(BUTTON_CLICK + ".OFF");
		names[1] = getLocalizedProperty(BUTTON_CLICK + ".ON");
		buttonClickProperty.setSelectionNames(names);
		Boolean[] values = new Boolean[] { Boolean.FALSE, Boolean.TRUE };
		buttonClickProperty.setSelectionValues(values);
		buttonClickProperty.setLocation(599, 0);
		
		// IPP account
		SystemProperty ippAccountActive = new SystemProperty(Boolean.TRUE);
		ippAccountActive.setDisplayName(getLocalizedProperty(IPP_ACCOUNT_ACTIVE + ".DISPLAY_NAME"));
		ippAccountActive.setConfigKey(IPP_ACCOUNT_ACTIVE);
		ippAccountActive.setEditorType(4);
		ippAccountActive.setJavaType(0); 
		String [] ippOptions = new String[2];
		ippOptions[0] =getLocalizedProperty(IPP_ACCOUNT_ACTIVE+".NO");
		ippOptions[1] = getLocalizedProperty(IPP_ACCOUNT_ACTIVE+".YES");
		ippAccountActive.setSelectionNames(ippOptions);
		ippAccountActive.setSelectionValues(new Boolean[]{Boolean.FALSE,Boolean.TRUE});
		ippAccountActive.setLocation(599, 81);

		
		// Update Beginning Day of Week Property
        SystemProperty startingDayOfWeekProperty = new SystemProperty(
                new Byte((byte) (1)));
        startingDayOfWeekProperty
                .setDisplayName(getLocalizedProperty(STARTING_DAY_OF_WEEK
                        + ".DISPLAY_NAME"));
        startingDayOfWeekProperty
                .setEditorType(4);
        startingDayOfWeekProperty.setJavaType(1);
        startingDayOfWeekProperty.setConfigKey(STARTING_DAY_OF_WEEK);
        startingDayOfWeekProperty
                .setSelectionNames(new String[] {
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".MONDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".TUESDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK
                                + ".WEDNESDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".THURSDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".FRIDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".SATURDAY"),
                        getLocalizedProperty(STARTING_DAY_OF_WEEK + ".SUNDAY") });
        // The values use the configuration numbering 1=Monday..7=Sunday, not Calendar constants.
        startingDayOfWeekProperty
                .setSelectionValues(new Object[] { new Byte((byte) (1)),
                        new Byte((byte) (2)), new Byte((byte) (3)),
                        new Byte((byte) (4)), new Byte((byte) (5)),
                        new Byte((byte) (6)), new Byte((byte) (7)) });
        startingDayOfWeekProperty.setLocation(399, 0);

		return new SystemProperty[] { systemLanguageProperty,
				userLanguageProperty, decSeparatorProperty,
				thosandsSeparatorProperty, buttonClickProperty,
				startingDayOfWeekProperty, ippAccountActive
		};
	}

	public DefaultCPConfigurable getCPConfigurable()
	{
		return this;
	}

	/**
	 * Forwards the timer to whichever helpers exist; waitMax uses the stored timer, so this must
	 * be called before a clock command runs.
	 */
	public void setTimeService(Timer timer)
	{
		this.timerService = timer;
		if (timeKNXSend != null)
			timeKNXSend.setTimerService(timer);
		if (timeSync != null)
			timeSync.setTimerService(timerService);
	}
	
	/**
	 * forward the skin loaded state to the extended temperature support
	 */
	public void setSkinLoaded(boolean isSkinLoaded)
	{
		ExtendedTemperature temperature = this.temperature;
		if (temperature != null)
			temperature.setSkinLoaded(isSkinLoaded);
	}

	/**
	 * read the time from the given server, fall back to the firmware NTP client
	 */
	private long checkNTPServer(String server) throws Exception
	{
		// First asks DateUtils directly, and on any failure falls back to the firmware handler's
		// NTP query; only a failure of the second attempt reaches the caller. The result is
		// treated as epoch milliseconds.
		try
		{
		if(Logger.isDebugOn())
			debug("trying to connect to TIME server "+server);
		long ntpTime = DateUtils.getNTPServerTime(server);
		if (Logger.isTimeDebugOn())
			Logger.debugTime("TIME server: "+server+" -> " + ntpTime + " seconds = " + new Date(ntpTime));
		return ntpTime;
		}
		catch (Throwable t)
		{
		if(Logger.isDebugOn())
			debug("trying to connect to NTP server "+server);
		long ntpTime = activator.fh.getNTPServerTime(server);
		if (Logger.isTimeDebugOn())
			Logger.debugTime("NTP server: "+server+" -> " + ntpTime + " seconds = " + new Date(ntpTime));
		return ntpTime;
		}
	}
	
	/**
	 * read the time from the configured NTP servers and correct the system time
	 * if it deviates more than tolerated
	 */
	
	public void checkNTPServers()
	{
		// Does nothing unless NTP sync is configured.
		if (syncType != TIME_SYNC_NTP){
			return;
		}
	    // 0 means neither server answered, which skips any correction.
	    long ntpTime = 0;
	    try
        {
	        ntpTime = checkNTPServer(ntpServer1);
        }
	    catch (Throwable t)
	    {
	    	if (Logger.isDebugOn())
	    		Logger.error("Cannot read time from NTP server1 " + ntpServer1, t);
	    	try
	        {
		        ntpTime = checkNTPServer(ntpServer2);
	        }
		    catch (Throwable e)
		    {
		    	if (Logger.isDebugOn())
		    		Logger.error("Cannot read time from NTP server2 " + ntpServer2, e);
		    }
        }
	    try{
	    	if (ntpTime > 0)
	    	{
	    		// compare to system time
	    		long timeDiff = ntpTime - System.currentTimeMillis();
	    		long secondsDiff  = timeDiff/1000;
	    		if (Logger.isTimeDebugOn())
	    			Logger.debugTime("NTP time: " + ntpTime + ", difference to currentTime " + secondsDiff + 
	    					" seconds, tollerated max: " + deviation);
	    		
	    		// update system time -> sync
	    		if (Math.abs(secondsDiff) > deviation)
	    		{
	    			if (Logger.isTimeDebugOn())
	    				Logger.debugTime("correct system time");
	    			
	    			// do system sync -> windows / linux
	    			setSystemTimeDate(ntpTime, true, true);
	    			if (Logger.isTimeDebugOn())
	    				Logger.debugTime("system time changed");
	    		}
	    		else
	    		{
	    			if (Logger.isTimeDebugOn())
	    				Logger.debugTime("system time is correct");
	    		}
	    		
	    	}
	    }
	    catch (Throwable t)
	    {
	    	Logger.error("TODO fix this problem: updating the time/date", t);
	    }
	    
    }

	/**
	 * default is true, only if we have a property with value false then don't preview the files
	 */
	public boolean isFilePreview()
	{
		// Only an explicit false disables this; a missing key gives true. root must be set before
		// the call.
		Boolean value = (Boolean) root.getProperty("FILE_PREVIEW");
		if (value == null)
		{
			return true;
		}
		return value.booleanValue();
	}
    
    /**
     * default is true, only if we have a property with value false then don't enable watermarks.
     * 
     * @return whether watermarks are enabled
     */
    public boolean watermarksEnabled()
    {
        // The same rule as isFilePreview; readConfiguration copies the result into
        // bje.cp.watermarks on every read.
        Boolean value = (Boolean)root.getProperty("WATERMARK");
        if (value == null)
        {
            return true;
        }
        return value.booleanValue();
    }
	
	/**
	 * return the Activator for the bundle context in case it is needed
	 */
	public Activator getActivator()
	{
		return activator;
	}
	
	@Override
	public boolean shouldReActivateApp()
	{
		return true;
	}
	

	public boolean isEnabledTimeLapseMode()
	{
		return timeLapseMode;
	}
	
	/**
	 * invalidate the value for configDate -> readConfiguration() should reload date
	 */
	void resetConfigDate()
	{
		// Long.MIN_VALUE is also the initial value, and no parsed key can equal it, so the next
		// date read always counts as changed.
		configDate = Long.MIN_VALUE;
	}

	/**
	 * invalidate the value for config time -> readConfiguration() should reload it again
	 */
	void resetConfigTime()
	{
		// The same sentinel for the time key, set by setCurrentTime before it writes TIME_VALUE.
		configTime = Long.MIN_VALUE;
	}

	public Timer getTimerService() 
	{
		return this.timerService;
	}

}
