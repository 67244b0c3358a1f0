package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

	class CycleOutput implements TimerListener {
		int dp;
		Object[] out;
		Object[] lastOut;

		public void setHeating(boolean heating, boolean addHeat) {
			// The additional stage sets dp before the heating flag is checked, so one CycleOutput
			// can serve either the main or the additional heat/cool output.
			if (addHeat) {
				dp = heating ? 28 : 29;
			} else {
				dp = heating ? 8 : getCoolingDP();
			}
		}

		public void setData(Object[] data) {
			out = data;
		}

		public void send() {
			// The output goes to whatever dp was set last, so setHeating must run before the first
			// send. If setData was never called, out is null and this throws.
			sendRequest(dp, out[0]);
			// second value goes to the additional 1 bit object
			if (out.length == 2) {
				sendRequest(33, out[1]);
			}
			// lastOut holds the array reference itself, not a copy. A caller that changes the
			// array afterwards also changes lastOut.
			lastOut = out;
		}

		/**
		 * This is synchronized so that a timer tick cannot interleave with another synchronized
		 * call on the same output and send half-updated data.
		 */
		public synchronized void timer(int anId) {
			send();
		}
	}

	class SetpTimer implements TimerListener {
		public void timer(int anId) {
			// Nothing is sent until a real setpoint has arrived, so the bus never sees the
			// NOT_INITED marker value.
			if (actualSetpoint != NOT_INITED) {
				if (AlgLogger.isDebugOn())
					algdebug(">>> actual setpoint send triggered.");
				sendRequest(21, new Double(actualSetpoint));
			}
		}
	}

	class PartyTimer implements TimerListener {
		public PartyTimer() {}

		public void timer(int anId) {
			// Clear the flag first: setCurrentMode may read partyMode, and the mode restored when
			// the party ends must not count as a party.
			partyMode = false;
			// Return to the mode that was active before the party, updating both the communication
			// groups and the screen.
			setCurrentMode(prePartyMode, true, true);
		}
	}

	public static final long FAN_STAGE_CONFIRM_TIME = 500L;
	public static final double STEP = 0.5;
	// marker for a temperature or setpoint that has not been received yet
	private static final double NOT_INITED = 1.401298464324817e-45;
	public static final int NO_PARTY_MODE = 0;
	public static final byte CURRENT_TEMPERATURE = 1;
	public static final byte CURRENT_SETPOINT = 2;
	public static final byte TEMP_DSP_SEN_RELATIVE_ACTUAL_SETPOINT = 3;
	public static final byte NO_TEMPERATURE_DISPLAY = 4;
	public static final byte SETPOINT_TEMPERATURE = 1;
	public static final byte TEMP_DSP_ADJ_RELATIVE_ACTUAL_SETPOINT = 2;
	public static final byte C = 1;
	public static final byte F = 2;
	public static final byte AT_HEATING_OR_COOLING_DEMAND = 1;
	public static final byte IF_OPERATION_MODE_IS_ACTIVE = 2;
	public static final byte _1_BYTE = 1;
	public static final byte _1_BIT = 2;
	public static final byte _1_BYTE_AND_1_BIT = 3;
	public static final byte DISABLED = 0;
	public static final byte HEATING = 1;
	public static final byte COOLING = 2;
	public static final byte HEATING_AND_COOLING = 3;
	public static final byte _1_OUTPUT_FOR_HEATING_AND_COOLING = 1;
	public static final byte _2_OUTPUTS_FOR_HEATING_AND_COOLING = 2;
	public static final byte TOGGLE_HEAD_COOL_INTERNAL = 1;
	public static final byte INTERNAL_AND_SENDING = 2;
	public static final byte TOGGLE_HEAD_COOL_EXTERNAL = 3;
	public static final byte MSM_TEMP_INTERNAL = 1;
	public static final byte MSM_TEMP_EXTERNAL = 2;
	public static final byte INTERNAL_AND_EXTERNAL = 3;
	public static final byte DEPENDENT_SETPOINTS = 1;
	public static final byte INDIVIDUAL_SETPOINTS = 2;
	public static final byte AUTOMATIC = 0;
	public static final byte RESET_MANUAL_SETPOINTING = 1;
	public static final byte MANUAL_SETPOINTING_UNCHANGED = 2;
	public static final byte TWO_STEP_CONTROL = 1;
	public static final byte PWM_CONTROL = 2;
	public static final byte CONTINUOUS = 3;
	public static final byte FAN_COIL = 4;
	public static final byte NORMAL = 1;
	public static final byte INVERTED = 2;
	public static final byte BY_INSTALLATION_TYPE = 1;
	public static final byte MORE_DETAILED = 2;
	public static final byte SELECTED_PERMANENTLY = 1;
	public static final byte SELECTED_FOR_5_MIN = 2;
	public static final byte SELECTED_FOR_10_MIN = 3;
	public static final byte OFF_PERMANENTLY = 1;
	public static final byte RETURN_TO_AUTOMATIC = 2;
	public static final byte DEACTIVATE_DISABLED = 1;
	public static final byte DEACTIVATE_COOLING = 2;
	public static final byte ACTIVATE_PROTECTION = 3;
	public static final byte SWITCHING_1_BIT = 1;
	public static final byte CONTINUOUS_1_BYTE = 2;
	public static final byte STATUS_HEAT = 1;
	public static final byte STATUS_COOL = 2;
	public static final byte STATUS_OFF = 3;
	public static final byte STATUS_HEAT_COOL_NOT_INITTED = -1;

	public String title;
	private String titleOriginal;
	public String headlineText;
	public String frameButtonText;
	public int party_time;
	public boolean party_sup;
	public byte temp_dsp_sen;
	public byte temp_dsp_adj;
	public byte temp_unit;
	public byte dsp_mode;
	public byte op_mode_shift;
	public byte mode_reset;
	public boolean shade;
	public byte shade_value;
	public boolean grp_master;
	public double send_act_temp;
	public byte cntrl_mode;
	public byte cntrl_outputs;
	public byte toggle_head_cool;
	public byte msm_temp;
	public byte msm_offset;
	public byte msm_emph;
	public boolean setp_crt;
	public byte ext_offset;
	public byte ext_temp_min;
	public boolean fan_stage_eval;
	public boolean fan_oprt_eval;
	public boolean send_setp;
	public boolean setp_cyl;
	public byte setp_cyl_time;
	public byte base_setp_select;
	public double base_setp_heat;
	public double dec_heat_standby;
	public double dec_heat_night;
	public double setp_frost;
	public double rng_heat_cool;
	public double base_setp_cool;
	public double inc_cool_standby;
	public double inc_cool_night;
	public byte setp_heat;
	public double setp_heat_comf;
	public double setp_heat_standby;
	public double setp_heat_night;
	public double setp_frost_dwnl;
	public double rng_insens;
	public double setp_cool_comf;
	public double setp_cool_standby;
	public double setp_cool_night;
	public double setp_heat_indvl;
	public byte setp_range;
	public byte setp_max;
	public byte setp_min;
	public byte setp_bhv;
	public byte reset_ons_op;
	public boolean heat_cntrl;
	public boolean heat_status;
	public byte heat_cntrl_type;
	public double heat_2step_hyst;
	public double heat_2step_rdcn;
	public byte heat_2step_cycl;
	public byte heat_2step_mode;
	public byte heat_pwm_cntrl;
	public double heat_pwm_prange;
	public int heat_pwm_reatime;
	public byte heat_pwm_cycl;
	public byte heat_pwm_min;
	public byte heat_pwm_max;
	public byte heat_pwm_mode;
	public byte heat_cont_cntrl;
	public double heat_cont_prange;
	public int heat_cont_reatime;
	public byte heat_cont_min;
	public byte heat_cont_max;
	public byte heat_cont_send;
	public byte heat_cont_cycl;
	public byte heat_cont_mode;
	public byte heat_fan_cntrl;
	public double heat_fan_prange;
	public int heat_fan_reatime;
	public byte heat_fan_min;
	public byte heat_fan_max;
	public byte heat_fan_send;
	public byte heat_fan_cycl;
	public byte heat_fan_mode;
	public byte heat_fan_stages;
	public byte heat_fan_thres1;
	public byte heat_fan_thres2;
	public byte heat_fan_thres3;
	public byte heat_fan_thres4;
	public byte heat_fan_thres5;
	public boolean heat_fan_man_stage;
	public byte heat_fan_man_bhvr;
	public byte heat_fan_man_off;
	public boolean add_heat;
	public double add_heat_setp;
	public double add_heat_hyst;
	public byte add_heat_cycl;
	public byte add_heat_type;
	public byte add_heat_mode;
	public boolean cool_cntrl;
	public boolean cool_status;
	public byte cool_cntrl_type;
	public double cool_2step_hyst;
	public double cool_2step_rdcn;
	public byte cool_2step_cycl;
	public byte cool_2step_mode;
	public byte cool_pwm_cntrl;
	public double cool_pwm_prange;
	public int cool_pwm_reatime;
	public byte cool_pwm_cycl;
	public byte cool_pwm_min;
	public byte cool_pwm_max;
	public byte cool_pwm_mode;
	public byte cool_cont_cntrl;
	public double cool_cont_prange;
	public int cool_cont_reatime;
	public byte cool_cont_min;
	public byte cool_cont_max;
	public byte cool_cont_send;
	public byte cool_cont_cycl;
	public byte cool_cont_mode;
	public byte cool_fan_cntrl;
	public double cool_fan_prange;
	public int cool_fan_reatime;
	public byte cool_fan_min;
	public byte cool_fan_max;
	public byte cool_fan_send;
	public byte cool_fan_cycl;
	public byte cool_fan_mode;
	public byte cool_fan_stages;
	public byte cool_fan_thres1;
	public byte cool_fan_thres2;
	public byte cool_fan_thres3;
	public byte cool_fan_thres4;
	public byte cool_fan_thres5;
	public boolean cool_fan_man_stage;
	public byte cool_fan_man_bhvr;
	public byte cool_fan_man_off;
	public byte dew;
	public byte conclt;
	public boolean dewpoint = false;
	public boolean condense = false;
	public boolean add_cool;
	public double add_cool_setp;
	public double add_cool_hyst;
	public byte add_cool_cycl;
	public byte add_cool_type;
	public byte add_cool_mode;

	FanCoilTimer fanCoilTimer = null;
	RTCTimer rtcTimer = null;
	SetpTimer setpTimer = null;
	IOutputTimer iTimer = null;
	CycleOutput heatOutputTimer = null;
	CycleOutput coolOutputTimer = null;
	CycleOutput addHeatOutputTimer = null;
	CycleOutput addCoolOutputTimer = null;
	PWMOutput pwmTimer = null;

	/**
	 * -1 marks a heat/cool state that is not yet known, in the same way as
	 * STATUS_HEAT_COOL_NOT_INITTED.
	 */
	public int real_heat_cool = -1;

	public int status_heat_cool;

	public int last_heat_cool = RTCControl.STATUS_OFF;

	public int bufferedHeatCool = -1;

	public double Poutput = 0;
	public double Ioutput = 0;

	public int currentMode;

	/**
	 * The modes saved before party, manual and override default to comfort, so that ending a mode
	 * that was never entered still lands in a defined mode.
	 */
	public int prePartyMode = RTCControl.CM_COMFORT;

	public int preManualMode = RTCControl.CM_COMFORT;

	public int preOverrideMode = RTCControl.CM_COMFORT;

	public int currentFanLevel = 0;

	public static final int CM_COMFORT = 1;

	public static final int CM_STANDBY = 2;

	public static final int CM_NIGHT = 3;

	public static final int CM_FROST_HEAT = 4;

	public static final int CM_MANUAL_HEATING = 5;

	public static final int CM_MANUAL_COOLING = 6;

	public static final int CM_OFF = 7;

	public static final int CM_PARTY = 17;

	/**
	 * This is far above every other mode constant, so it cannot collide with a mode code.
	 */
	public static final int CM_OVERRIDE = 1000;

	public boolean partyMode = false;

	public boolean overrideMode = false;

	boolean boot = true;

	public PartyTimer ptimer;

	public double scomf_cool;

	public double scomf_heat;

	public double sstandby_cool;

	public double sstandby_heat;

	public double snight_cool;

	public double snight_heat;

	public double sfrost_heat;

	public double sheat_cool;

	/**
	 * Flag indicating that comfort mode cooling setpoint was modified
	 */
	public boolean mcomfort_cool = false;

	/**
	 * Flag indicating that comfort mode heating setpoint was modified
	 */
	public boolean mcomfort_heat = false;

	/**
	 * Flag indicating that standby mode cooling setpoint was modified
	 */
	public boolean mstandby_cool = false;

	/**
	 * Flag indicating that standby mode heating setpoint was modified
	 */
	public boolean mstandby_heat = false;

	/**
	 * Flag indicating that night mode cooling setpoint was modified
	 */
	public boolean mnight_cool = false;

	/**
	 * Flag indicating that night mode heating setpoint was modified
	 */
	public boolean mnight_heat = false;

	/**
	 * Flag indicating that frost mode heating setpoint was modified
	 */
	public boolean mfrost_heat = false;

	/**
	 * Flag indicating that heat/cool setpoint was modified
	 */
	public boolean mheat_cool = false;

	public boolean act_temp_cyl = false;

	public byte act_temp_cyl_time = 3;

	public byte msm_ext_wd = -1;

	public byte msm_ext_bhvr = -1;

	public boolean initExternalTemperature = false;

	public double externalTemperature;

	public boolean initActualTemperature = false;

	public double actualTemperature = NOT_INITED;
	
	public double lastInvokeTemperature = NOT_INITED;

	public double lastOutsideTemperature = NOT_INITED;

	public double actualSetpoint = NOT_INITED;

	public byte lastHeatOutput = -1;

	public byte lastCoolOutput = -1;

	private Object PIGuard = new Object();

	public boolean initOutsideTemperature = false;

	public double outsideTemperature;

	public ATTimer atTimer;
	
	public ETAlarmTimer etAlarmTimer;
	// GUI
	public RTCFullScreenView screenView;
	public RTCStatusBar rtcStatus;
	private StateHistory stateHistory;
	private Activator activator;
	
	private boolean disableController = false;
	
	private Object etAlarmSync = new Object();

	private Object dpsync = new Object();
	private int fanStatus = -1;
	private String textTemperature;
	private String textSetpoint;
	private String textRelative;
	private boolean started = false;
	private boolean config = false;
	private boolean isConfigReset = false;
	private boolean localModification = false;
	private boolean etAlarm = false;
	private boolean statusBar = false;
	private ServiceRegistration statusbarPluginService;
	private ServiceRegistration sreg;
	private boolean initializingConfig = false;
	private boolean isStartup = true;
	private boolean add_heat_on = false;
	private boolean add_cool_on = false;
	private boolean isCFEnabled = true;
	/**
	 * These tables are raw types built with the diamond operator. Keys and values are not
	 * type-checked.
	 */
	private Hashtable lastValues = new Hashtable<>(6);
	private int lastMode = -1;
	private double lastNewPoint = 0.0;
	private boolean lastHeat_cool;
	// storage keys: first element is the instance id, set in the constructor
	private final String[] DB_MODE = {null, "mode_store"};
	private final String[] DB_SCOMF_HEAT = {null, "scomf_heat"};
	private final String[] DB_SSTANDBY_HEAT = {null, "sstandby_heat"};
	private final String[] DB_SNIGHT_HEAT = {null, "snight_heat"};
	private final String[] DB_SFROST_HEAT = {null, "sfrost_heat"};
	private final String[] DB_SCOMF_COOL = {null, "scomf_cool"};
	private final String[] DB_SSTANDBY_COOL = {null, "sstandby_cool"};
	private final String[] DB_SNIGHT_COOL = {null, "snight_cool"};
	private final String[] DB_SHEAT_COOL = {null, "sheat_cool"};
	private final String[] DB_ROOT = {null};
	private byte fanStageMode;
	private boolean recentShading = false;
	/**
	 * Integer.MIN_VALUE means nothing has been sent yet, so the first value always differs from
	 * it.
	 */
	private int lastATSent = Integer.MIN_VALUE;
	/**
	 * These are line identifiers as used elsewhere. Their order and spelling must match what their
	 * consumers expect.
	 */
	public String[] alllines = {"L2", "L3", "SD1", "SD2", "DF1", "3A", "3B", "3C", "F1", "F2"};
	private Hashtable oldStates = new Hashtable<>(15);
	private boolean last2StepHeat = false;
	private boolean last2StepCool = false;
	
	
	public RTCControl(String aType, int anID, Activator factory) {
		super(aType, anID, factory);

		activator = factory;
		stateHistory = new StateHistory();
		
		// Each storage key is prefixed with the instance id, so several controllers keep separate
		// stored values. The arrays are final but their contents are not, and they are filled here
		// before any read.
		String idS = String.valueOf(anID);
		DB_MODE[0] = idS;
		DB_SCOMF_HEAT[0] = idS;
		DB_SSTANDBY_HEAT[0] = idS;
		DB_SNIGHT_HEAT[0] = idS;
		DB_SFROST_HEAT[0] = idS;
		
		DB_SCOMF_COOL[0] = idS;
		DB_SSTANDBY_COOL[0] = idS;
		DB_SNIGHT_COOL[0] = idS;
		DB_SHEAT_COOL[0] = idS;
		
		DB_ROOT[0] = idS;
	}

	/**
	 * The base initialisation runs first. The screen view is expected to exist after it, and a
	 * banner is printed if it does not.
	 */
	public void initAndShowGUI() {
		super.init();
                
                if (screenView != null)
                {
                    screenView.showDialog();
                }
                else
                {
                    System.out.println("*******************************************************");
                    System.out.println("*******************************************************");
                    System.out.println("*******************************************************");
                    System.out.println("*******************************************************");
                    System.out.println("*******************************************************");
                    System.out.println("*******************************************************");
                    System.out.println("RTC screenView not created for " + this);
                    
                }
		
	}

	/**
	 * This only applies in heating-and-cooling mode. In dependent-setpoint mode, standby and night
	 * widen the minimum gap between the sliders by their heating decrease plus cooling increase.
	 * Example: rng_heat_cool 2, inc_cool_standby 1 and dec_heat_standby 1 give a range of 4. With
	 * the relative display, the base heating minus base cooling difference is also added to that
	 * gap.
	 */
	private void setDeadzone(int mode) {
		if (cntrl_mode == RTCControl.HEATING_AND_COOLING) {
			double cor = 0;
			if (base_setp_select == RTCControl.DEPENDENT_SETPOINTS && (mode == CM_STANDBY || mode == CM_NIGHT)) {
				if (mode == CM_STANDBY)
					cor = inc_cool_standby + dec_heat_standby;
				if (mode == CM_NIGHT)
					cor = inc_cool_night + dec_heat_night;
				if (temp_dsp_adj == TEMP_DSP_ADJ_RELATIVE_ACTUAL_SETPOINT)
					cor += base_setp_heat - base_setp_cool;
			}
			if (screenView != null) {
				// Individual setpoints use rng_insens as it is, with no mode correction.
				if (base_setp_select == DEPENDENT_SETPOINTS)
					screenView.setMinimumInsensitiveRange((float) (rng_heat_cool + cor));
				else
					screenView.setMinimumInsensitiveRange((float) rng_insens);
			}
		}
	}

	/**
	 * The listener and the title are set before any state is pushed, so the view reflects the
	 * configuration when its values arrive.
	 */
	public void initGUI(RTCFullScreenView gui) {
		screenView = gui;
		if (gui != null) {
			
			gui.addActionListener(this);
			
			if (title != null)
				gui.setTitle(title, headlineText, frameButtonText);
			screenView.switchFahrenheit(temp_unit == F);
			
			// The dead zone must be set before setRanges and setSliderValues, so the slider limits
			// respect the minimum gap.
			setDeadzone(currentMode);
			
			if ((currentMode == CM_COMFORT) || (currentMode == CM_STANDBY) || (currentMode == CM_NIGHT)
					|| (currentMode == CM_PARTY)) {
				showSliders();
			} else {
				gui.enableHeatingControl(false);
				gui.enableCoolingControl(false);
			}
			

			setRanges(currentMode);
			setSliderValues(currentMode);
			setFanCoil(currentMode);

			// Passing NOT_INITED shows the temperature as "not yet received" until a real reading
			// arrives.
			setTemperatureDisplay(NOT_INITED);

			// Override locks every mode button, so the user cannot leave the override from the
			// screen.
			if (!overrideMode) {
				gui.enableComfort(true);
				gui.enableNight(true);
				gui.enableStandby(true);
				gui.enableOffMode(true);
				enableManualModes();
			} else {
				gui.enableComfort(false);
				gui.enableNight(false);
				gui.enableStandby(false);
				gui.enableManualHeating(false);
				gui.enableManualCooling(false);
				gui.enableOffMode(false);
			}
			// Party is offered only when a party time is configured and the mode is night, frost
			// or party, or when a party is already running so it can be ended. It is never offered
			// under override.
			if (party_time != 0 && (currentMode == CM_NIGHT || currentMode == CM_FROST_HEAT || currentMode == CM_PARTY)
					|| partyMode == true) {
				gui.enableParty(!overrideMode);
			} else
				gui.enableParty(false);
			gui.toggleParty(partyMode);
			// Party shows as comfort, and frost and off share one view index. Other modes leave
			// the operation view unchanged.
			switch (currentMode) {
				case CM_COMFORT:
				case CM_PARTY:
					screenView.setOperationMode(0);
					break;
				case CM_STANDBY:
					screenView.setOperationMode(1);
					break;
				case CM_NIGHT:
					screenView.setOperationMode(2);
					break;
				case CM_FROST_HEAT:
				case CM_OFF:
					screenView.setOperationMode(5);
					break;
				case CM_MANUAL_HEATING:
					screenView.setOperationMode(3);
					break;
				case CM_MANUAL_COOLING:
					screenView.setOperationMode(4);
					break;
			}
			updateStates(true);
			
		}
	}

	/**
	 * This overload always passes true as the fourth argument.
	 */
	private void setCurrentMode(int newMode, boolean doComGroups, boolean doScreen) {
		setCurrentMode(newMode, doComGroups, doScreen, true);
	}

	class RTCTimer implements TimerListener {
		public void timer(int anId) {
			if (Logger.isOn())
				Logger.debug("RTC Timer trigger.", id);

			// The temperature is read before the algorithm runs, so the control step works on the
			// newest value.
			getCurrentTemperature();
			invokeAlg();
		}
	}

	class ATTimer implements TimerListener {
		public void timer(int anId) {
			if (Logger.isDebugOn())
				debug(">>> Send Actual Temperature triggered.");

			// The actual temperature is sent on data point 4 only once a real value exists.
			if (actualTemperature != NOT_INITED) {
				sendRequest(4, new Double(actualTemperature));
			}
		}
	}
	
	class FanCoilTimer implements TimerListener
	{
		public void timer(int anId)
		{
			if (Logger.isOn())
				Logger.debug("FanCoilTimer.triggered.", id);
			
			// Advance state history otherwise old state is used
			stateHistory.addState(10);
			updateStates(false);

			// When the fan-coil time expires, the controller returns to the mode that was active
			// before manual operation, and fanStatus is then reset to 0.
			setCurrentMode(preManualMode, true, true);
			fanStatus = 0;
		}
		
		public void stop()
		{
			// The timer service may be gone, for example during shutdown. In that case there is
			// nothing to unregister.
			if (activator.timer() != null) 
			{
				activator.timer().removeListener(this, 0);
			}
		}
	}

}
