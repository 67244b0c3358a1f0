/*
 * Holds the panel's system settings: time zone, locales, formats, separators, temperature unit,
 * sound volumes and time synchronisation. It applies them to the JVM, to sound channels and to the
 * firmware, and announces each change as an EventAdmin event. configurationInitted is the central
 * step: it reads every key from the config node, compares each value with its previous copy, posts
 * events for the differences and starts or stops the NTP and KNX time helpers. Data point requests
 * reach handleRequestSync, directly or queued through the task runner. Setters persist a value
 * with saveConfigProperty and call modify; the KNX time and date setters instead save the value
 * and rerun configurationInitted, which applies it to the system clock.
 */
package com.zennotec.cp.impl.app.settings;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;
import com.zennotec.cp.app.settings.TemperatureListener;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.sound.OutputDeviceSelector;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.utils.CurrentTime;
import com.zennotec.cp.sys.utils.DPTaskRunner;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zennotec.cp.sys.utils.DimmingCallback;
import com.zennotec.cp.sys.utils.DimmingUtils;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.zennotec.cp.sys.utils.TimeZones;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Acts at once as the settings service registered under SystemSettings, as a data point task
 * callback, as a sound channel listener, as an OSGi event handler and as a framework listener.
 * Most state lives in plain fields that configurationInitted refreshes from the configuration
 * node. Getters only return those cached copies.
 */
