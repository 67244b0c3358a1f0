package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.screensaver.ScreenSaverGuiListener;
import com.zennotec.cp.app.screensaver.ScreenSaverService;
import com.zennotec.cp.app.screensaver.WeatherDataListener;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;
import com.trolltech.qt.core.QCoreApplication;
import com.zalnoren.util.timer.TimerListener;

import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class SSWrapper
			extends ApplicationService
			implements ScreenSaverService, ScreenSaverControl, SystemSettingsProvider, ScenesAndSequencesProvider, EventHandler
{
	private static final String SEQUENCE_SEPARATOR = "$";
	
	// data-points
	public byte timeout_start;
	public byte timeout_display_off;
	public boolean show_statusbar;

	public byte default_type;
	private byte currentType;

	public String dia_path;
	public String singleImage;
	
	// dia settings
	public byte dia_trans_effect = TRANS_RANDOM;
	public byte dia_interval = 10;
	public byte dia_random;
	
	// clock settings
	public byte clock_type = CLOCK_TYPE_DIGITAL;
	public boolean clock_show_secs;
	
	// automation and scenes
	public boolean scene_active;
	public byte user_level;
	
	/**
	 * if screen saver timeout is set to this value no screensaver will be allowed
	 */
	public final static byte NO_SCREENSAVER = -1;

	/**
	 * if display off is set to this value display will be allways on
	 */
	public final static byte ALWAYS_ON = -1;

	public final static byte TYPE_SLIDE_SHOW = 1;

	public final static byte TYPE_SINGLE_IMAGE = 2;

	public final static byte TYPE_CLOCK = 3;

	public final static byte TYPE_WEATHER_DATA = 4;
	
	public final static byte TRANS_NO_EFFECT = 1;
	
	public final static byte TRANS_RANDOM = 2;
	
	public final static byte TRANS_FADE = 3;
	
	public final static byte TRANS_WIPE = 4;
	
	public final static byte TRANS_FLY_IN = 5;
	
	public final static byte DIA_ALPHABETICAL = 1;
	
	public final static byte DIA_RANDOM = 2;
	
	public static final byte CLOCK_TYPE_ANALOG = 1;
	
	public static final byte CLOCK_TYPE_DIGITAL = 2;
	
	public static final String DEFAULT_DIA_PATH = "slides";
	
	public static final String DEFAULT_IMAGE = "";

	private static final String SYSTEM_PROP_STARTED = "bje.cp.screensaver.started";

	private ScreenSaverGuiListener actions = null;

	private WeatherDataListener weatherListener = null;

	/**
	 * The current application reports activity: the screen saver is suppressed.
	 */
	private boolean activityState = false;

	private boolean ssStarted = false;
	private boolean displayOff = false;
	
	/**
	 * Element is present only when timer is active. 
	 */
	private static DOTimer doTimer = null;
	
	/**
	 * Element is present only when timer is active. 
	 */
	private static SSTimer ssTimer = null;

	/**
	 * Reference to the parent activator.
	 */
	protected Activator activator;
	
	/**
	 * Flag which shows up whether the logic was created or not.
	 */
	private boolean isLogicCreated;

	/**
	 * mouse listener functionality
	 */
	private MouseRelease mouseRelease;
	
	/**
	 * service registration
	 */
	private ServiceRegistration registration;
	
	/**
	 * simple synchronization flag
	 */
	private boolean isRegistered = false;
	
	/**
	 * service scenes and sequences registration
	 */
	private ServiceRegistration reg;
	
	/**
	 * service registration
	 */
	private ServiceRegistration eventReg;

	// localization keys
	public static final String TITLE = "TITLE";
	public static final String MINUTES = "FRAME.MINUTES";
	public static final String START_TIMEOUT = "FRAME.START_TIMEOUT";
	public static final String NOSCREENSAVER = "FRAME.START_TIMEOUT.NO_SCREENSAVER";
	public static final String DISPLAY_OFF = "FRAME.DISPLAY_OFF";
	public static final String ALLWAYS_ON = "FRAME.DISPLAY_OFF.ALLWAYS_ON";
	public static final String EFFECTS = "FRAME.EFFECTS";
	public static final String NO_EFFECTS = "FRAME.EFFECTS.NO_EFFECTS";
	public static final String WIPE = "FRAME.EFFECTS.WIPE";
	public static final String FLY_IN = "FRAME.EFFECTS.FLY_IN";
	public static final String RANDOM = "FRAME.EFFECTS.RANDOM";
	public static final String FADE = "FRAME.EFFECTS.FADE";
	public static final String CHANGE_INTERVAL = "FRAME.CHANGE_INTERVAL";
	public static final String ORDER = "FRAME.ORDER";
	public static final String RANDOM_ORDER = "FRAME.ORDER.RANDOM";
	public static final String ALPHABETICAL = "FRAME.ORDER.ALPHABETICAL";

	/**
	 * Constructor of this class.
	 * @param appType: the type of created application
	 * @param appId: unique application identifier in the dps database
	 * @param factory: the factory which creates this wrapper
	 */
	public SSWrapper(String appType, int appId, ApplicationFactory factory)
	{
		super(appType, appId, factory);
		this.activator = (Activator) factory;
		isLogicCreated = false;
		
		// mouse release
		this.mouseRelease = new MouseRelease();
		// disable screensaver:
		System.setProperty(SYSTEM_PROP_STARTED, "false");
	}

	/**
	 * Create deault configuration and initialize the screen saver.
	 */
	public synchronized void initDefaultConfiguration()
	{
		if(Logger.isDebugOn())
			debug("Defalut configuration is created");
		super.initDefaultConfiguration();

		root = new ConfigNode();
		root.setName("CP-SCR");

		byte byteValue = (byte) 3;
		root.setProperty("TIMEOUT_START", new Byte(byteValue));
		
		byteValue = (byte) 5;
		root.setProperty("TIMEOUT_DISPLAY_OFF", new Byte(byteValue));

		root.setProperty("SHOW_STATUSBAR", Boolean.FALSE);

		byteValue = (byte) 3; //TYPE_CLOCK;
		root.setProperty("TYPE", new Byte(byteValue));
		
		byteValue = (byte) 2;// CLOCK_TYPE_DIGITAL;
		root.setProperty("CLOCK_TYPE", new Byte(byteValue));
		
		root.setProperty("CLOCK_SHOW_SECS", Boolean.TRUE);
		root.setProperty("SCENE_ACTIVE", Boolean.FALSE);
		
		ConfigNode dpConfigNode = new ConfigNode();
		dpConfigNode.setName("DATA_POINTS");
		root.addChild(dpConfigNode);
		
		// create automation
		ConfigNode automationCN = new ConfigNode();
		automationCN.setName("CP-AUTOMATION");
		
		ConfigNode commandsCN = new ConfigNode();
		commandsCN.setName("COMMANDS");
		
		ConfigNode dpCMDSCN = new ConfigNode();
		dpCMDSCN.setName("DP_COMMANDS");

		ConfigNode seqsCN = new ConfigNode();
		seqsCN.setName("SEQUENCES");
		
		ConfigNode seq0CN = new ConfigNode();
		seq0CN.setName("SEQUENCE0");
		
		seqsCN.addChild(seq0CN);
		commandsCN.addChild(dpCMDSCN);
		automationCN.addChild(seqsCN);
		automationCN.addChild(commandsCN);
		
		root.addChild(automationCN);

		
		registerScenesProviderService();
	}

	/**
	 * This method is called by the framework when all nodes are successfully initialized.
	 */
	public synchronized void configurationInitted()
	{
		if(root == null)
		{
			initDefaultConfiguration();
		}

		super.configurationInitted();
		// now we can access and use datapoints
		createLogic();

		registerScenesProviderService();
	}

	/**
	 * Checks that the required sequence node exists. Overrides the super method.
	 * @return boolean: true if everyting is OK
	 */
	public boolean checkSequencesNodes()
	{
		try
		{
			String[] arr = new String[]{"CP-AUTOMATION", "SEQUENCES", "SEQUENCE0"};

			ConfigNode tmp = root;
			// getChild is called on the result of the previous step. If an intermediate node is
			// missing, the next call throws, and that case is handled by the catch below.
			for(int i = 0; i < arr.length; i++)
			{
				tmp = tmp.getChild(arr[i]);
			}

			if(tmp != null)
			{
				return true;
			}
			else
			{
				Logger.error("SEQUNCE0 is required in the Screen Saver configuration!", null);
				return false;
			}
		}
		catch(Exception ex)
		{
			Logger.error("SEQUNCE0 is required in the Screen Saver configuration!", null);
			return false;
		}
	}

	/**
	 * Creates all remaining handles ant resources.
	 * Called only after the initialization is done and all datapoints are available.
	 */
	public synchronized void createLogic()
	{
		isLogicCreated = true;
		
		if(root == null)
		{
			initDefaultConfiguration();
		}
		
		// get data-points from configuration
		byte timeoutByte = getByte("TIMEOUT_START", Byte.MIN_VALUE, 7, (byte) 3);
		// TIMEOUT_START is a selection index from the settings editor: 1 means no screensaver,
		// 2..7 map to 5, 10, 15, 30, 60 and 120 minutes. Values 0 and below match no case, so
		// timeout_start keeps whatever it held before.
		switch(timeoutByte)
		{
			case 1: timeout_start = NO_SCREENSAVER; break;
			case 2: timeout_start = 5; break;
			case 3: timeout_start = 10; break;
			case 4: timeout_start = 15; break;
			case 5: timeout_start = 30; break;
			case 6: timeout_start = 60; break;
			case 7: timeout_start = 120; break;
		} //end switch
		
		// A negative stored value is passed through unchanged and later read as seconds, so -20
		// gives a 20 second timeout. Positive values are always minutes after the mapping above.
		if(timeoutByte < 0) // negative values are taken as seconds
			timeout_start = timeoutByte;

		timeoutByte = getByte("TIMEOUT_DISPLAY_OFF", Byte.MIN_VALUE, 7, (byte) 5);
		// Same index mapping as TIMEOUT_START: 1 keeps the display always on, 2..7 give 5 to 120
		// minutes.
		switch(timeoutByte)
		{
			case 1: timeout_display_off = ALWAYS_ON; break;
			case 2: timeout_display_off = 5; break;
			case 3: timeout_display_off = 10; break;
			case 4: timeout_display_off = 15; break;
			case 5: timeout_display_off = 30; break;
			case 6: timeout_display_off = 60; break;
			case 7: timeout_display_off = 120; break;
		} // end switch
		
		if(timeoutByte < 0) // negative values are taken as seconds
			timeout_display_off = timeoutByte; 

		// in order to set display on, if it was set to off previously
		restoreBackLight();
		show_statusbar = getBoolean("SHOW_STATUSBAR", false);
		
		default_type = getByte("TYPE", TYPE_SLIDE_SHOW, TYPE_WEATHER_DATA, TYPE_CLOCK);
		singleImage = getString("IMAGE", DEFAULT_IMAGE);
		
		// diashow
		dia_path = getString("DIA_PATH", DEFAULT_DIA_PATH);
		dia_trans_effect = getByte("DIA_TRANS_EFFECT", TRANS_NO_EFFECT, TRANS_FLY_IN, TRANS_RANDOM);
		dia_interval = getByte("DIA_INTERVAL", 5, 120, (byte) 10);
		dia_random = getByte("DIA_RANDOM", DIA_ALPHABETICAL, DIA_RANDOM, DIA_RANDOM);
		
		// clock
		clock_type = getByte("CLOCK_TYPE", CLOCK_TYPE_ANALOG, CLOCK_TYPE_DIGITAL, CLOCK_TYPE_DIGITAL);
		clock_show_secs = getBoolean("CLOCK_SHOW_SECS", true);
		
		// scene&sequences&listeners
		scene_active = getBoolean("SCENE_ACTIVE", false);
		user_level = getAccessLevel();

		// assign type for current instance
		currentType = default_type;
		
		// restart screen saver
		if(Logger.isDebugOn()) debug("Screen saver GUI ---> " + actions);
		if(actions != null)
		{
			actions.switchMode(currentType);
			restartSS();
		}
		
		// timeout_start is compared with ALWAYS_ON, which has the same value -1 as NO_SCREENSAVER.
		// Any timer left over from an earlier configuration is removed here, because resetSSTimer
		// returns early for -1 and would leave it running.
		if(this.timeout_start == ALWAYS_ON)
			deactivateTimer();

		if(this.timeout_display_off == ALWAYS_ON)
			deactivateDisplayOffTimer();

		resetSSTimer();
		resetDisplayOffTimer();

		// The settings provider and the event handler are registered only once. createLogic runs
		// on every configurationInitted, so without this guard each run would add a duplicate
		// registration. disposeLogic clears the flag.
		if(!isRegistered)
		{
			registration = Activator.bc.registerService(new String[] {SettingsProvider.class.getName(), ScreenSaverControl.class.getName()}, this, null);
		
			// register event handling
			String[] topics = new String[] { "bje/cp/phone/incomingcall"};
			// EVENT_TOPIC takes a String array. Only incoming-call events reach handleEvent.
			Hashtable sysPrefProps = new Hashtable();
			sysPrefProps.put(EventConstants.EVENT_TOPIC, topics);
			eventReg = Activator.bc.registerService(EventHandler.class.getName(), this, sysPrefProps);
			
			isRegistered = true;
		}
	}

	/**
	 * Loads intial weather data into the given view.
	 * @param ssActions of the type WeatherDataListener
	 */
	private void loadInitialWeatherData(WeatherDataListener ssActions)
	{
		// Double.MAX_VALUE and Integer.MAX_VALUE act as the "no value yet" defaults for data
		// points that have never been set.
		ssActions.setTemperature(((Double) getDataPointValue(6, new Double(Double.MAX_VALUE))).doubleValue());
		ssActions.setAirPressure(((Double) getDataPointValue(7, new Double(Double.MAX_VALUE))).doubleValue());
		ssActions.setAirHumidity(((Long) getDataPointValue(8, new Long(Integer.MAX_VALUE))).intValue());
		ssActions.setWindSpeed(((Double) getDataPointValue(9, new Double(Double.MAX_VALUE))).doubleValue());
		ssActions.setWindDirection(((Long) getDataPointValue(10, new Long(Integer.MAX_VALUE))).intValue());
		ssActions.setDaylightBrightness(((Double) getDataPointValue(11, new Double(Double.MAX_VALUE))).doubleValue());
		// rainSensorActivated is called only when data point 12 already holds a value, so the view
		// can tell "no sensor" apart from "no rain".
		if(getDataPointValue(12, null)!=null)
			ssActions.rainSensorActivated();
		ssActions.setRain(((Boolean) getDataPointValue(12, new Boolean(false))).booleanValue());
	}

	/**
	 * Base abstract entry point. Used to inform the application from external events
	 * like: new dp value.
	 * @param dpId id of the data point.
	 * @param v new data point value.
	 */
	public void handleRequest(int dpId, Object v)
	{
		if(actions == null)
		{
			createSSGUI();
		}
		
		ScreenSaverGuiListener ssActions = actions;
		WeatherDataListener weather = weatherListener;
		
		// Data point 0 starts or stops the screensaver from outside. Starting cancels the idle
		// timer so the screensaver is not started a second time. Stopping restores the backlight
		// and rearms both timers.
		if (dpId == 0)
		{
			// start or stop
			boolean state = ((Boolean) v).booleanValue();
			if (state)
			{
				// screen saver was activated by knx application
				deactivateTimer();
				startSS();
			}
			else
			{
				// screen saver is deaktivated
				restoreBackLight();
				stopSS();
				resetSSTimer();
				resetDisplayOffTimer();
			}
			return;
		}

		// Data points 2..5 select the type in order of priority: the first one that is true wins,
		// and when none is true the configured default_type is used.
		if(dpId == 2 || dpId == 3
				|| dpId == 4 || dpId == 5)
		{
			// start and switch dp for screen saver type
			if(((Boolean) getDataPointValue(2, new Boolean(false))).booleanValue())
			{
				currentType = TYPE_SLIDE_SHOW;
			}
			else if(((Boolean) getDataPointValue(3, new Boolean(false))).booleanValue())
			{
				currentType = TYPE_SINGLE_IMAGE;
			}
			else if(((Boolean) getDataPointValue(4, new Boolean(false))).booleanValue())
			{
				currentType = TYPE_CLOCK;
			}
			else if(((Boolean) getDataPointValue(5, new Boolean(false))).booleanValue())
			{
				currentType = TYPE_WEATHER_DATA;
			}
			else // all type data points are false
			{
				currentType = default_type;
			}

			if (ssActions != null)
				ssActions.switchMode(currentType);
			restartSS();
		}
		
		if (weather == null)
		{
			return;
		}
		
		// This is a separate chain of if statements, so for ids 2..5 it is checked as well but
		// matches nothing.
		if (dpId == 6)
		{
			weather.setTemperature(((Double) v).doubleValue());
		}
		else if (dpId == 7)
		{
			weather.setAirPressure(((Double) v).doubleValue());
		}
		else if (dpId == 8)
		{
			weather.setAirHumidity(((Long) v).intValue());
		}
		else if (dpId == 9)
		{
			weather.setWindSpeed(((Double) v).doubleValue());
		}
		else if (dpId == 10)
		{
			weather.setWindDirection(((Long) v).intValue());
		}
		else if (dpId == 11)
		{
			weather.setDaylightBrightness(((Double) v).doubleValue());
		}
		else if (dpId == 12)
		{
			weather.rainSensorActivated();
			weather.setRain(((Boolean) v).booleanValue());
		}
	}

	// SCREEN SAVER SERVICE
	public byte getScreenSaverType()
	{
		return currentType;
	}

	public byte getClockType()
	{
		return clock_type;
	}

	public boolean showSeconds()
	{
		return clock_show_secs;
	}

	public byte getStartTimeout()
	{
		return getByte("TIMEOUT_START", Byte.MIN_VALUE, 7, (byte) 3);
	}

	public byte getDisplayOffTimeout()
	{
		return getByte("TIMEOUT_DISPLAY_OFF", Byte.MIN_VALUE, 7, (byte) 5);
	}

	public byte getDiaTransitionEffect()
	{
		return dia_trans_effect;
	}

	public byte getDiaSlidesOrder()
	{
		return dia_random;
	}

	public byte getDiaInterval()
	{
		return dia_interval;
	}

	public String getDiaShare()
	{
		return getString("DIA_SHARE", "");
	}

	public String getDiaPath()
	{
		return dia_path;
	}

	public String getSingleImagePath()
	{
		return singleImage;
	}

	public byte getImageScalingType()
	{
		return getByte("IMAGE_SCALING", 1, 3, (byte) 2);
	}

	/**
	 * The given type can't be shown: the clock is shown instead.
	 */
	public void fallback(int mode, String messageKey, Object[] args)
	{
		Logger.error("Screen saver type " + mode + " failed: " + messageKey, null);
		currentType = TYPE_CLOCK;
		if(actions != null)
			actions.switchMode(currentType);
	}

	// SCREEN SAVER CONTROL
	public boolean isStarted()
	{
		return ssStarted;
	}

	public boolean isDisplayOff()
	{
		return displayOff;
	}

	public void start()
	{
		deactivateTimer();
		startSS();
	}

	public void stop()
	{
		restoreBackLight();
		stopSS();
		resetSSTimer();
		resetDisplayOffTimer();
	}

	/**
	 * Stops the screen saver and suppresses it for the given seconds.
	 */
	public void pause(int seconds)
	{
		stop();
		setActivityState(true);
		Timer t = activator.getTimer();
		if(t != null)
			t.addNotifyListener(pauseTimer, 1, 0, 1000L * seconds, 0);
	}

	public void turnDisplayOn()
	{
		restoreBackLight();
	}

	public void turnDisplayOff()
	{
		displayOff();
	}

	/**
	 * The current application reports activity (true) or its end; the screen saver and the
	 * display timers count from now.
	 */
	public void setActivityState(boolean active)
	{
		activityState = active;
		resetSSTimer();
		resetDisplayOffTimer();
	}

	/**
	 * A touch: the timers count from now, a running screen saver is stopped.
	 */
	public void resetCounters()
	{
		mouseReleased(0);
	}

	/**
	 * Returns if status bar is visible or not.
	 * @return boolean: true if to show, false if not.
	 */
	public boolean isStatusBarVisible()
	{
		return show_statusbar;
	}

	/************* private methods **************/
	/**
	 * Deaktivates screen saver timer
	 */
	private void deactivateTimer()
	{
		synchronized(this)
		{
			if(ssTimer != null)
			{
				Timer t = activator.getTimer();
				if(t != null)
				{
					t.removeListener(ssTimer, 0);
				}
				ssTimer = null;
			}
		}
	}

	/**
	 * Activates screen saver timer if is used.
	 */
	private synchronized void resetSSTimer()
	{
		// NO_SCREENSAVER and ALWAYS_ON are both -1, so this also catches the "no screensaver"
		// setting. That is why -1 cannot be used as a one-second timeout.
		if(this.timeout_start == ALWAYS_ON)
		{
			if(Logger.isDebugOn()) debug("Screensaver -> no screen saver allowed by configuration.");
			return;
		}
		
		if(ssTimer == null)
		{
			ssTimer = new SSTimer();
		}

		if(Logger.isDebugOn()) debug("RESET timer: " + ssTimer.hashCode());
		
		Timer t = activator.getTimer();
		if(t != null)
		{
			t.removeListener(ssTimer, 0);
			if(timeout_start > 0)
			{
				// A positive timeout is in minutes, so 10 becomes 600000 ms. The listener is
				// removed first so that each call restarts the countdown rather than adding a
				// second one.
				t.addNotifyListener(ssTimer, 1, 0, 60000L * timeout_start, 0);
				if(Logger.isDebugOn()) debug("Screen saver will activate after: " + timeout_start + " minutes counting from now: " + (new Date()));
			}
			else
			{
				// A negative timeout is in seconds and is negated here, so -20 becomes 20000 ms.
				t.addNotifyListener(ssTimer, 1, 0, -1000L * timeout_start, 0);
				if(Logger.isDebugOn()) debug("Screen saver will activate after: " + (-timeout_start) + " seconds counting from now: " + (new Date()));
			}
		}
		else
		{
			clearAll();
			Logger.error("Timer service not available.", new Exception());
		}
	}

	private void deactivateDisplayOffTimer()
	{
		synchronized(this)
		{
			if(SSWrapper.doTimer != null)
			{
				Timer t = activator.getTimer();
				if(t != null)
					t.removeListener(doTimer, 0);
				doTimer = null;
			}
		}
	}

	private synchronized void resetDisplayOffTimer()
	{
		if(this.timeout_display_off == ALWAYS_ON)
		{
			return;
		}

		if(SSWrapper.doTimer == null)
			SSWrapper.doTimer = new DOTimer();

		Timer t = activator.getTimer();
		if(t != null)
		{
			t.removeListener(SSWrapper.doTimer, 0);
			if(this.timeout_display_off > 0)
				t.addNotifyListener(SSWrapper.doTimer, 1, 0, 60000L * this.timeout_display_off, 0);
			else
				t.addNotifyListener(SSWrapper.doTimer, 1, 0, -1000L * this.timeout_display_off, 0);
		}
		else
		{
			Logger.error("Timer service not available", new Exception());
		}
	}

	/**
	 * Sets a implementation of GUI actions.
	 * @param actions of the type ScreenSaverGuiListener
	 */
	public void setScreenSaverListener(ScreenSaverGuiListener actions)
	{
		this.actions = actions;
		createSSGUI();
	}
	
	/**
	 * Sets the listener of the weather data and loads the current values into it.
	 * @param listener of the type WeatherDataListener
	 */
	public void setWeatherDataListener(WeatherDataListener listener)
	{
		this.weatherListener = listener;
		if(listener != null)
			loadInitialWeatherData(listener);
	}
	
	/**
	 * Assigns the current type to the full screen view, once the view is set.
	 */
	private synchronized void createSSGUI()
	{
		// assign type for current instance if setts are possible:
		if (actions != null)
			actions.switchMode(currentType);
	}

	/**
	 * Starts screen saver.
	 */
	public void startSS()
	{
		// The thread is renamed only while starting, which makes it easy to spot in thread dumps.
		// The old name is restored at the end.
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " ScreenSaver->Start");

		// The request to the bus is sent outside the monitor, so the lock is not held while the
		// request goes out.
		boolean shouldSendKNX = false;
		synchronized(this)
		{
			// The start is skipped when the screensaver is already running or when the current
			// application suppresses it. This makes repeated timer ticks harmless.
			if(!ssStarted && !isSupressed())
			{
				ssStarted = true;
				System.setProperty(SYSTEM_PROP_STARTED, "true");
				activator.sendSSEvent(true);
				createSSGUI();

				if(actions != null)
				{
					actions.turnOn();
				}
				else if(Logger.isDebugOn())
					debug("Screen saver GUI is null; can't turn on screen saver.");

				shouldSendKNX = true;
			}
			else
			{
				if(Logger.isDebugOn())
					debug("Screensaver is already started; cant start it second time.");
			}
		}

		if(shouldSendKNX)
			this.sendRequest(1, Boolean.TRUE);

		th.setName(oldName);
	}

	/**
	 * Stops screen saver.
	 */
	public void stopSS()
	{
		boolean shouldSendKNX = false;

		synchronized(this)
		{
			if(ssStarted)
			{
				ssStarted = false;
				System.setProperty(SYSTEM_PROP_STARTED, "false");
				activator.sendSSEvent(false);
				if(actions != null)
				{
					actions.turnOff();
				}
				shouldSendKNX = true;
			}
		}

		if(shouldSendKNX)
			this.sendRequest(1, Boolean.FALSE);
	}

	/**
	 * Restart, start stop full screen view.
	 */
	private void restartSS()
	{
		// The view is cycled off and on, so that a change of mode takes effect while the
		// screensaver is running. Nothing happens if it is not running.
		if(ssStarted && actions != null)
		{
			actions.turnOff();
			actions.turnOn();
		}

	}

	/**
	 * Writes debug statement to logger
	 * @param s : string line which shoud logged
	 */
	private void debug(String s)
	{
		Logger.debug(s);
	}

	/**
	 * Called when the mouse is released.
	 * @param pressTime: press duration
	 */
	public void mouseReleased(final long pressTime)
	{
		// While the screensaver is idle, a release only restarts the countdowns. While it is
		// running, the stop work is handed to the GUI thread through MouseRelease.
		if(!ssStarted)
		{
			if(displayOff)
				restoreBackLight();
			resetSSTimer();
			resetDisplayOffTimer();
		}
		else
		{
			MouseRelease release = this.mouseRelease;
			// isStarting drops further releases until the queued run has started, so a burst of
			// releases queues only one stop.
			if(release != null && !release.isStarting)
			{
				release.isStarting = true;
				release.pressTime = pressTime;
				QCoreApplication.invokeLater(release);
			}
		}
	}

	/**
	 * Called by shell when application is closed.
	 */
	public synchronized void stopApp()
	{
		if(Logger.isDebugOn()) debug("wrapper will be disposed");
		try
		{
			// reg may be null or already unregistered. The exception is swallowed so that the rest
			// of the disposal still runs.
			reg.unregister();
			reg = null;
		}
		catch(Exception ex)
		{
		}

		mouseRelease = null;
		disposeLogic();
		
		if(activator != null)
		{
			activator.wrapperDisposed();
			activator = null;
		}
	}

	/**
	 * Releases the resources created by the logic and unregisters the services.
	 */
	public synchronized void disposeLogic()
	{
		// This guard makes disposeLogic safe to call twice, and it is called from dispose as well.
		if (!isLogicCreated) return;
		
		isLogicCreated = false;
		clearAll();
		
		if(registration != null)
		{
			registration.unregister();
			registration = null;
			// eventReg is registered together with registration in createLogic, so it is expected
			// to be non-null whenever registration is.
			eventReg.unregister();
			eventReg = null;
			isRegistered = false;
		}
	}

	/**
	 * Clears the mouse listener, stops the screen saver, removes all timers and disposes the view.
	 */
	private void clearAll()
	{
		if(Logger.isDebugOn()) debug("clear all");
		stopSS();
		removeTimers();
		actions = null;
	}
	
	/**
	 * Removes timers.
	 */
	private void removeTimers()
	{
		Timer t = activator.getTimer();
		if(t != null)
		{
			if(ssTimer != null)
			{
				t.removeListener(ssTimer, 0);
				ssTimer = null;
				if(Logger.isDebugOn()) debug("removed screen saver listener");
			}

			if(doTimer != null)
			{
				t.removeListener(doTimer, 0);
				if(Logger.isDebugOn()) debug("removed display listener");
				doTimer = null;
			}
		}
	}

	/**
	 * Return the current state of all datapoints.
	 * @return StateNode
	 */
	public StateNode getState()
	{
		StateNode ssNode = new StateNode();
		ssNode.setName("CP-SCR");

		StateNode dp = new StateNode();
		ssNode.addChild(dp);
		dp.setName("DATA_POINTS");

		// Raw values for data points 0..12 are exported. This range is the one handleRequest and
		// loadInitialWeatherData work with.
		for(int i = 0; i < 13; i++)
		{
			byte[] v = getDataPointRawValue(i);
			dp.setProperty("@DS_VALUE" + i, v);
		}

		return ssNode;
	}

	/**
	 * Returns functionality to change properties.
	 * @return DefaultCPConfigurable
	 */
	public DefaultCPConfigurable getCPConfigurable()
	{
		return this;
	}

	// SYSTEM SETTINGS PROVIDER
	/**
	 * Return localized name of the category.
	 * @return String: localized name of this provider
	 */
	public String getCategoryName()
	{
		return getTitle();
	}

	/**
	 * Returns an array of editable properties.
	 *
	 * @return SystemProperty[] - an array of the editable
	 *		   properties.
	 */
	public SystemProperty[] getProperties()
	{
		SystemProperty[] properties = new SystemSettingsProvider.SystemProperty[5];

		final String MINUTES = getLocalizedProperty("FRAME.MINUTES");

		// screensaver timeout
		properties[0] = new SystemProperty(new Byte(TYPE_CLOCK));
		properties[0].setEditorType(64);
		properties[0].setDisplayName(getLocalizedProperty("FRAME.START_TIMEOUT"));
		properties[0].setConfigPath(null);
		properties[0].setConfigKey("TIMEOUT_START");
		properties[0].setJavaType(1);

		int x = 0;
		int y = 0;
		properties[0].setLocation(x, y);

		properties[0].setSelectionNames(new String[]{getLocalizedProperty("FRAME.START_TIMEOUT.NO_SCREENSAVER"), "5 " + MINUTES, "10 " + MINUTES, "15 " + MINUTES, "30 " + MINUTES, "60 " + MINUTES, "120 " + MINUTES});

		// The selection values are 1..7 and match the cases of the switch in createLogic. If an
		// entry is added here, the switch must be extended too.
		Byte[] values0 = new Byte[7];
		for(byte i = 0; i < values0.length; i++)
			values0[i] = new Byte((byte)(i + 1));
		properties[0].setSelectionValues(values0);

		// display off timeout
		properties[1] = new SystemProperty(new Byte((byte) 5));
		properties[1].setEditorType(64);
		properties[1].setDisplayName(getLocalizedProperty("FRAME.DISPLAY_OFF"));
		properties[1].setConfigPath(null);
		properties[1].setConfigKey("TIMEOUT_DISPLAY_OFF");
		properties[1].setJavaType(1);

		x = 199;
		y = 0;
		properties[1].setLocation(x, y);

		properties[1].setSelectionNames(new String[]{getLocalizedProperty("FRAME.DISPLAY_OFF.ALLWAYS_ON"), "5 " + MINUTES, "10 " + MINUTES, "15 " + MINUTES, "30 " + MINUTES, "60 " + MINUTES, "120 " + MINUTES});

		Byte[] values1 = new Byte[7];
		for(byte i = 0; i < values1.length; i++)
			values1[i] = new Byte((byte)(i + 1));
		properties[1].setSelectionValues(values1);
		
		// dia transition
		properties[2] = new SystemProperty(new Byte((byte) 2));
		properties[2].setEditorType(4);

		properties[2].setDisplayName(getLocalizedProperty("FRAME.EFFECTS"));
		properties[2].setConfigPath(null);
		properties[2].setConfigKey("DIA_TRANS_EFFECT");
		properties[2].setJavaType(1);

		x = 399;
		y = 0;
		properties[2].setLocation(x, y);

		properties[2].setSelectionNames(new String[]{
			getLocalizedProperty("FRAME.EFFECTS.NO_EFFECTS"),
			getLocalizedProperty("FRAME.EFFECTS.RANDOM"),
			getLocalizedProperty("FRAME.EFFECTS.FADE"),
			getLocalizedProperty("FRAME.EFFECTS.WIPE"),
			getLocalizedProperty("FRAME.EFFECTS.FLY_IN")});

		// The values 1..5 match TRANS_NO_EFFECT through TRANS_FLY_IN, in the same order as the
		// names above.
		Byte[] values2 = new Byte[5];
		for(byte i = 0; i < values2.length; i++)
			values2[i] = new Byte((byte)(i + 1));
		properties[2].setSelectionValues(values2);
		
		// dia interval
		properties[3] = new SystemProperty(new Byte((byte) 10));
		properties[3].setEditorType(8);
		properties[3].setJavaType(1);
		properties[3].setDisplayName(getLocalizedProperty("FRAME.CHANGE_INTERVAL"));
		properties[3].setConfigPath(null);
		properties[3].setConfigKey("DIA_INTERVAL");
		properties[3].setLocation(599, 0);
		// These bounds must stay equal to the range 5..120 that createLogic passes to getByte for
		// DIA_INTERVAL.
		properties[3].setMin(new Byte((byte) 5));
		properties[3].setMax(new Byte((byte) 120));

		// dia random/alphabetical
		properties[4] = new SystemProperty(new Byte((byte) 2));
		properties[4].setEditorType(4);
		properties[4].setDisplayName(getLocalizedProperty("FRAME.ORDER"));
		properties[4].setConfigPath(null);
		properties[4].setConfigKey("DIA_RANDOM");
		properties[4].setJavaType(1);
		properties[4].setLocation(399, 81);
		
		properties[4].setSelectionNames(new String[]{
			getLocalizedProperty("FRAME.ORDER.ALPHABETICAL"),
			getLocalizedProperty("FRAME.ORDER.RANDOM")});

		// The values 1 and 2 match DIA_ALPHABETICAL and DIA_RANDOM.
		Byte[] values4 = new Byte[2];
		for(byte i = 0; i < values4.length; i++)
			values4[i] = new Byte((byte)(i + 1));
		properties[4].setSelectionValues(values4);
		
		return properties;
	}

	/**
	 * Checks weather screen saver is suppressed by the current application.
	 *
	 * @return boolean - true if suppressed
	 */
	private boolean isSupressed()
	{
		if(Logger.isDebugOn())
			debug("screen saver suppressed by the current application's activity: " + activityState);
		return activityState;
	}

	/**
	 * Starts a predefined automation sequence.
	 */
	public void startScene()
	{
		if(!scene_active)
		{
			debug("disabled screen saver sequence");
			return;
		}

		debug("start screen saver sequence");
		try
		{
			ServiceReference ref = Activator.bc.getServiceReference(SequenceCommandProvider.class.getName());
			SequenceCommandProvider sequenceProvider = (SequenceCommandProvider)Activator.bc.getService(ref);
			((CommandProvider) sequenceProvider).runCommand(type + SEQUENCE_SEPARATOR + "SEQUENCE0");
		}
		catch(Exception ex)
		{
			Logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Turn backlight on.
	 */
	private synchronized void restoreBackLight()
	{
		debug("restore backlight");
		displayOff = false;

		AtmelHandler atmel = activator.getAtmelHandler();
		if(atmel != null)
		{
			atmel.switchBacklight(true);
		}
	}

	/**
	 * Turn backlight off.
	 */
	protected synchronized void displayOff()
	{
		debug("turn off backlight");
		displayOff = true;

		AtmelHandler atmel = activator.getAtmelHandler();
		if(atmel != null)
		{
			if (Logger.isDebugOn())
				debug("Calling turn off display of atmel service.");
			atmel.switchBacklight(false);
		}
		else if(Logger.isDebugOn())
			debug("Atmel service is null; can't turn off display.");
		if(actions != null)
		{
			actions.displayIsOff();
		}
	}

	/**
	 * Returns the application id.
	 * @return int - application id
	 */
	public int getApplicationId()
	{
		return getInstanceId();
	}

	/**
	 * Returns the localized name of the application
	 * @return String - localized name of the application
	 */
	public String getApplicationLocalizedName()
	{
		return getTitle();
	}

	/**
	 * Returns the application type
	 * @return String - application type
	 */
	public String getApplicationType()
	{
		return getType();
	}

	/**
	 * Returns the service of the application
	 * @return ApplicationService - application service
	 */
	public ApplicationService getApplicationService()
	{
		return this;
	}

	/**
	 * Returns the group to which scene and sequences belong.
	 * It present the logical classification of the scenes and sequences in groups
	 * - Rooms, Weather, etc.
	 * @return String[] - group names
	 */
	public String[] getGroups()
	{
		return null;
	}

	/**
	 * Returns an array of SceneAndSequenceInfo - an class containing
	 * the localized name and ID of a scene or a sequence.
	 * @param groupIndex - the index of the group
	 * @return SceneAndSequenceInfo - the scene and sequence info
	 */
	public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex)
	{
		SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[1];
		String name = getApplicationLocalizedName();
		// This is the single sequence the provider exposes. checkSequencesNodes requires a
		// SEQUENCE0 node to back it.
		result[0] = new SceneAndSequenceInfo(name, getType() + SEQUENCE_SEPARATOR + "SEQUENCE0");
		return result;
	}

	/**
	 * Registers a ScenesAndSequencesProvider service.
	 */
	private void registerScenesProviderService()
	{
		// Both initDefaultConfiguration and configurationInitted call this method, so a second
		// registration is skipped. The service is unregistered only in dispose.
		if(reg != null)
			return;

		try
		{
			Hashtable props = new Hashtable();
			props.put("APP_ID", new Integer(id));
			props.put("APP_TYPE", type);

			reg = Activator.bc.registerService(ScenesAndSequencesProvider.class.getName(), this, props);
			Logger.debug("Screen Saver " + hashCode() + " register scenes provider ");
		}
		catch(Exception ex)
		{
			Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
		}
	}

	public SystemSettings getSystemSettings()
	{
		ServiceReference ref = Activator.bc.getServiceReference(SystemSettings.class.getName());
		return (ref != null) ? (SystemSettings) Activator.bc.getService(ref) : null;
	}
	
	private String getLocalizedProperty(String key)
	{
		return getLocalizer().getLocalizedProperty(key);
	}

	private String getTitle()
	{
		return getLocalizer().getTitle();
	}

	// internal timer class which processes tick events
	// turns the screen off and starts the screensaver
	/**
	 * Class representing a display off logic.
	 * @see TimerListener
	 */
	class DOTimer implements TimerListener
	{
		/**
		 * Timer entry point.
		 *
		 * @param event - the timer event
		 */
		public void timer(int event)
		{
			// The whole check runs under the wrapper's lock, so it cannot interleave with
			// restoreBackLight or the reset methods.
			synchronized(SSWrapper.this)
			{
				if(Logger.isDebugOn()) debug("Display turn off triggered at " + (new java.util.Date()));

				if(!displayOff && !isSupressed())
				{
					displayOff();
				}
				else
				{
					if(Logger.isDebugOn()) debug("Display is already off; can't turn it off second time.");
				}
			}
		}
	}

	/**
	 * Ends the pause of the screen saver.
	 */
	private TimerListener pauseTimer = new TimerListener()
	{
		public void timer(int event)
		{
			setActivityState(false);
		}
	};

	/**
	 * Class representing a screen saver logic.
	 * @see TimerListener
	 */
	class SSTimer implements TimerListener
	{
		/**
		 * Timer entry point.
		 *
		 * @param event - the timer event
		 */
		public void timer(int event)
		{
			if(Logger.isDebugOn()) debug("Start screen saver triggered.");
			startSS();
		}
	}
	
	/**
	 * Stops the screen saver after a mouse release.
	 * @see Runnable
	 */
	private class MouseRelease implements Runnable
	{
		private long pressTime;
		private boolean isStarting;

		/**
		 * Constructor.
		 */
		private MouseRelease()
		{
			isStarting = false;
		}
		
		public void run()
		{
			Thread th = Thread.currentThread();
			String oldName = th.getName();
			th.setName(oldName + " ScreenSaver->Stop");
			
			final long tmp_pressTime = pressTime;
			isStarting = false;
			// This first value is overwritten inside the lock. The snapshot taken there tells
			// whether the screensaver was running before stopSS ran.
			boolean oldStartSS = ssStarted;

			synchronized(SSWrapper.this)
			{
				resetSSTimer();
				resetDisplayOffTimer();
				oldStartSS = ssStarted;
				if(displayOff)
				{
					restoreBackLight();
				}
				stopSS();
				// A press longer than the long-press delay also runs the configured scene.
				if(tmp_pressTime > KPushButton.LONG_PRESS_TIMEOUT)
				{
					startScene();
				}
			}

			// When a running screensaver is closed, a separate thread starts it again if the
			// current user lacks the access level and the logic still exists. Running it on its
			// own thread keeps startSS off the GUI thread.
			if(oldStartSS)
			{
				Runnable run = new Runnable()
				{
					public void run()
					{
						// restart the screen saver if the current user lacks the required access level
						if(user_level > AccessControl.getCurrentLevel()
							&& isLogicCreated)
						{
							startSS();
						}
					}
				};

				Thread t = new Thread(run, "Close ScreenSaver");
				t.start();
			}
			th.setName(oldName);
		}
	}
	
	/**
	 * Handles the incoming call event.
	 * @param event of type Event
	 */
	public void handleEvent(Event event)
	{
		// fake press to activate timer:
		resetCounters();
	}
}
