package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.ServiceRegistration;

/**
 * Room temperature controller application.
 */
public class RTCControl extends ApplicationWrapperCF implements
		RTCActionListener, SystemSettingsProvider {

	/* ------------------------------------------------------------- */
	// Modifiable (startup) configuration properties from service/instance
	// configuration.
	// Accessible from within the application.
	/* ------------------------------------------------------------- */
	public String title;

	private String titleOriginal; // title as configured, before upper-casing

	public String headlineText;

	public String frameButtonText;

	public int party_time; // The time the controller stays in party mode.

	public boolean party_sup;

	public byte temp_dsp_sen; // The kind of value shown in the temperature
								// display.

	public byte temp_dsp_adj;

	public byte temp_unit; // The unit of the temperature. 1 – Celsius , 2 -

	// Fahrenheit.

	public byte dsp_mode;

	public byte op_mode_shift;

	public byte mode_reset;

	public boolean shade;

	public byte shade_value; // 1-45, default 26

	public boolean grp_master;

	public double send_act_temp; // Temperature difference for sending the

	// actual temperature.

	public byte cntrl_mode; // The control mode of the temperature. 1-

	// heat only, 2- cool only , 3- auto

	public byte cntrl_outputs; // <- 1- Single command output, 2- Heat and Cool

	// commands output

	public byte toggle_head_cool;

	public byte msm_temp;

	public byte msm_offset; // offset -128 to 127, default 0

	public byte msm_emph; // Default 100, range 0-100

	public boolean setp_crt;

	public byte ext_offset; // offset -128 to 127, default 0

	public byte ext_temp_min; // min ext temp. default = 26

	public boolean fan_stage_eval;

	public boolean fan_oprt_eval;

	public boolean setp_cyl; // Send actual setpoint temperature cyclically.

	public byte setp_cyl_time;

	public boolean heat_cntrl;

	public byte heat_cntrl_type;

	public boolean cool_cntrl;

	public byte cool_cntrl_type;

	/* ------------------------------------------------------------- */
	// Local variables and special methods.
	/* ------------------------------------------------------------- */

	public boolean dewpoint = false;

	public boolean condense = false;

	FanCoilTimer fanCoilTimer = null;

	RTCTimer rtcTimer = null;

	SetpTimer setpTimer = null;

	IOutputTimer iTimer = null;

	/* ------------------------------------------------------------- */
	// Runtime fields
	/* ------------------------------------------------------------- */

	CycleOutput heatOutputTimer = null;

	CycleOutput coolOutputTimer = null;

	CycleOutput addHeatOutputTimer = null;

	CycleOutput addCoolOutputTimer = null;

	PWMOutput pwmTimer = null;

	public int real_heat_cool = -1; // 1 - heat, 2 - cool, else - automatic

	public int status_heat_cool;

	public double Poutput = 0;

	public double Ioutput = 0;

	public int currentMode;

	public int prePartyMode = 1;

	public int preManualMode = 1;

	public int preOverrideMode = 1;

	public int currentFanLevel = 0;

	public boolean partyMode = false;

	public boolean overrideMode = false;

	boolean boot = true; // used to detect startup

	public PartyTimer ptimer; // used for party mode

	public boolean act_temp_cyl = false; // Send actual temperature
											// cyclically.

	public byte act_temp_cyl_time = 3;

	public byte msm_ext_wd = -1;

	public byte msm_ext_bhvr = -1;

	/* Holds the last values sent for the heat/cool outputs */
	public byte lastHeatOutput = -1;

	public byte lastCoolOutput = -1;

	public ATTimer atTimer;

	public ETAlarmTimer etAlarmTimer;

	/** The full screen view. */
	public RTCFullScreenView screenView;

	/** The status bar plugin. */
	public RTCStatusBar rtcStatus;

	/**
	 * Keeps track of widgets displayed on the screen and hence which need
	 * to be updated.
	 */
	private StateHistory stateHistory;

	/** Reference to the services */
	private Activator activator;

	private String textTemperature;

	private String textSetpoint;

	private String textRelative;

	/* ------------------------------------------------------------- */
	// Internal flags maintained by the operation of the RTC.
	/* ------------------------------------------------------------- */
	private boolean started = false; // true when enough services are available

	private boolean config = false; // true when config is here

	private boolean isConfigReset = false; // true while configurationInitted

	// restarts the RTC

	private boolean localModification = false; // when set, the next

	// configuration init is
	// skipped

	private boolean etAlarm = false;

	private boolean statusBar = false; // turned on if status bar is active for

	// this RTC
	private ServiceRegistration statusbarPluginService;

	/** Registration of the settings provider service. */
	private ServiceRegistration sreg;

	/**
	 * True during initConfig.
	 */
	private boolean initializingConfig = false;

	/** True on intial start up - 1st initConfig to false */
	private boolean isStartup = true;

	/**
	 * Keeps track of last values sent.
	 */
	private Hashtable lastValues = new Hashtable(6);

	/**
	 * Last setpoint update, used to ignore repeated identical updates.
	 */
	private int lastMode = -1;

	private double lastNewPoint = 0d;

	private boolean lastHeat_cool;

	/** Store key of the current mode. */
	private final String[] DB_MODE = { null, "mode_store" };

	/**
	 * Keeps a history of old states for DP values, in most cases meaning that
	 * we can do some cursory checking to see whether the values really have
	 * changed or not.
	 */
	private Hashtable oldStates = new Hashtable(15);

	/**
	 * Periodically reads the temperature and runs the control algorithm.
	 */
	class RTCTimer implements TimerListener {

		public void timer(int event) {
			if (Logger.isOn())
				Logger.debug("RTC Timer trigger.", id);
			getCurrentTemperature();
			invokeAlg();
		}

	}

	class SetpTimer implements TimerListener {

		public void timer(int event) {
			// Float.MIN_VALUE marks "no setpoint yet", so nothing is sent before a real value
			// exists.
			if (actualSetpoint != Float.MIN_VALUE) {
				if (AlgLogger.isDebugOn())
					algdebug(">>> actual setpoint send triggered.");
				sendRequest(21, new Double(actualSetpoint));
			}
		}
	}

	class ATTimer implements TimerListener {

		public void timer(int event) {
			if (Logger.isDebugOn())
				debug(">>> Send Actual Temperature triggered.");
			// Nothing is sent until an actual temperature has been read; Float.MIN_VALUE is the
			// "unknown" marker.
			if (actualTemperature != Float.MIN_VALUE)
				sendRequest(4, new Double(actualTemperature));
		}
	}

	public void updatedHeatingPreset(float temperature) {

		if (Logger.isDebugOn())
			debug("updatedHeatingPreset:" + temperature + " for mode: "
					+ currentMode);

		// Skips a repeat of the last preset. lastHeat_cool keeps a heating and a cooling preset
		// with the same mode and temperature from suppressing each other.
		if (currentMode == lastMode && temperature == lastNewPoint
				&& lastHeat_cool)
			return;

		lastMode = currentMode;
		lastNewPoint = temperature;
		lastHeat_cool = true;
		setBaseSetpoint(currentMode, temperature, true, false, true);

	}

	public void updatedCoolingPreset(float temperature) {

		if (Logger.isDebugOn())
			debug("updatedCoolingPreset:" + temperature + " for mode: "
					+ currentMode);

		// Mirror of the heating check: only a repeated cooling preset for the same mode is
		// ignored.
		if (currentMode == lastMode && temperature == lastNewPoint
				&& !lastHeat_cool)
			return;

		lastMode = currentMode;
		lastNewPoint = temperature;
		lastHeat_cool = false;
		setBaseSetpoint(currentMode, temperature, false, false, true);

	}

	/**
	 * Maps a received operation mode to the internal mode.
	 */
	public void updatedOperationMode(int mode) {

		if (Logger.isDebugOn())
			debug("\n\n updatedOperationMode:" + mode);

		// Received modes 0-4 map to internal modes 1, 2, 3, 5 and 6. Received modes 5, 6 and 7 all
		// map to internal mode 4. Any other value is ignored.
		switch (mode) {
		case 0:
			setCurrentMode(1, false, true);
			break;
		case 1:
			setCurrentMode(2, false, true);
			break;
		case 2:
			setCurrentMode(3, false, true);
			break;
		case 3:
			setCurrentMode(5, false, true);
			break;
		case 4:
			setCurrentMode(6, false, true);
			break;
		case 5:
			setCurrentMode(4, false, true);
			break;
		case 6:
			setCurrentMode(4, false, true);
			break;
		case 7:
			setCurrentMode(4, false, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * The operation status of a general "party" group address is received
	 */
	public void updatedPartyMode(boolean partyActivated) {

		if (Logger.isDebugOn())
			debug(" *** Party updated --> " + partyActivated);

		// Party (internal mode 17) is entered only from mode 3 or 4. Leaving party restores
		// prePartyMode only if it was one of those two modes.
		if (partyActivated) {
			if (currentMode == 3 || currentMode == 4)
				setCurrentMode(17, false, true);
		} else {
			partyMode = false;
			if (prePartyMode == 3 || prePartyMode == 4)
				setCurrentMode(prePartyMode, true, true);
		}

	}

	public void okButton() {
	}

	// ///////////////////////////////////////////////////////////////////////////

	// /////////// CONFIGURATION MATTERS /////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////

	public void configurationInitted() {
		// A local modification consumes exactly one configuration notification. The flag is
		// cleared, so the next notification runs normally.
		if (localModification) {
			localModification = false;
			return;
		}
		config = true;
		boot = true;
		// isConfigReset is true only for the duration of this startRTC call. initConfig reads it
		// to keep the runtime state instead of clearing it.
		isConfigReset = true;
		startRTC(true);
		isConfigReset = false;

		// The settings provider is registered at most once, and only once root exists.
		if (root != null && sreg == null) {
			sreg = activator.bc.registerService(
					SettingsProvider.class.getName(), this,
					new Properties());

		}
	}

	/**
	 * Synchronized like startRTC, so timers cannot be stopped while a start is running initConfig.
	 */
	public synchronized void stopTimers() {
		Timer timer = activator.timer();
		stopRTCTimers();
		stopOutputTimers();
		if (timer != null) {
			if (atTimer != null) {
				timer.removeListener(atTimer, 0);
				atTimer = null;
			}
			if (etAlarmTimer != null) {
				timer.removeListener(etAlarmTimer, 0);
				etAlarmTimer = null;
			}
			if (ptimer != null) {
				timer.removeListener(ptimer, 0);
				ptimer = null;
			}
			if (fanCoilTimer != null) {
				timer.removeListener(fanCoilTimer, 0);
				fanCoilTimer = null;
			}
			if (setpTimer != null) {
				timer.removeListener(setpTimer, 0);
				setpTimer = null;
			}
			if (iTimer != null) {
				timer.removeListener(iTimer, 0);
				iTimer = null;
			}
		}
	}

	/**
	 * Starts the RTC once the configuration and the timer and atmel services
	 * are available.
	 * 
	 * @param restart
	 *            True will restart the RTC if already started.
	 */
	public synchronized void startRTC(boolean restart) {
		// These checks only log. The actual start decision is the combined condition below.
		if (!config)
			if (Logger.isDebugOn())
				debug("no config");
		if (activator.timer() == null)
			if (Logger.isDebugOn())
				debug("timer is null");
		if (activator.atmelHandler() == null)
			if (Logger.isDebugOn())
				debug("atmel is null");
		if (started)
			if (Logger.isDebugOn())
				debug("already started");
		// Starts only with configuration, timer and atmel handler all present. A running RTC is
		// re-initialised only when restart is true.
		if (config && activator.timer() != null
				&& activator.atmelHandler() != null && (!started || restart)) {
			if (Logger.isDebugOn())
				debug("Starting RTC ...");
			started = true;
			initConfig(true);
			// boot stays true through the first initConfig, so code run during that init can tell
			// it is starting up.
			boot = false;
		} else {
			if (Logger.isDebugOn())
				debug("Can't start RTC yet, waiting for services / configurations ...");
		}
	}

	/**
	 * Initialize the application from its configuration.
	 */
	public void initConfig(boolean reset) {
		if (localModification) {
			localModification = false;
			return;
		}

		/* Stop algorithm timers */

		initializingConfig = true;
		// All timers are stopped before any field is re-read, so no callback runs against a
		// half-loaded configuration.
		stopTimers();
		stateHistory.removeState(6);
		stateHistory.removeState(7);
		removeFanStates();
		oldStates.clear();

		/*
		 * If this is the initial config, or not a config reset, we clear off
		 * everything here.
		 */
		if (!isConfigReset || isStartup) {
			// The runtime state is wiped on the first init and on any init that is not a
			// configuration reset. A later reset keeps mode, party and override state.
			lastHeatOutput = -1;
			lastCoolOutput = -1;
			currentMode = 0;
			lastValues.clear();

			prePartyMode = 1;

			preManualMode = 1;

			preOverrideMode = 1;

			currentFanLevel = 0;
			partyMode = false;

			overrideMode = false;
			etAlarm = false;
			Poutput = 0;

			Ioutput = 0;

			dewpoint = false;

			condense = false;

			stateHistory.removeState(8);

			stateHistory.removeState(9);
		}

		/* Localisations */
		long initTime = System.currentTimeMillis();

		textTemperature = getLocalizedProperty("Line1.Temperature");
		textSetpoint = getLocalizedProperty("Line1.Setpoint");
		textRelative = getLocalizedProperty("Line1.Relative");

		title = getLocalizedConfigProperty(
				(getResourceInstanceID() + ".TITLE"), "Default.Title",
				"<Title>");

		titleOriginal = title;
		// Only the displayed title is upper-cased; titleOriginal keeps the configured text.
		title = title.toUpperCase();

		headlineText = getLocalizedConfigProperty(
				(getResourceInstanceID() + ".HEADLINE_TEXT"), "Default.Headline",
				"<Headline>");

		frameButtonText = getLocalizedConfigProperty(
				(getResourceInstanceID() + ".BUTTON_TEXT_STATIC"), "<Text>");

		if (screenView != null) {
			screenView.setTitle(title, headlineText, frameButtonText);
		}

		// Party time ranges from 0 to 720 and defaults to 60. With 0, PARTY_SUP is not read and
		// party_sup keeps its previous value.
		party_time = getInt("PARTY_TIME", 0, 12 * 60, 60);

		if (party_time != 0)
			party_sup = getBoolean("PARTY_SUP", false);

		/* TEMPERATURE DISPLAY */
		temp_dsp_sen = getByte("TEMP_DSP_SEN", 1, 4, (byte) 1);

		temp_dsp_adj = getByte("TEMP_DSP_ADJ", 1, 2, (byte) 1);

		temp_unit = getByte("TEMP_UNIT", 1, 2, (byte) 1);

		// value is true for Fahrenheit (temp_unit 2). The same flag is sent as request 16 and
		// passed to the screen view.
		boolean value = true;
		if (temp_unit == 1)
			value = false;

		Boolean dpt = new Boolean(value);
		sendRequest(16, dpt);

		if (screenView != null)
			screenView.switchFahrenheit(value);

		/* OPERATING MODE */
		dsp_mode = getByte("DSP_MODE", 1, 2, (byte) 1);

		op_mode_shift = getByte("OP_MODE_SHIFT", 1, 3, (byte) 1);

		mode_reset = getByte("MODE_RESET", 1, 4, (byte) 1);
		// Config values 1 and 2 are swapped.
		if (mode_reset == 1)
			mode_reset = 2;
		else if (mode_reset == 2)
			mode_reset = 1;

		/* SHADE */
		shade = getBoolean("SHADE", false);
		if (shade)
			shade_value = getByte("SHADE_VALUE", 1, 45, (byte) 26);

		/* GROUP COMMUNICATION */
		grp_master = getBoolean("GRP_MASTER", false);

		/* SEND ACTUAL TEMPERATURE */
		byte temp = getByte("SEND_ACT_TEMP", 1, 5, (byte) 1);
		// The config index selects a send threshold. For example, index 3 gives 0.4 and index 5
		// gives 2.0.
		switch (temp) {
		case 1:
			send_act_temp = 0;
			break;
		case 2:
			send_act_temp = 0.2;
			break;
		case 3:
			send_act_temp = 0.4;
			break;
		case 4:
			send_act_temp = 0.8;
			break;
		case 5:
			send_act_temp = 2.0;
			break;
		}

		/* CONTROL METHOD */
		heat_cntrl = getBoolean("HEAT_CNTRL", true);

		cool_cntrl = getBoolean("COOL_CNTRL", true);

		cntrl_mode = getByte("CNTRL_MODE", 1, 3, (byte) 1);

		// In auto mode, real_heat_cool is fixed only when exactly one of heating and cooling is
		// enabled. With both or neither enabled it is -1 (automatic).
		if (cntrl_mode == 3) {
			cntrl_outputs = getByte("CNTRL_OUTPUTS", 1, 2, (byte) 2);
			toggle_head_cool = getByte("TOGGLE_HEAD_COOL", 1, 3, (byte) 1);

			if (!heat_cntrl && cool_cntrl)
				real_heat_cool = 2;
			else if (heat_cntrl && !cool_cntrl)
				real_heat_cool = 1;
			else
				real_heat_cool = -1;
		} else {
			// A heat-only or cool-only mode forces the other control flag off, whatever was
			// configured.
			if (cntrl_mode == 1) {
				real_heat_cool = 1;
				cool_cntrl = false;
			} else {
				real_heat_cool = 2;
				heat_cntrl = false;
			}
		}

		/* MASTER/SLAVE MODE */
		msm_temp = getByte("MSM_TEMP", 1, 3, (byte) 1);
		msm_offset = getByte("MSM_OFFSET", -128, 127, (byte) 0);

		if (msm_temp != 1) {

			msm_emph = getByte("MSM_EMPH", 0, 100, (byte) 100);

			// The index maps to the values 0, 10, 20, 30 and 60. For example, 4 gives 30.
			temp = getByte("MSM_EXT_WD", 1, 5, (byte) 1);
			switch (temp) {
			case 1:
				msm_ext_wd = 0;
				break;
			case 2:
				msm_ext_wd = 10;
				break;
			case 3:
				msm_ext_wd = 20;
				break;
			case 4:
				msm_ext_wd = 30;
				break;
			case 5:
				msm_ext_wd = 60;
				break;
			}

			msm_ext_bhvr = getByte("MSM_EXT_BHVR", 0, 100, (byte) 20);

		}

		/* SETBACK OF SETPOINT */
		setp_crt = getBoolean("SETP_CRT", false);

		if (setp_crt) {
			ext_offset = getByte("EXT_OFFSET", -128, 127, (byte) 0);
			ext_temp_min = getByte("EXT_TEMP_MIN", 5, 40, (byte) 26);
		}

		// Ensure the current status is de-selected.
		status_heat_cool = -1;

		/* Initialize setpoint and bases used by the algorithm */
		initManualSetpoitns();
		initSetpoints();

		/* Heating parameters */
		initHeating();
		initAdditionalHeating();

		/* Cooling parameters */
		initCooling();
		initAdditionalCooling();

		/* Actual temperature cyclic interval */
		act_temp_cyl = getBoolean("ACT_TEMP_CYL", false);
		if (act_temp_cyl)
			act_temp_cyl_time = getByte("ACT_TEMP_CYL_TIME", 1, 60, (byte) 3);

		/* Force reading temp */
		getCurrentTemperature();
		// Any display source other than 1 starts with an unknown value until real data arrives.
		if (temp_dsp_sen != 1)
			setTemperatureDisplay(Float.MIN_VALUE);

		/* Fan coil settings */

		if (heat_cntrl_type == 4 || cool_cntrl_type == 4) {
			fan_stage_eval = getBoolean("FAN_STAGE_EVAL", false);
			fan_oprt_eval = getBoolean("FAN_OPRT_EVAL", false);
		}
		/* Read the mode from store */
		byte modeFromStore = (byte) activator
				.getIntValue(DB_MODE, -1 - Byte.MAX_VALUE);

		/* On a configuration reset the stored mode is used, if any. */
		byte inMode = mode_reset;
		// Only a configuration reset uses the stored mode. Otherwise the configured reset mode
		// applies.
		if (isConfigReset && modeFromStore != -1 - Byte.MAX_VALUE)
			inMode = modeFromStore;

		if (!overrideMode) {
			if (screenView != null) { // The screen view may not be set yet.
				screenView.enableComfort(true);
				screenView.enableNight(true);
				screenView.enableStandby(true);
				screenView.enableOffMode(true);
			}
			enableManualModes();

		}

		// currentMode is set to the saved previous mode before calling setCurrentMode(old). This
		// way the transition runs from that previous mode back into party or manual mode.
		if (isConfigReset && !isStartup) {
			if (partyMode) {
				int old = currentMode;
				currentMode = prePartyMode;
				setCurrentMode(old, true, true);
			}
			if (currentMode == 5 || currentMode == 6) {
				int old = currentMode;
				currentMode = preManualMode;
				setCurrentMode(old, true, true);
			}

		}
		else {
			/* Init on startup or configuration without reset */
			setCurrentMode(inMode, true, true);
		}

		/* Status bar plugin */
		boolean showSB = getBoolean("$STATUS_BAR", false);
		changeStatusBar(showSB);

		initializingConfig = false;

		// From here on, configuration resets preserve the runtime state; see the clearing block
		// above.
		isStartup = false;

		/* Now, init algorithm timer. Timer has been stopped already. */
		initRTCTimers();

		/* Invoke ALG for the first time. */
		invokeAlg();

		initTime = System.currentTimeMillis() - initTime;
		if (Logger.isDebugOn())
			debug("RTC initted for " + initTime + "ms");
	}

	/**
	 * Returns either this CP's instance-id or if missing, the resource
	 * instance-id cross-referenced to this CP instance.
	 */
	private int getResourceInstanceID() {
		// A negative instance id is a cross-reference and is resolved to the resource instance id.
		int instanceid = getInstanceId();
		if (instanceid >= 0)
			return instanceid;
		else {
			int resourceInstance = KControlFrame
					.convertCrossReferenceID(instanceid);
			return resourceInstance;
		}
	}

	/**
	 * Registers or unregisters the status bar plugin when the setting changes.
	 */
	private void changeStatusBar(boolean showRTC) {
		// Acts only when the setting changes, so repeated inits with the same value do nothing.
		if (statusBar != showRTC) {
			statusBar = showRTC;
			if (statusBar) {
				if (rtcStatus == null) {
					if (Logger.isDebugOn())
						debug("statusbar plugin initialization ..");
					// Initialise the RTC Status Bar and register it ...
					rtcStatus = new RTCStatusBar(this);
					rtcStatus.setAccessLevel(getAccessLevel());
					statusbarPluginService = activator
							.getBundleContext()
							.registerService(
									TemperaturePlugin.class.getName(),
									rtcStatus, null);
					// A fresh status bar gets an immediate display refresh and state update
					// instead of waiting for the next change.
					setTemperatureDisplay(Float.MIN_VALUE);
					updateStates(true);

				}
				if (Logger.isDebugOn())
					debug("statusbar plugin registration ..");
			} else {
				if (Logger.isDebugOn())
					debug("statusbar plugin deinitialization ..");
				if (statusbarPluginService != null) {
					statusbarPluginService.unregister();
					statusbarPluginService = null;
				}
				if (rtcStatus != null) {
					rtcStatus.dispose();
					rtcStatus = new RTCStatusBar(this);
				}
				if (Logger.isDebugOn())
					debug("statusbar plugin unregistered");
			}
		}
	}

	// Restarts cyclic sending of the actual temperature.
	private void resetATTimer() {
		// The period is given in minutes. For example, act_temp_cyl_time 3 gives 180000 ms. The
		// listener is removed first so the timer is never registered twice.
		if (act_temp_cyl) {
			if (atTimer == null)
				atTimer = new ATTimer();
			if (activator.timer() != null) {
				activator.timer().removeListener(atTimer, 0);
				activator.timer().addNotifyListener(atTimer, 5, 1,
						60000L * act_temp_cyl_time, 0);
			} else {
				if (AlgLogger.isDebugOn())
					AlgLogger.error("Timer service not available.",
							new Exception());
			}

		}
	}

	// Use for setp_cyl.
	private void resetSetpTimer() {
		// Same scheme as resetATTimer: for example, setp_cyl_time 10 gives a 600000 ms period.
		if (setp_cyl) {
			if (setpTimer == null)
				setpTimer = new SetpTimer();
			if (activator.timer() != null) {
				activator.timer().removeListener(setpTimer, 0);
				activator.timer().addNotifyListener(setpTimer, 5, 1,
						60000L * setp_cyl_time, 0);
			} else {
				if (AlgLogger.isDebugOn())
					AlgLogger.error("Timer service not available.",
							new Exception());
			}
		}
	}

	/**
	 * With a single command output (cntrl_outputs 1) cooling uses data point 8; with separate
	 * outputs it uses 9.
	 */
	private int getCoolingDP() {
		return (cntrl_outputs == 1 ? 8 : 9);
	}

	private void initRTCTimers() {

		if (Logger.isOn())
			Logger.debug("initRTCTimers", id);

		// With msm_temp 2 no periodic algorithm timer is created. Otherwise the algorithm runs
		// every 28000 ms.
		if (msm_temp != 2) {
			rtcTimer = new RTCTimer();
			if (activator.timer() != null)
				activator.timer().addNotifyListener(rtcTimer, 5, 0, 28000L, 0);
		}

		/* iTimer for integrating output */
		iTimer = new IOutputTimer();
		activator.timer().addNotifyListener(iTimer, 5, 1, 60000L, 0);

	}

	private void stopRTCTimers() {

		if (Logger.isOn())
			Logger.debug("stopRTCTimers", id);

		Timer tim = activator.timer();
		if (tim != null) {
			if (rtcTimer != null)
				tim.removeListener(rtcTimer, 0);
			if (iTimer != null)
				tim.removeListener(iTimer, 0);
		}

		// References are dropped even when the timer service is absent, so a later init always
		// creates new listeners.
		rtcTimer = null;
		iTimer = null;

	}

	private void stopOutputTimers() {

		Timer tim = activator.timer();

		// Stop the heat / cool outputs
		if (heatOutputTimer != null && tim != null)
			tim.removeListener(heatOutputTimer, 0);
		heatOutputTimer = null;
		if (coolOutputTimer != null && tim != null)
			tim.removeListener(coolOutputTimer, 0);
		coolOutputTimer = null;

		// Stop the additional stage outputs
		if (addHeatOutputTimer != null && tim != null)
			tim.removeListener(addHeatOutputTimer, 0);
		addHeatOutputTimer = null;
		if (addCoolOutputTimer != null && tim != null)
			tim.removeListener(addCoolOutputTimer, 0);
		addCoolOutputTimer = null;

		// Stop the PWM output
		if (pwmTimer != null)
			pwmTimer.stop();
		pwmTimer = null;

		// Resetting the last sent outputs to -1 makes the next computed output be sent even if its
		// value is unchanged.
		lastHeatOutput = -1;
		lastCoolOutput = -1;

	}

}