public class CPSysPrefsService extends ApplicationService
	implements SystemSettings, SystemPreferences,
		DPTaskRunner.DPTaskCallback, SoundChannel.SoundChannelListener,
		EventHandler, FrameworkListener
{
	/*## PREFERENCES ##*/
	private static final String WARNING_INVALID_TIME = "WARNING.INVALID.TIME";
	/**
	 * Keys of the localized warnings that postInvalidTimeDateWarning posts when a time or a date
	 * is rejected.
	 */
	private static final String WARNING_INVALID_DATE = "WARNING.INVALID.DATE";
	/**
	 * Localization keys for the on and off labels, shared by the button click entries and the
	 * dialog sound entries.
	 */
	private static final String BUTTON_CLICK_ON = "BUTTON_CLICK.ON";
	private static final String BUTTON_CLICK_OFF = "BUTTON_CLICK.OFF";

	/*
	* Identifers for the tree structure
	*/
	public static final String CP_SYS_PREFS = "CP-SYS-PREFS";

	/**
	 * Configuration path handed to every saveConfigProperty call, so each persisted value lands
	 * under the CP-SYS-PREFS node.
	 */
	public static final String TREE[] = { CP_SYS_PREFS };

	public static final String CP_WELCOME = "CP-WELCOME";

	/**
	 * Codes for the SOURCE_SYNC_TIME key. configurationInitted reads that key in the range
	 * TIME_SYNC_NO..TIME_SYNC_NTP, and only TIME_SYNC_NTP starts the NTP helper.
	 */
	public final static byte TIME_SYNC_NO = 1;
	public final static byte TIME_SYNC_KNX = 2;
	public final static byte TIME_SYNC_NTP = 3;

	/**
	 * Codes for the SEND_TIME key. Only TIME_SEND_NORECEIVE starts periodic KNX sending, and only
	 * TIME_RECEIVE_NOSEND, together with TIME_SYNC_KNX, lets KNX date and time data points reach
	 * the system clock.
	 */
	public final static byte TIME_NOSEND_NORECEIVE = 1;
	public final static byte TIME_SEND_NORECEIVE = 2;
	public final static byte TIME_RECEIVE_NOSEND = 3;

	/*
	* The service registration used to modify the service state
	*/
	private ServiceRegistration sreg;

	/*
	* Selected time zone - specified as a string
	*/
	private String timeZoneId;

	/*
	* The TimeZone instance itself
	*/
	private TimeZone tz;

	/*
	* The astronomic latitude
	*/
	private double latitude;

	/*
	* The astronomic longitude
	*/
	private double longitude;

	/*
	* The format of the time - 1 is 24 hour HH:MM, 2 is 12 hour HH:MM with AM/PM
	*/
	private byte timeFormat;

	/*
	* The format of the date - 1 is DD.MM.YY, 2 is MM.DD.YY, 3 is MM.DD.YYYY
	*/
	private byte dateFormat;

	/*
	* The temperature unit Tunit - 1 is Celsius, 2 is Fahrenheit
	*/
	private byte tempUnit = 1;

	/*
	* The selected system language
	*/
	private byte systemLanguage;

	/*
	* String representation of the user's language
	*/
	private String userLanguage = "en";

	/**
	 * volumeControl 2 turns relative dimming data points into one absolute step, and any other
	 * value starts a stepped dimming run. volumeSteptime, read in 1..10, is multiplied to give the
	 * dimming step period.
	 */
	private byte volumeControl;
	private byte volumeSteptime;

	/*
	* Currently selected locale for system language
	*/
	private java.util.Locale sLocale;

	/*
	* Currently selected locale for user language
	*/
	private java.util.Locale uLocale;

	/**
	 * Shared empty property set used both for the first service registration and for each
	 * setProperties call in modify.
	 */
	private Properties emptyProperties = new Properties();

	/*
	* duration of pushing button that should be simulated
	* back end component
	*/
	private int longPushTime = 500;

	/**
	 * The -1 and null initial values match the defaults configurationInitted passes for these
	 * keys, so both stand for a value that has not been configured.
	 */
	private int titleFontSize = -1;
	private int titleAlignment = -1;
	private String titleTextColor = null;
	private String screenBackground = null;

	/*
	* All supported locales
	*/
	private String[] locales;

	/*
	* fraction separator
	*/
	private char fracSeparator = ',';

	/*
	* thousands separator
	*/
	private char thousandsSeparator = '.';

	/*
	* click sound
	*/
	private String buttonClick = null;

	private String helloSound = null;
	/*
	* Calendar based first day of week: Calendar.MONDAY ...
	*/
	private int firstDayOfWeek = Calendar.MONDAY;

	/**
	 * Time mode fields, overwritten on every configurationInitted run and consulted by the KNX
	 * data point handlers, by setSystemTimeDate and by checkNTPServers.
	 */
	private int sendType = TIME_NOSEND_NORECEIVE;  // default the time is not sent
	private int syncType = TIME_SYNC_NTP;      // default the time is synced through NTP

	/**
	 * Minutes when positive. configurationInitted treats a negative value as seconds, so the
	 * config value -30 starts a 30 second sync period.
	 */
	private int syncInterval = 1440; // default 24h = 24 * 60 min

	/**
	 * Seconds of difference between an external clock and the system clock that are accepted
	 * without changing the system time.
	 */
	private int deviation = 60; // default tollerated deviation = 1min = 60 sec

	private String ntpServer1;
	private String ntpServer2;

	/**
	 * Helpers that run periodic NTP checks and periodic KNX sending. stopApp disposes them and
	 * sets them to null, so setTimeService checks them before use.
	 */
	private TimeSync timeSync;

	private TimeKNXSend timeKNXSend;

	/*
	* 0 means no auto return, values: 0, or [10-3600] in seconds
	*/
	private int returnStartPageTimeout = 60;

	/*
	* The type of the which application/page should be shown
	* on timeout complete (the type of the application) -
	* when timeout is set to non zero
	*/
	private String returnToAppType = CP_WELCOME;

	/*
	* The ID of the application/page which should be shown
	* after return start timeout experise.
	*/
	private int returnToAppId = -1;

	/*
	* Last changed system time
	*/
	private long timeLastChangedStamp;

	/*
	* Last changed system date
	*/
	private long dateLastChangedStamp;

	/*
	* Rebooter
	*/
	private Rebooter rebooter;

	/**
	 * Mirrored into CurrentTime on each configuration run, and a change posts a TIME_LAPSE_MODE
	 * event.
	 */
	private boolean timeLapseMode;

	/**
	 * Both default to true, and the dialog sound data points and the configuration keep them in
	 * step.
	 */
	private boolean warningDialogSound = true;
	private boolean errorDialogSound = true;

	/*
	* temperature calculator to calculate internal /
	* external / average temperature
	*/
	TemperatureCalculator tempCalc = null;

	/*
	* Service which runs set DP requests in separate thread
	*/
	private DPTaskRunner taskRunner = null;

	/**
	 * The factory passed to the constructor, cast to Activator. Its bundle context, firmware
	 * handler, astro handler, sound channels and boolean store are used throughout.
	 */
	protected Activator activator;

	private BundleContext bc = null;

	/**
	 * Registration of this object as an OSGi EventHandler for the update and network topics,
	 * removed in stopApp.
	 */
	ServiceRegistration eventHandlerReg = null;


	/*
	* Configuration property keys
	*/
	public static final String DATE_VALUE = "DATE_VALUE";
	public static final String TIME_VALUE = "TIME_VALUE";

	public static final String BUTTON_CLICK = "BUTTON_CLICK";

	public static final String SYSTEM_LANGUAGE = "SYSTEM_LANGUAGE";
	public static final String TIMEZONE = "TIMEZONE";

	public static final String ASTRO_LONGITUDE = "ASTRO_LONGITUDE";
	public static final String ASTRO_LATITUDE = "ASTRO_LATITUDE";

	public static final String TIME_FORMAT = "TIME_FORMAT";
	public static final String DATE_FORMAT = "DATE_FORMAT";

	public static final String TEMP_UNIT = "TEMP_UNIT";
    public static final String WARNING_DIALOG_SOUND = "WARNING_DIALOG_SOUND";
    public static final String ERROR_DIALOG_SOUND = "ERROR_DIALOG_SOUND";
	public static final String USER_LANGUAGE = "USER_LANGUAGE";

	public static final String FRAC_SEPARATOR = "FRAC_SEPARATOR";
	public static final String _1000_SEPARATOR = "1000_SEPARATOR";

	public static final String STARTING_DAY_OF_WEEK = "STARTING_DAY_OF_WEEK";

	public static final String HELLOSOUND = "HELLOSOUND";

	public static final String IPP_ACCOUNT_ACTIVE = "IPP_ACCOUNT_ACTIVE";

	public static final String TITLE_FONTSIZE = "TITLE_FONTSIZE";

	public static final String TITLE_ALIGNMENT = "TITLE_ALIGNMENT";

	public static final String TITLE_TEXTCOLOR = "TITLE_TEXTCOLOR";

	public static final String SCREEN_BACKGROUND = "SCREEN_BACKGROUND";

	/**
	 * Minimum gap between two accepted KNX date or two accepted KNX time changes, compared with
	 * the difference of Time.getTick values. A non-numeric system property makes Integer.parseInt
	 * throw while the class initialises.
	 */
	private static final long MIN_DELAY = Integer.parseInt(
		System.getProperty("bje.cp.settings.mintime", "60000")
	);

	/*
	* Save the volume control attributes
	*/
	byte outDev;

	/**
	 * Cached mute flags and volumes per sound channel. They are compared with channel state in
	 * channelPropertiesChanged and with incoming data points, so a value equal to the cache is
	 * neither saved nor forwarded again.
	 */
	boolean masterMute;
	byte masterVol;
	boolean systemMute;
	byte systemVol;
	boolean mediaMute;
	byte mediaVol;
	boolean ringMute;
	byte ringVol;
	boolean commMute;
	byte commVol;

	/*
	* define a tolerance for updating system time and date
	*/
	private static int TOLERANCE_SECONDS = Integer.getInteger("bje.cp.settings.tolerance.change", 300);

	/**
	 * With TOLERANCE_SECONDS this bounds the window of the day in which
	 * doesCurrentTimeAllowAdjustment lets the clock be changed.
	 */
	private static final int DAY_IN_SECS = 24 * 60 * 60;

	/**
	 * Each dimming step applies the new system volume to the channel and config, then reports it
	 * on the absolute system volume data point 7. The three callbacks below follow the same
	 * pattern for media (9), ringtone (11) and communication (13).
	 */
	private DimmingCallback systemVolCallback =
		new DimmingCallback() {
			public void handleNewValue(int value)
			{
				CPSysPrefsService.this.handleSystemDPVol((byte)value);
				CPSysPrefsService.this.sendRequest(7, new Byte((byte)value));
			}
		};

	private DimmingCallback mediaVolCallback =
		new DimmingCallback() {
			public void handleNewValue(int value)
			{
				CPSysPrefsService.this.handleMediaDPVol((byte)value);
				CPSysPrefsService.this.sendRequest(9, new Byte((byte)value));
			}
		};

	private DimmingCallback ringVolCallback =
		new DimmingCallback() {
			public void handleNewValue(int value)
			{
				CPSysPrefsService.this.handleRingtoneDPVol((byte)value);
				CPSysPrefsService.this.sendRequest(11, new Byte((byte)value));
			}
		};

	private DimmingCallback commVolCallback =
		new DimmingCallback() {
			public void handleNewValue(int value)
			{
				CPSysPrefsService.this.handleCommunicationDPVol((byte)value);
				CPSysPrefsService.this.sendRequest(13, new Byte((byte)value));
			}
		};

	/**
	 * Creates the service instance that stores the settings
	 * @param bc The bundle context
	 * @param appType The type of the service
	 * @param appId The application ID of the service
	 * @param factory The factory
	*/
	public CPSysPrefsService(BundleContext bc, String appType, int appId, ApplicationFactory factory)
	{
		// The helpers receive this object before the bundle context is stored, so none of them may
		// use the context inside their own constructors through this instance.
		super(appType, appId, factory);
		tempCalc = new TemperatureCalculator(this);
		taskRunner = new DPTaskRunner(this, "CPSysPrefsService");
		this.activator = (Activator)factory;
		timeSync = new TimeSync(this);
		timeKNXSend = new TimeKNXSend(this);
		this.bc = bc;
		// Topics this service handles in handleEvent: update events trigger the WLAN key check,
		// and LAN or WLAN link up events trigger an initial time sync.
		String[] configTopic = {
			"com/zennotec/update",
			"com/zennotec/fwh/lan-up",
			"com/zennotec/fwh/wlan-up"
		};

 		Hashtable configProps = new Hashtable(2);
		configProps.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, configTopic);
		this.eventHandlerReg =
			bc.registerService(
				EventHandler.class.getName(),
				this,
				configProps
			);

		// Bundle 0 is the OSGi system bundle. While it is not yet ACTIVE, the framework listener
		// waits for the STARTED event to run the WLAN key check. Once it is active, no listener is
		// added.
		if (bc.getBundle(0L).getState() != Bundle.ACTIVE) {
		  	bc.addFrameworkListener(this);
		}
	}

	/**
	 * Initialize the default settings
	 */
	public void initDefaultConfiguration()
	{
		// Delegates to configurationInitted, which builds a default root node when none is loaded.
		configurationInitted();
	}

	/**
	 Reads the configuration and updates the channels state.
	*/
	public synchronized void configurationInitted()
	{
		// Synchronized so that configuration runs started by setCurrentTime, setCurrentDate and
		// applySystemPreferences do not interleave.
		if (Logger.isDebugOn()) Logger.debug("System Settings read configuration");
		// The default node sets only a few keys. Every other key falls back to the defaults given
		// in the read calls below.
		if (root == null) {
			root = new ConfigNode();
			root.setName(CP_SYS_PREFS);
			root.setProperty(TIMEZONE, TimeZones.getTimeZoneId(32));
			root.setProperty(SYSTEM_LANGUAGE, new Byte((byte)5)); // english
			root.setProperty(BUTTON_CLICK, Boolean.TRUE);
			root.setProperty(USER_LANGUAGE, "en");
			root.setProperty("DEFAULT_VOL", new Byte((byte)90));
		}

		// The read calls pass key, lower bound, upper bound and default, or key and default.
		this.longPushTime = getInt("LONG_PUSH_TIME", 100, 1000, 500);
		this.titleFontSize = getInt(TITLE_FONTSIZE, -1);
		this.titleAlignment = getInt(TITLE_ALIGNMENT, -1);
		this.titleTextColor = getString(TITLE_TEXTCOLOR, null);
		this.screenBackground = getString(SCREEN_BACKGROUND, null);

		// Sentinel old values. Each real old value is copied inside the try block just before its
		// field is refreshed. If an exception stops the block earlier, the sentinel remains and
		// the comparison after the block treats that setting as changed.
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
		boolean oldTimeLapseMode = false;
		boolean oldWarningDialogSound = true;
		boolean oldErrorDialogSound = true;

		try {
			// The timeout in seconds (0 means no auto return, values: 0, or [10-3600])
			oldReturnTimeout = this.returnStartPageTimeout;
			// 0 disables the automatic return. Other values below 10 are raised to 10, so 5
			// becomes 10 while 0 stays 0.
			this.returnStartPageTimeout = getInt("RETURN_START_TIMEOUT", 0, 3600, 60);
			// if it is not disabled then min is 10 sec.
			if (this.returnStartPageTimeout > 0 && this.returnStartPageTimeout < 10) {
				this.returnStartPageTimeout = 10;
			}

			this.returnToAppType = getString("$RETURN_PAGE_TYPE", CP_WELCOME);
			this.returnToAppId = getInt("$RETURN_PAGE_ID", -1);

			oldTimeLapseMode = this.timeLapseMode;
			this.timeLapseMode = getBoolean("TIME_LAPSE_MODE", false);
			// The time lapse flag is applied to the shared CurrentTime instance before anything
			// else reads the time.
			CurrentTime currentTime = CurrentTime.getInstance();
			currentTime.setEnabledTimeLapseMode(this.timeLapseMode);

			// The time zone is specified as a string
			oldTimeZoneId = this.timeZoneId;
			// The id is replaced by the id of the resolved TimeZone, so later change checks
			// compare the normalised id. The zone also becomes the JVM default used by every
			// Calendar.getInstance call in this class.
			this.timeZoneId = getString(TIMEZONE, TimeZones.getTimeZoneId(32));
			this.tz = TimeZone.getTimeZone(this.timeZoneId);
			this.timeZoneId = this.tz.getID();
			TimeZone.setDefault(this.tz);

			if (Logger.isTimeDebugOn()) {
				Logger.debugTime(
					"Current Time Zone: " + this.timeZoneId + " = " + this.tz.getDisplayName()
				);
			}

			// The astronomic longitude
			oldLongitude = this.longitude;
			this.longitude = getDouble(ASTRO_LONGITUDE, 0.);

			// The astronomic latitude
			oldLatitude = this.latitude;
			this.latitude = getDouble(ASTRO_LATITUDE, 0.);

			// 1 is 24 hour HH:MM. 2 is 12 hour HH:MM AM/PM
			oldTimeFormat = this.timeFormat;
			// The time format is written to a system property at once. DateUtils only gets the new
			// format after the block, and only when it differs.
			this.timeFormat = getByte(TIME_FORMAT, 1, 3, (byte)1);
			updateTimeFormatSystemProperty();

			// 1 is DD.MM.YY. 2 is MM.DD.YY. 3 is MM.DD.YYYY
			oldDateFormat = this.dateFormat;
			this.dateFormat = getByte(DATE_FORMAT, 1, 3, (byte)1);

			// 1 is Celsius. 2 is Fahrenheit
			oldTempUnit = this.tempUnit;
			this.tempUnit = getByte(TEMP_UNIT, 1, 2, (byte)1);
			tempCalc.setTemperatureUnit(this.tempUnit);

			// Comma separated codes of the user languages offered in getSystemSettings and matched
			// against incoming language data points. Two entries give a two-element array.
			String aloc = getString("$AVAILABLE_LANGUAGES",
				"en,de,ar,zh,cs,da,nl,et,fi,fr,el,iw,it,lt,no,pl,ru,sk,sl,es,sv,tr");
			StringTokenizer st = new StringTokenizer(aloc, ",");
			this.locales = new String[st.countTokens()];
			for (int i = 0; i < this.locales.length; i++) {
				this.locales[i] = st.nextToken();
			}

			oldSystemLanguage = this.systemLanguage;
			// Codes 1 and 9 are those that createSystemLanguage maps to ar and iw, so the system
			// RTL flag becomes true only for them.
			this.systemLanguage = getByte(SYSTEM_LANGUAGE, 1, 22, (byte)5); // english
			System.setProperty("bje.cp.rtl.system",
				(this.systemLanguage == 1 || this.systemLanguage == 9 ? "true" : "false")
			);
			this.sLocale = createSystemLanguage();
			if (Logger.isDebugOn())	debug("System language: " + this.systemLanguage +", locale: " + this.sLocale);

			oldUserLanguage = this.userLanguage;
			// A user language starting with ar or iw sets the user RTL flag. The parsed locale
			// becomes the JVM default locale.
			this.userLanguage = getString(USER_LANGUAGE, "en");
			System.setProperty("bje.cp.rtl.user", (this.userLanguage.startsWith("ar") ||  this.userLanguage.startsWith("iw") ? "true" : "false"));
			this.uLocale = createUserLanguage();
			java.util.Locale.setDefault(this.uLocale);
			if (Logger.isDebugOn()) {
				debug("User language: " + this.userLanguage + ", locale: " + this.uLocale);
			}

			// Data point 3 is sent back only when the language string differs from the previous
			// one. The first run, with the initial "en", sends nothing when "en" is configured.
			if (this.userLanguage != null && !this.userLanguage.equals(oldUserLanguage)) {
				sendRequest(3, UserLanguages.getDPLanguage(this.userLanguage));
			}

			// fraction separator
			oldFracSeparator = fracSeparator;
			// Code 1 selects a comma and 2 a dot for both separators. The defaults give ',' for
			// fractions and '.' for thousands.
			byte fs = getByte(FRAC_SEPARATOR, 1, 2, (byte)1);
			switch (fs) {
			case 1:
				fracSeparator = ',';
				break;
			case 2:
				fracSeparator = '.';
				break;
			}

			// thousands separator
			oldThousandsSeparator = thousandsSeparator;
			byte ths = getByte(_1000_SEPARATOR, 1, 2, (byte)2);
			switch (ths) {
			case 1:
				thousandsSeparator = ',';
				break;
			case 2:
				thousandsSeparator = '.';
				break;
			}

			oldButtonClick = buttonClick;
			boolean buttonClickEnabled = getBoolean(BUTTON_CLICK, true);
			// A disabled click is stored as an empty string rather than null, which keeps the
			// equals check after the block valid.
			buttonClick = buttonClickEnabled ? "08_touchFB_master_stereo.wav" : "";

			helloSound = getString(HELLOSOUND, "identify.wav");

			oldFirstDayOfWeek = firstDayOfWeek;
			// Config days run from 1 (Monday) to 7 (Sunday). For example, 7 becomes
			// Calendar.SUNDAY before it reaches DateUtils.
			int configDay = getByte(STARTING_DAY_OF_WEEK, 1, 7, (byte)1);
			firstDayOfWeek = configWeekDayToCalendarDay(configDay);
			DateUtils.setStartingDayOfWeek(firstDayOfWeek);

			oldWarningDialogSound = warningDialogSound;
			warningDialogSound = getBoolean(WARNING_DIALOG_SOUND, true);
			oldErrorDialogSound = errorDialogSound;
			errorDialogSound = getBoolean(ERROR_DIALOG_SOUND, true);

			// Volumes and output device are pushed to the sound channels on every configuration
			// run.
			setChannelValues();

			// check for time and date configuration changes from KNX
			// changes from KNX are saved as libera properties to avoid multiple configuration updates
			checkConfigDateTime();

		} catch(Throwable e) {
			error("Error while initting configuration", e);
		}

		// Astro configuration is refreshed on every run, even when the block failed, using
		// whatever latitude, longitude and zone are now set.
		notifyAstroHandler();

		if (oldTimeLapseMode != this.timeLapseMode) {
			sendAdminEvent("com/zennotec/settings/TIME_LAPSE_MODE");
		}

		// Double.MIN_VALUE is the smallest positive double, not the most negative one. If the
		// block failed before the copy, a coordinate of 0 still differs from it.
		if (oldLongitude != this.longitude) {
			sendAdminEvent("com/zennotec/settings/ASTRO_LONGITUDE");
		}

		if (oldLatitude != this.latitude) {
			sendAdminEvent("com/zennotec/settings/ASTRO_LATITUDE");
		}

		if (oldTimeFormat != this.timeFormat) {
			DateUtils.setTimeFormat(this.timeFormat);
			sendAdminEvent("com/zennotec/settings/TIME_FORMAT");
		}

		if (oldDateFormat != this.dateFormat) {
			DateUtils.setDateFormat(this.dateFormat);
			sendAdminEvent("com/zennotec/settings/DATE_FORMAT");
		}

		if (oldTempUnit != this.tempUnit) {
			sendAdminEvent("com/zennotec/settings/TEMP_UNIT");
		}

		// The temperature calculator reads its own configuration after the unit was set inside the
		// block.
		tempCalc.configurationInitted();

		if (oldFracSeparator != fracSeparator) {
			NumberUtils.setFractionSeparator(fracSeparator);
			sendAdminEvent("com/zennotec/settings/FRAC_SEPARATOR");
		}

		if (oldThousandsSeparator != thousandsSeparator) {
			NumberUtils.setThousandsSeparator(thousandsSeparator);
			sendAdminEvent("com/zennotec/settings/1000_SEPARATOR");
		}

		if (!buttonClick.equals(oldButtonClick)) {
			sendAdminEvent("com/zennotec/settings/BUTTON_CLICK");
		}

		if (oldFirstDayOfWeek != firstDayOfWeek) {
			sendAdminEvent("com/zennotec/settings/STARTING_DAY_OF_WEEK");
		}

		if (oldReturnTimeout != this.returnStartPageTimeout) {
			sendAdminEvent("com/zennotec/settings/RETURN_START_TIMEOUT");
		}

		if (oldSystemLanguage != this.systemLanguage) {
			sendAdminEvent("com/zennotec/settings/SYSTEM_LANGUAGE");
		}

		if (this.userLanguage != null && !this.userLanguage.equals(oldUserLanguage)) {
			if (Logger.isDebugOn()) {
				debug("user language changed current:" + this.userLanguage + ", previous: " + oldUserLanguage);
			}
			sendAdminEvent("com/zennotec/settings/USER_LANGUAGE");
		}

		if (oldWarningDialogSound != warningDialogSound) {
			sendAdminEvent("com/zennotec/settings/WARNING_DIALOG_SOUND");
		}

		if (oldErrorDialogSound != errorDialogSound) {
			sendAdminEvent("com/zennotec/settings/ERROR_DIALOG_SOUND");
		}

		// The service is registered once, on the first run. Change events posted on that run go
		// out before the registration exists.
		if (sreg == null) {
			sreg = activator.bc.registerService(
				com.zennotec.cp.sys.settings.SystemSettings.class.getName(), this, (Dictionary)this.emptyProperties
			);
		}

		if (this.timeZoneId != null && !this.timeZoneId.equals(oldTimeZoneId)) {
			sendAdminEvent("com/zennotec/settings/TIMEZONE");
		}

		// SEND_TIME is read in 1..3. Only TIME_SEND_NORECEIVE keeps the KNX send helper running,
		// and every other value stops it.
		this.sendType = getByte("SEND_TIME", TIME_NOSEND_NORECEIVE, TIME_RECEIVE_NOSEND, TIME_NOSEND_NORECEIVE);
		if (this.sendType == TIME_SEND_NORECEIVE) {
			if (Logger.isTimeDebugOn()) {
				Logger.debugTime("start KNX time send ");
			}
			timeKNXSend.start();
		} else {
			if (Logger.isDebugOn()) {
				Logger.debug("no KNX time send ");
			}
			timeKNXSend.stop();
		}

		// If the NTP server keys are absent, the system properties bje.cp.ntp.server1 and
		// bje.cp.ntp.server2 are used, then the built-in pool hosts.
		this.syncType = getByte("SOURCE_SYNC_TIME", TIME_SYNC_NO, TIME_SYNC_NTP, TIME_SYNC_NTP);
		this.ntpServer1 = getString("NTPSERVER_URL1", System.getProperty("bje.cp.ntp.server1", "europe.pool.ntp.org"));
		this.ntpServer2 = getString("NTPSERVER_URL2", System.getProperty("bje.cp.ntp.server2", "pool.ntp.org"));
		this.syncInterval = getInt("NTPSERVER_SYNC_INTVL", 1440); // default 24h = 24 * 60 min
		// The range check only logs. The value is still used below, so 30 starts a sync every 1800
		// seconds.
		if (this.syncInterval >= 0 && (this.syncInterval < 60 || this.syncInterval > 1440)) {
			Logger.error("Property NTPSERVER_SYNC_INTVL = " + this.syncInterval + " not in valid range: [60,1440]");
		}

		this.deviation = getInt("TOLERATED_DEVIATION", 60, 300, 60); // default tollerated deviation = 1min = 60 sec

		// Example: the default 1440 minutes gives timeSync.start(86400), while -45 gives 45.
		if (this.syncType == TIME_SYNC_NTP) {
			if (Logger.isTimeDebugOn()) {
				Logger.debugTime("start sync with NTP servers " + this.ntpServer1 + ", " + this.ntpServer2 +
					", interval: " + this.syncInterval + " minutes, tollerance: " + this.deviation);
			}
			// a negative interval is taken as seconds, a positive one as minutes
			timeSync.start(this.syncInterval < 0 ? -this.syncInterval : this.syncInterval * 60);
		} else {
			if (Logger.isDebugOn()) {
				Logger.debug("no sync from NTP servers ");
			}
			timeSync.stop();
			if (this.syncType == TIME_SYNC_KNX && this.sendType == TIME_RECEIVE_NOSEND) {
				if (Logger.isTimeDebugOn()) {
					Logger.debugTime("listen for KNX time change");
				}
			}
		}

		// The rebooter is created once, and init is called again on every configuration run.
		if (this.rebooter == null) {
			this.rebooter = new Rebooter(this, activator.bc);
		}

		this.rebooter.init();

		// SSH state follows the SSH_ACTIVE key whenever the firmware handler exists. An
		// IOException is logged and the run carries on.
		boolean ssh_active = getBoolean("SSH_ACTIVE", false);
		FirmwareHandler fh = activator.fh;
		if (fh != null) {
			try {
				fh.setSSHActive(ssh_active);
			} catch (IOException ex) {
				Logger.error("Cannot set setSSHActive(" + ssh_active + ").", ex);
			}
		}

		// Read last, so dimming data points handled before the first configuration run see the
		// initial zero values.
		this.volumeControl = getByte("VOLUME_CONTROL", 1, 2, (byte)1);
		this.volumeSteptime = getByte("VOLUME_STEP_TIME", 1, 10, (byte)2);
	}

	/**
	 * Creates the system language
	 */
	private Locale createSystemLanguage()
	{
		// Maps codes 1..22 to ISO language codes without country. Any other code falls back to the
		// current JVM default locale.
		Locale cachedSystemLocale;
		switch (this.systemLanguage) {
		case 1:
			cachedSystemLocale = new java.util.Locale("ar", "");
			break;
		case 2:
			cachedSystemLocale = new java.util.Locale("zh", "");
			break;
		case 3:
			cachedSystemLocale = new java.util.Locale("da", "");
			break;
		case 4:
			cachedSystemLocale = new java.util.Locale("de", "");
			break;
		case 5:
			cachedSystemLocale = new java.util.Locale("en", "");
			break;
		case 6:
			cachedSystemLocale = new java.util.Locale("fi", "");
			break;
		case 7:
			cachedSystemLocale = new java.util.Locale("fr", "");
			break;
		case 8:
			cachedSystemLocale = new java.util.Locale("el", "");
			break;
		case 9:
			cachedSystemLocale = new java.util.Locale("iw", "");
			break;
		case 10:
			cachedSystemLocale = new java.util.Locale("it", "");
			break;
		case 11:
			cachedSystemLocale = new java.util.Locale("nl", "");
			break;
		case 12:
			cachedSystemLocale = new java.util.Locale("no", "");
			break;
		case 13:
			cachedSystemLocale = new java.util.Locale("pl", "");
			break;
		case 14:
			cachedSystemLocale = new java.util.Locale("ru", "");
			break;
		case 15:
			cachedSystemLocale = new java.util.Locale("sv", "");
			break;
		case 16:
			cachedSystemLocale = new java.util.Locale("es", "");
			break;
		case 17:
			cachedSystemLocale = new java.util.Locale("cs", "");
			break;
		case 18:
			cachedSystemLocale = new java.util.Locale("tr", "");
			break;
		case 19:
			cachedSystemLocale = new java.util.Locale("sk", "");
			break;
		case 20:
			cachedSystemLocale = new java.util.Locale("lv", "");
			break;
		case 21:
			cachedSystemLocale = new java.util.Locale("lt", "");
			break;
		case 22:
			cachedSystemLocale = new java.util.Locale("et", "");
			break;
		default:
			cachedSystemLocale = java.util.Locale.getDefault();
		}
		return cachedSystemLocale;
	}

	/**
	 * Update libera system property with the format of the time.
	 */
	private void updateTimeFormatSystemProperty()
	{
		// Publishes the time format code as a JVM-wide system property.
		System.setProperty("bje.cp.time.format", String.valueOf(timeFormat));
	}

	private int configWeekDayToCalendarDay(int weekDay)
	{
		// Inputs outside 1..7 also map to Monday.
		switch(weekDay) {
			case 1: return Calendar.MONDAY;
			case 2: return Calendar.TUESDAY;
			case 3: return Calendar.WEDNESDAY;
			case 4: return Calendar.THURSDAY;
			case 5: return Calendar.FRIDAY;
			case 6: return Calendar.SATURDAY;
			case 7: return Calendar.SUNDAY;
		}
		return Calendar.MONDAY; // default value
	}

	/**
	 * Check if libera configuration property contains time or/and date values.
	 * Changes from external future e.g KNX are saved as libera properties.
	 * This is necessary to avoid multiple configuration access.
	 */
	private void checkConfigDateTime() throws Exception
	{
		// The Calendar starts at the current moment, so a date-only change keeps today's time of
		// day and a time-only change keeps today's date.
		boolean dateChanged = false;
		boolean timeChanged = false;
		Calendar cal = Calendar.getInstance();

		// Date
		String cD = getString(DATE_VALUE, null);
		// The time is taken from the node at once: clearing the date reads the configuration again,
		// which must not set the time alone before this call sets both.
		String cT = getString(TIME_VALUE, null);
		root.removeProperty(TIME_VALUE);
		if (Logger.isDebugOn()) {
			debug("Date from Configuration ---> " + cD);
		}
		// Three formats are accepted, tried in order: dd-mm-yyyy, mm/dd/yyyy and dd.mm.yyyy. For
		// example, "03/04/2024" gives month 3 and day 4, while "03.04.2024" gives day 3 and month
		// 4. Any other shape throws, which configurationInitted catches and logs.
		if (cD != null) {
			saveConfigProperty(TREE, DATE_VALUE, null);
			int day;
			int month;
			int year;

			StringTokenizer tokenizer = new StringTokenizer(cD, "-");
			if (tokenizer.countTokens() == 3) {
				// reading configuration value as dd-mm-yyyy
				day = Integer.parseInt(tokenizer.nextToken());
				month = Integer.parseInt(tokenizer.nextToken());
				year = Integer.parseInt(tokenizer.nextToken());
			} else {
				tokenizer = new StringTokenizer(cD, "/");
				if (tokenizer.countTokens() == 3) {
					// reading configuration value as mm/dd/yyyy
					month = Integer.parseInt(tokenizer.nextToken());
					day = Integer.parseInt(tokenizer.nextToken());
					year = Integer.parseInt(tokenizer.nextToken());
				} else {
					tokenizer = new StringTokenizer(cD, ".");
					if (tokenizer.countTokens() == 3) {
						// reading configuration value as dd.mm.yyyy
						day = Integer.parseInt(tokenizer.nextToken());
						month = Integer.parseInt(tokenizer.nextToken());
						year = Integer.parseInt(tokenizer.nextToken());
					} else {
						throw new IllegalArgumentException("Not valid configuration date: " + cD);
					}
				}
			}

			// check year
			int correctYear = year;
			// Two-digit years are moved into the 2000s, so 24 becomes 2024, while 1999 stays as it
			// is.
			if (correctYear < 100) {
				correctYear = 2000 + correctYear;
			}

			// Calendar months are zero-based, so month 3 is stored as 2. Values out of range roll
			// over under lenient Calendar rules.
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month - 1);     // January is 0
			cal.set(Calendar.YEAR, correctYear);
			dateChanged = true;
			if (Logger.isTimeDebugOn()) {
				// The combined number serves only the debug message.
				int configDate = day + month * 31 + year * 366;
				Logger.debugTime("date changed, current time: " +
					(new java.util.Date()) + "config values: " + configDate + " (" + cD + ")"
				);
			}
		}

		// Time - the string must be in format hh:mm:ss
		if (Logger.isDebugOn()) {
			debug("Time from Configuration ---> " + cT);
		}
		// The time must have three colon-separated fields. A missing field makes nextToken throw.
		if (cT != null) {
			saveConfigProperty(TREE, TIME_VALUE, null);
			StringTokenizer tokenizer = new StringTokenizer(cT, ":");
			int h = Integer.parseInt(tokenizer.nextToken());
			int m = Integer.parseInt(tokenizer.nextToken());
			int s = Integer.parseInt(tokenizer.nextToken());
			cal.set(Calendar.HOUR_OF_DAY, h);
			cal.set(Calendar.MINUTE, m);
			cal.set(Calendar.SECOND, s);
			timeChanged = true;
			if (Logger.isTimeDebugOn()) {
				int configTime = s + m * 60 + h * 60 * 24;
				Logger.debugTime("time changed, current time: " +
					(new java.util.Date()) + "config values: " + configTime + " (" + cT + ")"
				);
			}
		}

		// Both parts go into a single millisecond value, so one firmware call sets the date and
		// the time together.
		if (timeChanged || dateChanged) {
			java.util.Date d = cal.getTime();
			long millis = d.getTime();
			setSystemTimeDate(millis, timeChanged, dateChanged);
		}
	}

	/**
	 * Set system date and time
	 *
	 * @param millis long - time in milliseconds from start 1970 year
	 */
	private void setDateTime(long millis) throws Exception
	{
		// The components are taken in GMT, so the firmware receives UTC values. Example: millis 0
		// gives 0:0:0 on 1/1/1970.
		Calendar cal = DateUtils.getGMTCalendar();
		java.util.Date d = new java.util.Date(millis);

		cal.setTime(d);

		// get the components
		int hh = cal.get(java.util.Calendar.HOUR_OF_DAY);
		int mm = cal.get(java.util.Calendar.MINUTE);
		int ss = cal.get(java.util.Calendar.SECOND);
		int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
		int month = cal.get(java.util.Calendar.MONTH) + 1;	//indeces from 0 to 11
		int year = cal.get(java.util.Calendar.YEAR);

		if (Logger.isTimeDebugOn()) {
			Logger.debugTime("!!! Update system with time (ms): " + millis +
				"\n(date): " + new java.util.Date(millis) +
				"\n(GMT): " + hh + ":" + mm + "'" + ss + ", " +
				day + "/" + month + "/" + year
			);
		}

		// Without a firmware handler the method throws, and setSystemTimeDate logs that and sends
		// no change events.
		FirmwareHandler fh = activator.fh;
		if (fh != null) {
			fh.adjustSystemTime(hh, mm, ss, day, month, year);
		} else {
			throw new Exception("Can't set system date/time. Firmware service not available.");
		}
	}

	/**
	 * Send DPTime object, to set time.
	 * Called when system time is chenged
	 */
	protected void sendKNXTime()
	{
		// Sends day of week, hour and minute of local time on data point 18, with seconds fixed at
		// 0.
		Calendar c = Calendar.getInstance();

		if (Logger.isTimeDebugOn()) {
			Logger.debugTime("KNX send current Time " + c.getTime());
		}

		int day = toKNXDayOfWeek(c);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		sendRequest(18, new com.zennotec.cp.sys.dpe.DPTime(day, hour, minute, 0));  // TODO: can this parameters control timer  (cron job) ?
	}

	/**
	 * Send DPDate object, to set the current date.
	 * Called when system date is chenged
	 */
	protected void sendKNXDate()
	{
		Calendar c = Calendar.getInstance();

		if (Logger.isTimeDebugOn()) {
			Logger.debugTime("KNX send current Date " + c.getTime());
		}

		// Only the last two digits of the year are sent: 2024 becomes 24. The month is shifted
		// from Java's 0..11 to 1..12.
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1; // indexes from 0 to 11 correct to from 1 to 12
		int year = c.get(Calendar.YEAR) % 100; // TODO: if it starts with 2000 can be wrong

		sendRequest(17, new com.zennotec.cp.sys.dpe.DPDate(day, month, year));
	}

	/**
	 * makes conversion to KNX dayOfWeek from java dayOfWeek
	 *
	 * @param c Calendar
	 *
	 * @return int - 1 - Monday, .... , 7 - Sunday
	 */
	protected static int toKNXDayOfWeek(Calendar c)
	{
		// Java's DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting 1 gives Monday 1, and
		// the Sunday result 0 is raised to 7.
		int knxDay = c.get(Calendar.DAY_OF_WEEK)-1;
		if (knxDay == 0) {
			knxDay = 7;   // sunday = 7. for KNX  // sunday index = 0 for java
		}

		return knxDay;
	}

	/**
	 * Checks the current time when the system time must be change
	 *
	 * @return boolean true - current time allows set new date or time
	 */
	private static boolean doesCurrentTimeAllowAdjustment()
	{
		// Changes are refused within TOLERANCE_SECONDS after midnight and before the next one.
		// With the default 300, 00:04:00 (240) and 23:56:00 (86160, above 86100) are both refused,
		// while 12:00:00 is allowed.
		Calendar c = Calendar.getInstance();
		int sec_of_day = c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		return sec_of_day > TOLERANCE_SECONDS && sec_of_day < DAY_IN_SECS - TOLERANCE_SECONDS;
	}

	/**
	 * Sets the date and or time of the system
	 *
	 * @param millis long time in milliseconds
	 * @param timeChanged boolean time need to be changed
	 * @param dateChanged boolean date need to be changed
	 */
	private void setSystemTimeDate(long millis, boolean timeChanged, boolean dateChanged)
	{
		// A refused change is only logged. A KNX value already cleared from the configuration is
		// not retried later.
		if (!doesCurrentTimeAllowAdjustment()) {
			Logger.debug("Change of current date/time not possible because now it is: " +
					     DateUtils.getCurrentTime(true)
			);
			return;
		}

		// The inner catch handles IllegalArgumentException by posting a warning and logging, then
		// falls through to the events. Any other exception returns before the events.
		try {
			// change the system time
			try {
				if (timeChanged || dateChanged) {
					setDateTime(millis);
				}
			} catch (IllegalArgumentException ex) {
				postInvalidTimeDateWarning(millis, timeChanged);
				error("Can't change the System date.", ex);
			}
		} catch (Exception ex) {
			error("Can't change the System date.", ex);
			return;
		}

		// Only when the panel is the KNX time sender does it echo the new time and date back on
		// data points 18 and 17.
		if (timeChanged) {
			// Notify the event admin
			sendAdminEvent("com/zennotec/settings/TIME_VALUE");
			if (this.sendType == TIME_SEND_NORECEIVE) {
				sendKNXTime();
			}
		}
		if (dateChanged) {
			// Notify the event admin
			sendAdminEvent("com/zennotec/settings/DATE_VALUE");
			if (this.sendType == TIME_SEND_NORECEIVE) {
				sendKNXDate();
			}
		}
	}

	private void postInvalidTimeDateWarning(long millis, boolean timeChanged)
	{
		// The warning is skipped silently when no notification service is registered. The finally
		// block releases the service reference once it has been obtained.
		ServiceReference reference = bc.getServiceReference(SystemNotifications.class.getName());
		SystemNotifications notification = null;
		if (reference != null) {
			notification = (SystemNotifications)this.bc.getService(reference);
		}
		if (notification == null) {
			return;
		}

		String timeString;
		try {

			// A time change shows only the time of day, and a pure date change shows the date.
			if (timeChanged) {
				timeString = DateUtils.getTimeOnlyStamp(millis, true);
			} else  {
				timeString = DateUtils.getDateString(millis).toString();
			}

			// send a system notification - warning "Time/date is not set" + localized message
			notification.postWarning(
				getType(),
				(timeChanged ? WARNING_INVALID_TIME : WARNING_INVALID_DATE),
				new Object[] { timeString },
				System.currentTimeMillis()
			);
		} finally {
			this.bc.ungetService(reference);
		}
	}

	/**
	* Get the event admin to notify it from changes
	*/
	private EventAdmin getEventAdmin()
	{
		// The service is looked up on every call, so events are dropped while EventAdmin is absent
		// and resume once it is registered.
		ServiceReference ref = activator.bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			return (EventAdmin)activator.bc.getService(ref);
		}
		return null;
	}

	void sendAdminEvent(String topic)
	{
		if (Logger.isDebugOn()) {
			Logger.debug("System settings sending event: " + topic);
		}

		EventAdmin ea = getEventAdmin();
		if (ea == null) {
			if (Logger.isDebugOn()) {
				Logger.debug("System Settings no Event Admin, skip event for " + topic);
			}
			return;
		}
		// postEvent delivers asynchronously, with the topic as the only payload.
		ea.postEvent(new Event(topic, (Dictionary)null));
	}

	/*## IMPLEMENTATION OF SYSTEM PREFERENCES - IGNORE THE REAL USER ID ##*/

	/**
	 * Get the time zone.
	 */
	public java.util.TimeZone getTimeZone()
	{
		return tz;
	}

	/**
	 * Get the latitude
	 */
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Get the longitude
	 */
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Check what temperatures units to use
	 */
	public boolean isCelsius()
	{
		// Any unit code other than 1 is reported as not Celsius.
		return tempUnit == 1;
	}

	/**
	 * Get the calculated, internal, temperature.
	 */
	public double getCalculatedInternalTemperature()
	{
		return tempCalc.getCalculatedInternalTemperature();
	}

	public java.util.Locale getUserLanguage()
	{
		return this.uLocale;
	}

	public java.util.Locale getSystemLanguage()
	{
		return this.sLocale;
	}

	public int getReturnToStartPageTimeout()
	{
		return this.returnStartPageTimeout;
	}

	public String getReturnPageType()
	{
		return this.returnToAppType;
	}

	public int getReturnPageId()
	{
		return this.returnToAppId;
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

	public int getFirstDayOfWeek()
	{
		return firstDayOfWeek;
	}

	public int getMasterVolume()
	{
		return masterVol;
	}

	public void setMasterVolume(int volume)
	{
		// Only a changed value reaches the channel and config, and only then is the modification
		// event posted.
		if (masterVol != volume) {
			handleMasterDPVol((byte)volume);
			sendAdminEvent("com/zennotec/settings/master_volume_modified");
		}
	}

	/**
	 * default is true, only if we have a property with value false then don't preview the files
	 */
	public boolean isFilePreview()
	{
		// Read from the configuration on every call instead of being cached.
		return getBoolean("FILE_PREVIEW", true);
	}

	public boolean isWarningDialogSoundEnabled() { return warningDialogSound; }
	public boolean isErrorDialogSoundEnabled() { return errorDialogSound; } 

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public int getTitleAlignment() {
		return titleAlignment;
	}

	public String getTitleTextColor() {
		return titleTextColor;
	}

	public String getScreenBackground() {
		return screenBackground;
	}

	public boolean isEnabledTimeLapseMode()
	{
		return this.timeLapseMode;
	}

	public int getLongPushTime()
	{
		return longPushTime;
	}

	/**
	 * Creates the user language
	 */
	private java.util.Locale createUserLanguage()
	{
		StringTokenizer st = new StringTokenizer(userLanguage, "_");
		int ct = st.countTokens();
		java.util.Locale cachedLocale;
		if (ct == 1) {
			String language = st.nextToken();
			cachedLocale = new java.util.Locale(language, "");
		} else if (ct == 2) {
			String language = st.nextToken();
			String country = st.nextToken();
			cachedLocale = new java.util.Locale(language, country);
		} else if (ct == 3) {
			String language = st.nextToken();
			String country = st.nextToken();
			String variant = st.nextToken();
			cachedLocale = new java.util.Locale(language, country, variant);
		} else {
			cachedLocale = java.util.Locale.getDefault();
		}
		return cachedLocale;
	}

	/*## DATA POINT REQUEST HANDLING TO MODIFY THE SETTINGS ##*/

	/**
	 * Queues the data point request to be handled by the task runner
	 */
	public void handleRequest(int dpId, Object v)
	{
		// Queues the request on the task runner instead of handling it on the caller's thread.
		taskRunner.addDPTask(dpId, v);
	}

	/**
	* runs the changes in callback
	*/
	public void handleRequestSync(int dpId, Object v)
	{
		// Dispatches by data point id: 0 temperature unit, 1 and 2 temperatures, 3 user language,
		// 4 output device, 7 to 14 volumes and dimming, 15 and 16 dialog sounds, 17 and 18 KNX
		// date and time. Unknown ids are ignored. A wrong value type ends in a ClassCastException
		// for the caller.
		if (Logger.isDebugOn()) {
			Logger.debug("Received datapoint " + dpId + " value=" + v);
		}

		// A true value selects Fahrenheit.
		if (dpId == 0) {
			setFahrenheit( ((Boolean)v).booleanValue() );
		} else {
			switch (dpId) {
			case 1:
				// A null temperature is passed on as NaN.
				tempCalc.setIndoorTemperature(v == null ? Double.NaN : ((Double)v).doubleValue());
				break;
			case 2:
				tempCalc.setOutdoorTemperature(v == null ? Double.NaN : ((Double)v).doubleValue());
				break;
			case 3:
				setUserLanguage( (DPLanguage)v);
				break;
			case 4:
				// The two bits form the output mask: control adds 1 and value adds 2, so both set
				// gives 3. A mask of 0 is ignored and so is the current mask. Otherwise it is
				// saved and applied to the master channel.
				DP2Bit dpVal = (DP2Bit)v;
				byte newDev = 0;
				if (dpVal.getControl()) {
					newDev += 1; // bit 0 is Line Out
				}
				if (dpVal.getValue()) {
					newDev += 2; // bit 1 is Panel
				}
				if (newDev != 0 && outDev != newDev) {
					outDev = newDev;
					saveConfigProperty(TREE, "OUT_DEV", new Byte(outDev));
					setOutDevice(outDev);
				}
				break;
			case 7:
				handleSystemDPVol(((Number)v).byteValue());
				break;
			case 8:
				// In mode 2 the dimming command becomes one absolute step that is applied and
				// reported on the absolute data point. Otherwise a stepped dimming run starts, and
				// its callback applies and reports each step.
				if (this.volumeControl == 2) {
					byte sv = (byte)DimmingUtils.getAbsoluteValue(systemVol, (DPDimming)v);
					this.handleSystemDPVol(sv);
					this.sendRequest(7, new Byte(sv));
				} else {
					DimmingUtils.startDimming(
						this.systemVol, (DPDimming)v, this.systemVolCallback, this.volumeSteptime * 100
					);
				}
				break;
			case 9:
				handleMediaDPVol(((Number)v).byteValue());
				break;
			case 10:
				if (this.volumeControl == 2) {
					byte mv = (byte)DimmingUtils.getAbsoluteValue(mediaVol, (DPDimming)v);
					this.handleMediaDPVol(mv);
					this.sendRequest(9, new Byte(mv));
				} else {
					DimmingUtils.startDimming(
						this.mediaVol, (DPDimming)v, mediaVolCallback, this.volumeSteptime * 100
					);
				}
				break;
			case 11:
				handleRingtoneDPVol(((Number)v).byteValue());
				break;
			case 12:
				if (this.volumeControl == 2) {
					byte rv = (byte)DimmingUtils.getAbsoluteValue(ringVol, (DPDimming)v);
					this.handleRingtoneDPVol(rv);
					this.sendRequest(11, new Byte(rv));
				} else {
					DimmingUtils.startDimming(
						this.ringVol, (DPDimming)v, ringVolCallback, this.volumeSteptime * 1000
					);
				}
				break;
			case 13:
				handleCommunicationDPVol(((Number)v).byteValue());
				break;
			case 14:
				if (this.volumeControl == 2) {
					byte cv = (byte)DimmingUtils.getAbsoluteValue(commVol, (DPDimming)v);
					this.handleCommunicationDPVol(cv);
					this.sendRequest(13, new Byte(cv));
				} else {
					DimmingUtils.startDimming(
						this.commVol, (DPDimming)v, commVolCallback, this.volumeSteptime * 1000
					);
				}
				break;
            case 15:
                setDialogSound(WARNING_DIALOG_SOUND, (Boolean)v);
                break;
            case 16:
                setDialogSound(ERROR_DIALOG_SOUND, (Boolean)v);
                break;
			case 17:
				// KNX dates count only in KNX receive mode. A second date within MIN_DELAY ticks
				// of the last accepted one is dropped.
				if (this.syncType == TIME_SYNC_KNX && this.sendType == TIME_RECEIVE_NOSEND) {
					long tickInterval = Time.getTick() - this.dateLastChangedStamp;
					if (tickInterval < MIN_DELAY) {
						if (Logger.isTimeDebugOn()) {
							Logger.debugTime("Ignore KNX Date change, time interval from last change is " +
								tickInterval + ", which is bellow the limit " + MIN_DELAY
							);
						}
						break;
					}
					this.dateLastChangedStamp = Time.getTick();
					DPDate d = (DPDate)v;
					// Date - the string must be in format dd-mm-yyyy
					StringBuffer sb = new StringBuffer(8);
					// Built as day-month-year, which the dash branch in checkConfigDateTime
					// parses. A two-digit KNX year is lifted into the 2000s there.
					sb.append(d.getDay());
					sb.append('-').append(d.getMonth());
					sb.append('-').append(d.getYear());
					setCurrentDate(sb.toString());
				} else {
					if (Logger.isTimeDebugOn()) {
						Logger.debugTime("Ignore KNX Date change, sync type is not KNX receive");
					}
				}
				break;
			case 18:
				if (this.syncType == TIME_SYNC_KNX && this.sendType == TIME_RECEIVE_NOSEND) {
					long tickInterval = Time.getTick() - this.timeLastChangedStamp;
					if (tickInterval < MIN_DELAY) {
						if (Logger.isTimeDebugOn()) {
							Logger.debugTime("Ignore KNX Time change, time interval from last change is " +
								tickInterval + ", which is bellow the limit " + MIN_DELAY
							);
						}
						break;
					}

					// The received time of day is put onto today's date and compared with the
					// system clock. With the default deviation 60, a difference of 45 seconds is
					// ignored and one of 90 seconds is applied.
					DPTime d = (DPTime)v;
					java.util.Calendar cal = java.util.Calendar.getInstance();

					cal.set(java.util.Calendar.HOUR_OF_DAY, d.getHours());
					cal.set(java.util.Calendar.MINUTE, d.getMinutes());
					cal.set(java.util.Calendar.SECOND, d.getSeconds());
					long knxTime = cal.getTime().getTime();
					long timeDiff = knxTime - System.currentTimeMillis();

					long secondsDiff = timeDiff / 1000;
					if (Logger.isTimeDebugOn()) {
						Logger.debugTime("KNX time: " + knxTime + ", difference to currentTime " +
							secondsDiff + " seconds, tollerated max: " + this.deviation);
					}

					if (Math.abs(secondsDiff) <= this.deviation) {
						if (Logger.isTimeDebugOn()) {
							Logger.debugTime("Ignore KNX Time change, system time deviation: " + secondsDiff);
						}
						break;
					}

					// The stamp is taken only after the deviation test, so ignored times do not
					// start the MIN_DELAY gap.
					this.timeLastChangedStamp = Time.getTick();

					// Time - the string must be in format hh:mm:ss
					StringBuffer sb = new StringBuffer(8);
					sb.append(d.getHours());
					sb.append(':').append(d.getMinutes());
					sb.append(':').append(d.getSeconds());
					setCurrentTime(sb.toString());
				} else {
					if (Logger.isTimeDebugOn()) {
						Logger.debugTime("Ignore KNX time change, sync type is not KNX receive");
					}
				}
				break;
			}
		}
	}

	/*## PRIVATE HELPER METHODS ##*/

	private void handleMasterDPVol(byte newMaster)
	{
		// The field is updated before the channel, so a listener call back into
		// channelPropertiesChanged finds the volume unchanged and does not save it again. The same
		// order holds in the four handlers below.
		if (masterVol != newMaster) {
			masterVol = newMaster;
			saveConfigProperty(TREE, "DEFAULT_VOL", new Byte(masterVol));
			setChannelVolume("master", masterVol);
		}
	}

	private void handleSystemDPVol(byte newSystem)
	{
		if (systemVol != newSystem) {
			systemVol = newSystem;
			saveConfigProperty(TREE, "SYS_VOL", new Byte(systemVol));
			setChannelVolume("system", systemVol);
		}
	}

	private void handleMediaDPVol(byte newMedia)
	{
		if (mediaVol != newMedia) {
			mediaVol = newMedia;
			saveConfigProperty(TREE, "MEDIA_VOL", new Byte(mediaVol));
			setChannelVolume("media", mediaVol);
		}
	}

	private void handleRingtoneDPVol(byte newRing)
	{
		if (ringVol != newRing) {
			ringVol = newRing;
			saveConfigProperty(TREE, "RINGTONE_VOL", new Byte(ringVol));
			setChannelVolume("ringtone", ringVol);
		}
	}

	private void handleCommunicationDPVol(byte newComm)
	{
		if (commVol != newComm) {
			commVol = newComm;
			saveConfigProperty(TREE, "COMMUNICATION_VOL", new Byte(commVol));
			setChannelVolume("communication", commVol);
		}
	}

	/**
	 Sets the temperature unit: true selects unit 2 (Fahrenheit), false unit 1 (Celsius).
	*/
	private synchronized void setFahrenheit(boolean b)
	{
		// Unlike configurationInitted, no event is posted here. Listeners see the change only
		// through modify and the calculator.
		byte newTempUnit = b ? (byte)2 : (byte)1;
		if (tempUnit != newTempUnit) {
			tempUnit = newTempUnit;
			saveConfigProperty(TREE, "TEMP_UNIT", new Byte(tempUnit));
			modify();
			tempCalc.setTemperatureUnit(tempUnit);
		}
	}

    private synchronized void setDialogSound(String property, boolean b)
    {
        // The warning flag is written only when it changes. The error flag is written on every
        // call.
        Object value = b ? Boolean.TRUE : Boolean.FALSE;
        if (WARNING_DIALOG_SOUND.equals(property) && warningDialogSound != b) {
            warningDialogSound = b;
            saveConfigProperty(TREE, property, value);
            modify();
            // TODO: use one event for both
            sendAdminEvent("com/zennotec/settings/WARNING_DIALOG_SOUND");
        } else if (ERROR_DIALOG_SOUND.equals(property)) {
            errorDialogSound = b;
            saveConfigProperty(TREE, property, value);
            modify();
            // TODO: use one event for both
            sendAdminEvent("com/zennotec/settings/ERROR_DIALOG_SOUND");
        }
    }

	/**
	 * Sets the user language
	 *
	 * @param language DPLanguage ETS DP6 datapoint type
	 */
	void setUserLanguage(DPLanguage language)
	{
		String temp;
		synchronized (this) {
			// The lookup against the locale list runs under the lock because configurationInitted
			// replaces that list.
			temp = UserLanguages.getUserLanguage(language, this.locales);
		}
		setUserLanguage(temp, "DP6", language.getAsString());
	}

	/**
	 * Sets the user language
	 *
	 * @param temp user language in XX_YY (lang_country[_variant])
	*/
	private void setUserLanguage(String temp, String debugDP, String debugDPValue)
	{
		// A null language returns without saving or notifying anything. The old value is captured
		// first so the event is posted only on a real change.
		String oldUserLanguage = userLanguage; // in case the language is change fire event
		synchronized (this) {
			if (temp == null) {
				return;
			}
			userLanguage = temp;
			uLocale = createUserLanguage();
			java.util.Locale.setDefault(uLocale);
			if (Logger.isDebugOn()) {
				debug(debugDP + " " + debugDPValue + " = user language: " + userLanguage + ", locale: " + uLocale);
			}

			System.setProperty("bje.cp.rtl.user", (userLanguage.startsWith("ar") || userLanguage.startsWith("iw") ? "true" : "false"));
			saveConfigProperty(TREE, USER_LANGUAGE, userLanguage);
		}
		modify();
		if (userLanguage != null && !userLanguage.equals(oldUserLanguage)) {
			if (Logger.isDebugOn()) {
				debug(debugDP + " changed user language: " + userLanguage + ", previous: " + oldUserLanguage);
			}
			sendAdminEvent("com/zennotec/settings/USER_LANGUAGE");
		}
	}

	/**
	 * Sets the time - modifies the current system time
	 *
	 * @param s String - the time string in format HH:MM:SS
	 */
	private synchronized void setCurrentTime(String s)
	{
		// The time string is in format HH:MM:SS
		if (Logger.isTimeDebugOn()) {
			Logger.debugTime("KNX Changing Time to " + s);
		}

		// The time is not set directly. It is saved as TIME_VALUE, and the rerun of
		// configurationInitted reads it in checkConfigDateTime, clears it and hands it to
		// setSystemTimeDate.
		saveConfigProperty(TREE, TIME_VALUE, s);
		modify();
		configurationInitted();
		// WARNING could be some side effects by setting of time - many times set
	}

	/**
	 * Sets the date - modifies the current system date
	 *
	 * @param s String - the date string in format DD-MM-YYYY
	 */
	private synchronized void setCurrentDate(String s)
	{
		// The date string is in format DD-MM-YYYY
		if (Logger.isTimeDebugOn()) {
			Logger.debugTime("KNX Changing Date to " + s);
		}

		// Same path as for the time: the saved DATE_VALUE is parsed, cleared and applied by the
		// configuration run.
		saveConfigProperty(TREE, DATE_VALUE, s);
		modify();
		configurationInitted();
		// WARNING could be some side effects by setting of date - many times set
	}

	void notifyAstroHandler()
	{
		// Nothing is sent when the astro handler is absent.
		AstroHandler ah = activator.astroHandler;
		if (ah != null) {
			ah.setAstroConfiguration(this.latitude, this.longitude, this.tz);
		}
	}

	private String getLocalizedProperty(String property)
	{
		// Resolves a localization key with this service's localizer.
		return ((ApplicationService)this).getLocalizer().getLocalizedProperty(property);
	}

	/**
	 * Print out a debug message
	 */
	public static void debug(String s)
	{
		Logger.debug(s);
	}

	/**
	 * Print out and error, with stack trace
	 */
	public static void error(String s, Throwable t)
	{
		Logger.error(s, t);
	}

	/**
	 * Update the service properties
	 */
	private void modify()
	{
		// Setting the same empty properties again lets service listeners learn that this
		// registration changed. Before the first registration it does nothing.
		if (sreg != null) {
			sreg.setProperties( this.emptyProperties );
		}
	}

	public StateNode getState()
	{
		// Exports the raw values of data points 0 through 18 as @DS_VALUE0 to @DS_VALUE18 under a
		// DATA_POINTS child.
		StateNode ssNode = new StateNode();
		ssNode.setName(CP_SYS_PREFS);

		StateNode dp = new StateNode();
		ssNode.addChild(dp);
		dp.setName("DATA_POINTS");

		for (int i = 0; i <= 18; i++) {
			byte[] dpValue = getDataPointRawValue(i);
			dp.setProperty("@DS_VALUE" + i, dpValue);
		}
		return ssNode;
	}

	public String getCategoryName()
	{
		return getLocalizer().getLocalizedProperty("TITLE");
	}

	public void setTimeService(Timer timer)
	{
		// Null checks cover calls after stopApp, which nulls both helpers.
		if (this.timeKNXSend != null) {
			this.timeKNXSend.setTimerService(timer);
		}
		if (this.timeSync != null) {
			this.timeSync.setTimerService(timer);
		}
	}

	private long checkNTPServer(String server) throws Exception
	{
		// Tries DateUtils first. On any failure it asks the firmware handler for the same server,
		// and an exception from that second attempt reaches the caller.
		long ntpTime;
		try {
			if (Logger.isDebugOn()) {
				debug("trying to connect to TIME server " + server);
			}
			ntpTime = DateUtils.getNTPServerTime(server);
			if (Logger.isTimeDebugOn()) {
				Logger.debugTime("TIME server: " + server + " -> " +
					ntpTime + " seconds = " + new Date(ntpTime));
			}
		} catch (Throwable t) {
			if (Logger.isDebugOn()) {
				debug("trying to connect to NTP server " + server);
			}
			ntpTime = activator.fh.getNTPServerTime(server);
			if (Logger.isTimeDebugOn()) {
				Logger.debugTime("NTP server: " + server + " -> " +
					ntpTime + " seconds = " + new Date(ntpTime));
			}
		}

		return ntpTime;
	}

	public void checkNTPServers()
	{
		// Server 2 is asked only when server 1 fails. If both fail, ntpTime stays 0 and the method
		// returns without changes.
		if (this.syncType != TIME_SYNC_NTP) {
			return;
		}

		long ntpTime = 0;

		try {
			ntpTime = checkNTPServer(this.ntpServer1);
		} catch (Throwable t) {
			if (Logger.isDebugOn()) {
				Logger.error("Cannot read time from NTP server1 " + this.ntpServer1, t);
			}

			try {
				ntpTime = checkNTPServer(this.ntpServer2);
			} catch (Throwable e) {
				if (Logger.isDebugOn()) {
					Logger.error("Cannot read time from NTP server2 " + this.ntpServer2, e);
				}
			}
		}

		try {
			if (ntpTime <= 0) {
				// cannot resolve time from NPT servers
				return;
			}

			long timeDiff = ntpTime - System.currentTimeMillis();

			long secondsDiff = timeDiff / 1000;
			if (Logger.isTimeDebugOn()) {
				Logger.debugTime("NTP time: " + ntpTime + ", difference to currentTime " +
					secondsDiff + " seconds, tollerated max: " + this.deviation);
			}

			// A difference above the tolerated deviation sets both date and time from the NTP
			// value. Example: with a deviation of 60, a 61 second gap corrects the clock and a 60
			// second gap does not.
			if (Math.abs(secondsDiff) > this.deviation) {
				if (Logger.isTimeDebugOn()) {
					Logger.debugTime("correct system time");
				}
				setSystemTimeDate(ntpTime, true, true);
				if (Logger.isTimeDebugOn()) {
					Logger.debugTime("system time changed");
				}
			} else {
				if (Logger.isTimeDebugOn()) {
					Logger.debugTime("system time is correct");
				}
			}
		} catch (Throwable t) {
			Logger.error("TODO fix this problem: updating the time/date", t);
		}

	}

	public void applySystemPreferences(ConfigNode node)
	{
		// The node replaces the configuration first, then one full run applies it and posts events
		// for changed values.
		setConfig(node);
		configurationInitted();
	}

	public void setTemperatureListener(TemperatureListener l)
	{
		tempCalc.setTemperatureListener(l);
	}

	public SystemSetting[] getSystemSettings()
	{
		// The 22 language entries match the 1..22 range and the cases used for SYSTEM_LANGUAGE.
		// The user language entries follow the current locale list, so they change when
		// $AVAILABLE_LANGUAGES changes.
		SystemSetting systemLanguageProperty = new SystemSetting(new Byte((byte)5)); // english
		systemLanguageProperty.setDisplayName(getLocalizedProperty("SYSTEM_LANGUAGE.DISPLAY_NAME"));
		systemLanguageProperty.setConfigKey(SYSTEM_LANGUAGE);
		String selectionNames[] = new String[22];
		Object selectionValues[] = new Object[22];
		for (int i = 0; i < 22; i++) {
			selectionNames[i] = getLocalizedProperty("SYSTEM_LANGUAGE." + (i+1));
			selectionValues[i] = new Byte((byte)(i+1));
		}
		systemLanguageProperty.setEntries(selectionNames, selectionValues, true);

		// USER_LANGUAGE
		SystemSetting userLanguageProperty = new SystemSetting("en");
		userLanguageProperty.setDisplayName(getLocalizedProperty("USER_LANGUAGE.DISPLAY_NAME"));
		userLanguageProperty.setConfigKey(USER_LANGUAGE);
		selectionNames = new String[this.locales.length];
		selectionValues = new Object[this.locales.length];
		for (int i = 0; i < this.locales.length; i++) {
			selectionNames[i] = getLocalizedProperty("USER_LANGUAGE." + this.locales[i]);
			selectionValues[i] = this.locales[i];
			if (Logger.isDebugOn()) {
				debug(selectionValues[i].getClass().getName());
			}
		}
		userLanguageProperty.setEntries(selectionNames, selectionValues, true);

		// BUTTON_CLICK
		SystemSetting buttonClickProperty = new SystemSetting(Boolean.TRUE);
		buttonClickProperty.setDisplayName(getLocalizedProperty("BUTTON_CLICK.DISPLAY_NAME"));
		buttonClickProperty.setConfigKey(BUTTON_CLICK);
		// Names and values are listed in the same order, off with FALSE and on with TRUE, so each
		// label pairs with its value by index.
		String[] names = { getLocalizedProperty(BUTTON_CLICK_OFF), getLocalizedProperty(BUTTON_CLICK_ON) };
		Boolean[] values = { Boolean.FALSE, Boolean.TRUE };
		buttonClickProperty.setEntries(names, values);

		SystemSetting ippAccountActive = new SystemSetting(Boolean.TRUE);
		ippAccountActive.setDisplayName(getLocalizedProperty("IPP_ACCOUNT_ACTIVE.DISPLAY_NAME"));
		ippAccountActive.setConfigKey(IPP_ACCOUNT_ACTIVE);

		String[] ippOptions = new String[2];
		ippOptions[0] = getLocalizedProperty("IPP_ACCOUNT_ACTIVE.NO");
		ippOptions[1] = getLocalizedProperty("IPP_ACCOUNT_ACTIVE.YES");
		ippAccountActive.setEntries(ippOptions, new Boolean[] {Boolean.FALSE, Boolean.TRUE});

		SystemSetting sshActive = new SystemSetting(Boolean.FALSE);
		sshActive.setDisplayName(getLocalizedProperty("SSH_ACTIVE.DISPLAY_NAME"));
		sshActive.setConfigKey("SSH_ACTIVE");

		String[] sshOptions = new String[2];
		sshOptions[0] = getLocalizedProperty("SSH_ACTIVE.NO");
		sshOptions[1] = getLocalizedProperty("SSH_ACTIVE.YES");
		sshActive.setEntries(sshOptions, new Boolean[] {Boolean.FALSE, Boolean.TRUE});

		SystemSetting settings[] = {
			systemLanguageProperty, userLanguageProperty, buttonClickProperty, ippAccountActive, sshActive
		};

		return settings;
	}

	// Dialog settings begin -->

    public SystemSetting[] getDialogSettings()
    {
		// Here the order is on then off, with TRUE then FALSE, and the pairs still line up by
		// index.
		String[] selectionNames = {
			getLocalizedProperty(BUTTON_CLICK_ON),
			getLocalizedProperty(BUTTON_CLICK_OFF)
		};
		Object[] selectionValues = { Boolean.TRUE, Boolean.FALSE };

        SystemSetting warningDialogSound = new SystemSetting(Boolean.TRUE);
        warningDialogSound.setDisplayName(getLocalizedProperty("Label.WarningSound"));
        warningDialogSound.setConfigKey(WARNING_DIALOG_SOUND);
		warningDialogSound.setEntries(selectionNames, selectionValues);

        SystemSetting errorDialogSound = new SystemSetting(Boolean.TRUE);
        errorDialogSound.setDisplayName(getLocalizedProperty("Label.ErrorSound"));
        errorDialogSound.setConfigKey(ERROR_DIALOG_SOUND);
		errorDialogSound.setEntries(selectionNames, selectionValues);

        return new SystemSetting[] { warningDialogSound, errorDialogSound };
    }

	// Dialog settings <-- end

	// Temperature settings begin -->

	public SystemSetting[] getTemperatureSettings()
	{
		// TEMP_UNIT
		SystemSetting tempUnitProperty = new SystemSetting(new Byte((byte)1)); // Celsius C
		// Values 1 and 2 match the TEMP_UNIT range read in configurationInitted.
		tempUnitProperty.setDisplayName(getLocalizedProperty("TEMP_UNIT.DISPLAY_NAME"));
		tempUnitProperty.setConfigKey(TEMP_UNIT);
		tempUnitProperty.setEntries(new String[] {"\u00B0C", "\u00B0F"}, // Celsius C, Fahrenheit F
			new Object[] { new Byte((byte)1), new Byte((byte)2) }
		);

		SystemSetting msmOffsetProperty = new SystemSetting(new Byte((byte)0));
		msmOffsetProperty.setDisplayName(getLocalizedProperty("TEMP_MSM_OFFSET.DISPLAY_NAME"));
		msmOffsetProperty.setConfigKey("MSM_OFFSET");

		return new SystemSetting[] { tempUnitProperty, msmOffsetProperty };
	}

	// Temperature settings <-- settings end

	// BASIC SETTINGS begin -->

	public SystemSetting[] getBasicSettings()
	{
		// Decimal Separator
		SystemSetting decSeparatorProperty = new SystemSetting(new Byte((byte)1)); // ','
		// Values 1 and 2 match the separator switches in configurationInitted, and 1..7 matches
		// configWeekDayToCalendarDay.
		decSeparatorProperty.setDisplayName(getLocalizedProperty("FRAC_SEPARATOR.DISPLAY_NAME"));
		decSeparatorProperty.setConfigKey(FRAC_SEPARATOR);
		decSeparatorProperty.setEntries(new String[] { ",", "."},
			new Object[] { new Byte((byte)1), new Byte((byte)2) }
		);

		// Thousands Separator
		SystemSetting thosandsSeparatorProperty = new SystemSetting(new Byte((byte)2)); // '.'
		thosandsSeparatorProperty.setDisplayName(getLocalizedProperty("1000_SEPARATOR.DISPLAY_NAME"));
		thosandsSeparatorProperty.setConfigKey(_1000_SEPARATOR);
		thosandsSeparatorProperty.setEntries(new String[] {",", "."},
			new Object[] { new Byte((byte)1), new Byte((byte)2) }
		);

		// Starting Day of Week
		SystemSetting startingDayOfWeekProperty = new SystemSetting(new Byte((byte)1));
		startingDayOfWeekProperty.setDisplayName(getLocalizedProperty("STARTING_DAY_OF_WEEK.DISPLAY_NAME"));
		startingDayOfWeekProperty.setConfigKey(STARTING_DAY_OF_WEEK);
		startingDayOfWeekProperty.setEntries(
			new String[] {
				getLocalizedProperty("STARTING_DAY_OF_WEEK.MONDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.TUESDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.WEDNESDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.THURSDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.FRIDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.SATURDAY"),
				getLocalizedProperty("STARTING_DAY_OF_WEEK.SUNDAY")
			},
			new Object[] {
				new Byte((byte)1),
				new Byte((byte)2) ,
				new Byte((byte)3) ,
				new Byte((byte)4) ,
				new Byte((byte)5) ,
				new Byte((byte)6) ,
				new Byte((byte)7)
			}
		);
		return new SystemSetting[] { decSeparatorProperty, thosandsSeparatorProperty, startingDayOfWeekProperty };
	}

	// BASIC SETTINGS <-- end

	/*## MASTER VOLUME CONTROL ##*/

	/**
	* Listen and change the DPs on the current channe state
	* @param source the channel which has been changed
	*/
	public void channelPropertiesChanged(SoundChannel source)
	{
		// Change the master volume
		if (source.getID().equals("master")) {
			// Mute flags go to the activator's boolean store under the volume key names, while
			// volumes go to the config node and out on data points 5, 7, 9, 11 and 13. Only values
			// that differ from the cache are stored or sent.
			if (this.masterMute != source.isMuted()) {
				this.masterMute = source.isMuted();
				activator.saveBooleanProp("DEFAULT_VOL", this.masterMute);
			}
			if (this.masterVol != source.getVolume()) {
				this.masterVol = (byte)source.getVolume();
				Byte b = new Byte((byte)source.getVolume());
				saveConfigProperty(TREE, "DEFAULT_VOL", b);
				sendRequest(5, b);
			}
			// Only the master channel can carry the output device, which is sent on data point 4
			// as a two-bit value.
			if (source instanceof OutputDeviceSelector) {
				OutputDeviceSelector outDS = (OutputDeviceSelector)source;
				if (this.outDev != outDS.getOutputDevice()) {
					this.outDev = (byte)outDS.getOutputDevice();
					Byte b = new Byte(this.outDev);
					saveConfigProperty(TREE, "OUT_DEV", b);
					DP2Bit dbVal = new DP2Bit(outDS.isPanelEnabled(), outDS.isLineOutEnabled());
					sendRequest(4, dbVal);
				}
			}
		} else {
			// Channels with other ids are ignored.
			if (source.getID().equals("system")) {
				if (this.systemMute != source.isMuted()) {
					this.systemMute = source.isMuted();
					activator.saveBooleanProp("SYS_VOL", this.systemMute);
				}
				if (this.systemVol != source.getVolume()) {
					this.systemVol = (byte)source.getVolume();
					Byte b = new Byte((byte)source.getVolume());
					saveConfigProperty(TREE, "SYS_VOL", b);
					sendRequest(7, b);
				}

			} else if (source.getID().equals("media")) {
				if (this.mediaMute != source.isMuted()) {
					this.mediaMute = source.isMuted();
					activator.saveBooleanProp("MEDIA_VOL", this.mediaMute);
				}
				if (this.mediaVol != source.getVolume()) {
					this.mediaVol = (byte)source.getVolume();
					Byte b = new Byte((byte)source.getVolume());
					saveConfigProperty(TREE, "MEDIA_VOL", b);
					sendRequest(9, b);
				}

			} else if (source.getID().equals("ringtone")) {
				if (this.ringMute != source.isMuted()) {
					this.ringMute = source.isMuted();
					activator.saveBooleanProp("RINGTONE_VOL", this.ringMute);
				}
				if (this.ringVol != source.getVolume()) {
					this.ringVol = (byte)source.getVolume();
					Byte b = new Byte((byte)source.getVolume());
					saveConfigProperty(TREE, "RINGTONE_VOL", b);
					sendRequest(11, b);
				}

			} else if (source.getID().equals("communication")) {
				if (this.commMute != source.isMuted()) {
					this.commMute = source.isMuted();
					activator.saveBooleanProp("COMMUNICATION_VOL", this.commMute);
				}
				if (this.commVol != source.getVolume()) {
					this.commVol = (byte)source.getVolume();
					Byte b = new Byte((byte)source.getVolume());
					saveConfigProperty(TREE, "COMMUNICATION_VOL", b);
					sendRequest(13, b);
				}
			}
		}
	}

	/**
	 * Called whn database is loaded in Activator
	 */
	void dbLoaded()
	{
		// Restores mute flags from the activator's store and applies them to the channels. A
		// missing channel is skipped.
		this.masterMute = activator.getBooleanProp("DEFAULT_VOL");
		this.systemMute = activator.getBooleanProp("SYS_VOL");
		this.mediaMute = activator.getBooleanProp("MEDIA_VOL");
		this.ringMute = activator.getBooleanProp("RINGTONE_VOL");
		this.commMute = activator.getBooleanProp("COMMUNICATION_VOL");

		setChannelMute("master", this.masterMute);
		setChannelMute("system", this.systemMute);
		setChannelMute("media", this.mediaMute);
		setChannelMute("ringtone", this.ringMute);
		setChannelMute("communication", this.commMute);
	}

	/**
	 * Make channel muted
	 *
	 * @param id String channel identifer
	 * @param isMute boolean true - the channel is muted
	 */
	void setChannelMute(String id, boolean isMute)
	{
 		// After a change, listeners are notified with this object as the source.
 		SoundChannel ch = activator.getSoundChannel(id);
		if (ch != null) {
			ch.setMuted(isMute);
			ch.notifyListeners(this);
		}
	}

	/**
	 * Set the value of the channel output device.
	 *
	 * @param val - 2 bit parameter indicate the active channel outputs
	 *              bit 0 - Line out is active
	 *              bit 1 - Panel is active
	 */
	void setOutDevice(byte val)
	{
		// Only a master channel that selects outputs receives the mask.
		SoundChannel ch = activator.getSoundChannel("master");
		if (ch instanceof OutputDeviceSelector) {
			OutputDeviceSelector outDS = (OutputDeviceSelector)ch;
			outDS.setOutputDevice(val);
			((SoundChannel)outDS).notifyListeners(this);
		}
	}

	/**
	* Make sure the any volume changes are persisted
	*/
	void setChannelVolume(String id, int vol)
	{
 		// Absent channels are skipped, so volumes are cached and saved even without a channel.
 		SoundChannel ch = activator.getSoundChannel(id);
		if (ch != null) {
			ch.setVolume(vol);
			ch.notifyListeners(this); // TODO: Consider: if it is the better way notifications to be called out of synchronization block
		}
	}

	/**
	* Read the default values of channel properties
	*/
	void setChannelValues()
	{
		// Each value is read with its range and default, cached and applied: output mask 1..3,
		// master default 90, the other channels default 50.
		this.outDev = getByte("OUT_DEV", 1, 3, (byte)1);
		setOutDevice(this.outDev);

		this.masterVol = getByte("DEFAULT_VOL", 0, 100, (byte)90);
		setChannelVolume("master", this.masterVol);

		this.systemVol = getByte("SYS_VOL", 0, 100, (byte)50);
		setChannelVolume("system", this.systemVol);

		this.mediaVol = getByte("MEDIA_VOL", 0, 100, (byte)50);
		setChannelVolume("media", this.mediaVol);

		this.ringVol = getByte("RINGTONE_VOL", 0, 100, (byte)50);
		setChannelVolume("ringtone", this.ringVol);

		this.commVol = getByte("COMMUNICATION_VOL", 0, 100, (byte)50);
		setChannelVolume("communication", this.commVol);
	}

	public void deleteApp()
	{
		// Only resets the initial checks of the sync and temperature helpers and keeps all
		// settings.
		this.timeSync.resetInitialCheck();
		this.tempCalc.resetInitialCheck();
	}

	public void stopApp()
	{
		// stopApp must be called only once: the two time helpers are used without a null check and
		// set to null here. The other resources are checked.
		timeSync.dispose();
		timeSync = null;
		timeKNXSend.dispose();
		timeKNXSend = null;
		if (this.rebooter != null) {
			this.rebooter.dispose();
			this.rebooter = null;
		}
		if (sreg != null) {
			sreg.unregister();
		}
		if (taskRunner != null) {
			taskRunner.release();
			taskRunner = null;
		}
		if (tempCalc != null) {
			tempCalc.release();
			tempCalc = null;
		}
		if (this.eventHandlerReg != null) {
			this.eventHandlerReg.unregister();
			this.eventHandlerReg = null;
		}
		if (this.bc != null) {
			this.bc.removeFrameworkListener(this);
			this.bc = null;
		}
	}

	private void checkWlanKey()
	{
		// Looks up the network configuration service by its appType filter and reads its node. A
		// missing service is logged and ends the check.
		final String filter = "(appType=CP-SYS-NET)";
		try {
			ServiceReference[] refs =
				bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if (refs == null || refs.length == 0) {
				Logger.error("Network configuration service not found");
				return;
			}
			ServiceReference netRef = refs[0];
			ConfigNode netConfig = ((CPConfigurable)bc.getService(netRef)).getConfig();
			bc.ungetService(netRef);

			boolean showWLANWarning = false;
			// A warning is posted only when WLAN_LAN is 3, WLAN_ENCRYPTION is present and not 1,
			// and $WLAN_PSK is null or empty. Any exception on the way is logged.
			Byte lanType = (Byte)netConfig.getProperty("WLAN_LAN");
			if (lanType != null && lanType.byteValue() == 3) {
				Byte wlanEncryption = (Byte)netConfig.getProperty("WLAN_ENCRYPTION");
				if (wlanEncryption != null && wlanEncryption.byteValue() != 1) {
					String key = (String)netConfig.getProperty("$WLAN_PSK");
					if (key == null || key.equals("")) {
						showWLANWarning = true;
					}
				}
			}
			bc.ungetService(netRef);
			if (showWLANWarning) {
				ServiceReference sr =
					bc.getServiceReference(SystemNotifications.class.getName());
				if (sr != null) {
					SystemNotifications sysNotif = (SystemNotifications)bc.getService(sr);
					sysNotif.postWarning("CP-SYS-PREFS", "SystemSettings.Message.NO_KEY");
					bc.ungetService(sr);
				}
			}
		} catch (Throwable t) {
			Logger.error("Problem with checking network configuration", t);
		}
	}

	public void frameworkEvent(FrameworkEvent ev) {
		// Runs the WLAN check once the framework reports it has started, when the constructor
		// registered this listener.
		if (ev.getType() == FrameworkEvent.STARTED) {
			checkWlanKey();
		}
	}

	public void handleEvent(Event event) {
		// Update events with id 2 repeat the WLAN check, while link up events on LAN or WLAN ask
		// the time helper for an initial sync.
		String topic = event.getTopic();
        if (topic.equals("com/zennotec/update")) {
        	Integer eventType = (Integer)event.getProperty("id");
        	if (eventType.intValue() == 2) {
        		checkWlanKey();
        	}
        }
		else if (topic.equals("com/zennotec/fwh/lan-up") || topic.equals("com/zennotec/fwh/wlan-up")) {
			this.timeSync.makeInitialCheck();
		}
	}

}
