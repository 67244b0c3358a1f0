package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zalnoren.mgui.PComponent;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zalnoren.util.timer.Timer;
import java.util.Properties;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.time.Time;
import java.util.Vector;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

	/**
	 * Holds one output channel's current value and target datapoint so the timer can resend it;
	 * sendCyclicOutput and sendAdditional keep one instance each for heating, cooling, additional
	 * heating and additional cooling.
	 */
	class CycleOutput implements TimerListener {
		/**
		 * Datapoint that receives out[0], chosen by setHeating before each send.
		 */
		int dp;
		Object[] out;
		/**
		 * Array handed to the previous send; sendCyclicOutput compares its first element with the
		 * new one and resends and re-arms the timer only when they differ, while null here forces
		 * the first send.
		 */
		Object[] lastOut;

		/**
		 * With addHeat the additional stage datapoints 28 (heating) or 29 (cooling) are used;
		 * otherwise heating goes to 8 and cooling to getCoolingDP, which is also 8 when
		 * cntrl_outputs is 1, so a single shared output then receives both directions.
		 */
		public void setHeating(boolean heating, boolean addHeat) {
			if (addHeat) {
				dp = heating ? 28 : 29;
			} else {
				dp = heating ? 8 : getCoolingDP();
			}
		}

		public void setData(Object[] data) {
			out = data;
		}

		/**
		 * setData must have been called first, since out is dereferenced without a check;
		 * two-element arrays come from the fan-coil paths, which pair the output value with the
		 * fan stage.
		 */
		public void send() {
			sendRequest(dp, out[0]);
			// second value goes to the additional 1 bit object
			if (out.length == 2) {
				sendRequest(33, out[1]);
			}
			// Recording the array lets the next sendCyclicOutput or sendAdditional call skip an
			// unchanged value.
			lastOut = out;
		}

		/**
		 * Each periodic tick resends the stored value unchanged. The method locks this object, the
		 * same lock sendCyclicOutput holds while it calls setHeating, setData and send and re-arms
		 * the timer, so a tick cannot interleave with that update.
		 */
		public synchronized void timer(int anId) {
			send();
		}
	}

	/**
	 * Periodic resend of the computed setpoint on datapoint 21, armed by resetSetpTimer only when
	 * setp_cyl is enabled.
	 */
	class SetpTimer implements TimerListener {
		public void timer(int anId) {
			// Until calculateActualSetpoint has produced a value the marker is still in place and
			// nothing is sent.
			if (actualSetpoint != NOT_INITED) {
				if (AlgLogger.isDebugOn())
					algdebug(">>> actual setpoint send triggered.");
				sendRequest(21, new Double(actualSetpoint));
			}
		}
	}

	/**
	 * Fires once when the party period ends and restores the mode that was active before the
	 * party.
	 */
	class PartyTimer implements TimerListener {
		public PartyTimer() {}

		public void timer(int anId) {
			// partyMode is cleared before the mode is restored; both flags true update screen and
			// bus, and the three-argument overload resets party handling, which removes this
			// timer's registration and clears ptimer.
			partyMode = false;
			setCurrentMode(prePartyMode, true, true);
		}
	}

	public static final long FAN_STAGE_CONFIRM_TIME = 500L;
	public static final double STEP = 0.5;
	// marker for a temperature or setpoint that has not been received yet
	private static final double NOT_INITED = 1.401298464324817e-45;
	public static final int NO_PARTY_MODE = 0;
	/**
	 * The byte constants below name configuration option values; several groups share the same
	 * numbers, for example CURRENT_TEMPERATURE and SETPOINT_TEMPERATURE are both 1, so each is
	 * meaningful only against the field it describes.
	 */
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

	/**
	 * Upper-cased form of the localized title used on the screen; titleOriginal keeps the
	 * unchanged text for getTitle.
	 */
	public String title;
	private String titleOriginal;
	public String headlineText;
	public String frameButtonText;
	/**
	 * Party duration in minutes, read in the range 0 to 720 with default 60; 0 disables party
	 * mode, and the party timer is armed for party_time * 60000 ms.
	 */
	public int party_time;
	public boolean party_sup;
	/**
	 * Selects what the temperature field shows, as handled in setTemperatureDisplay: 1 the actual
	 * temperature, 2 the current setpoint, 3 the offset to comfort in standby and night and the
	 * setpoint otherwise, 4 nothing.
	 */
	public byte temp_dsp_sen;
	public byte temp_dsp_adj;
	public byte temp_unit;
	public byte dsp_mode;
	/**
	 * Controls which mode datapoints are used: handleRequest reads a mode value from datapoint 3
	 * only when this is 1 and the three mode bits on datapoints 0 to 2 only when it is 2, while
	 * setCurrentMode sends the bits unless it is 1 and the value on datapoint 3 unless it is 2, so
	 * 3 sends both and accepts neither.
	 */
	public byte op_mode_shift;
	/**
	 * Mode entered at start-up and on configuration when no stored mode is used, already in
	 * internal mode numbering after initConfig swaps option values 1 and 2.
	 */
	public byte mode_reset;
	public boolean shade;
	public byte shade_value;
	public boolean grp_master;
	/**
	 * Minimum change in degrees before the actual temperature is resent on change; 0 turns
	 * change-driven sending off, leaving only the cyclic ATTimer.
	 */
	public double send_act_temp;
	/**
	 * 1 heating only, 2 cooling only, 3 both; getHeatingTemp and getCoolingTemp return the marker
	 * for the direction that is not configured.
	 */
	public byte cntrl_mode;
	/**
	 * 1 makes cooling share heating's output datapoint 8 (see getCoolingDP); any other value sends
	 * cooling to datapoint 9.
	 */
	public byte cntrl_outputs;
	/**
	 * 3 makes the heating/cooling direction follow datapoint 10 (bufferedHeatCool) instead of the
	 * temperature comparison; 2 makes sendToggle and the start-up path of invokeAlg also send the
	 * direction on datapoint 10.
	 */
	public byte toggle_head_cool;
	/**
	 * Temperature source for getCurrentTemperature: 1 internal sensor, 2 the external value from
	 * datapoint 19, 3 a weighted mix using msm_emph.
	 */
	public byte msm_temp;
	/**
	 * Internal sensor correction in tenths of a degree, added in getInternalTemperature.
	 */
	public byte msm_offset;
	/**
	 * Weight of the internal sensor in percent for msm_temp 3; at 100 no external value is needed.
	 */
	public byte msm_emph;
	/**
	 * Enables outside temperature correction of the cooling setpoint, computed in
	 * calculateOutsideCorrection from ext_offset (tenths of a degree) and ext_temp_min.
	 */
	public boolean setp_crt;
	public byte ext_offset;
	public byte ext_temp_min;
	/**
	 * Gate flags for datapoints 11 and 12, read only for fan-coil control; when false
	 * handleRequest discards those telegrams.
	 */
	public boolean fan_stage_eval;
	public boolean fan_oprt_eval;
	/**
	 * When true, calculateActualSetpoint sends the computed setpoint on datapoint 21 whenever it
	 * changes; setp_cyl additionally resends it every setp_cyl_time minutes.
	 */
	public boolean send_setp;
	public boolean setp_cyl;
	public byte setp_cyl_time;
	/**
	 * 1 derives standby and night from a base setpoint with offsets (dependent setpoints), 2 uses
	 * individually configured setpoints for each mode.
	 */
	public byte base_setp_select;
	/**
	 * Configured base setpoints and offsets for dependent mode; the setpoints the algorithm
	 * actually uses are the s-prefixed fields, which move away from these through user or bus
	 * adjustment.
	 */
	public double base_setp_heat;
	public double dec_heat_standby;
	public double dec_heat_night;
	/**
	 * Configured frost protection setpoint for dependent mode, 0 to 15.
	 */
	public double setp_frost;
	/**
	 * Minimum gap between heating and cooling comfort setpoints in dependent mode, checked by
	 * isSetpointInMinRange and used for the slider dead zone; rng_insens plays the same role for
	 * individual setpoints.
	 */
	public double rng_heat_cool;
	public double base_setp_cool;
	public double inc_cool_standby;
	public double inc_cool_night;
	/**
	 * Configured heat protection (cooling) setpoint for dependent mode; values below 30 are turned
	 * into 0, which means no heat protection setpoint and no cooling demand in mode 4.
	 */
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
	/**
	 * Manual adjustment span in whole degrees around the configured setpoint, 0 disabling the
	 * sliders in setRanges; setp_max limits the upward heating span and setp_min the downward
	 * cooling span, with 0 meaning no extra limit.
	 */
	public byte setp_range;
	public byte setp_max;
	public byte setp_min;
	/**
	 * canAdjust accepts setpoints received from the bus only when this is 1.
	 */
	public byte setp_bhv;
	/**
	 * Used by resetSetpoint: when 1, a reconfiguration after boot replaces stored user setpoints
	 * with the configured values.
	 */
	public byte reset_ons_op;
	/**
	 * Heating parameters; initHeating reads only those of the configured heat_cntrl_type, and
	 * parameters of other types keep their previous values. The cool_ fields below mirror them for
	 * cooling.
	 */
	public boolean heat_cntrl;
	public boolean heat_status;
	/**
	 * 1 two-step, 2 PWM, 3 continuous, 4 fan coil; selects both the output routine and the reset
	 * time used by IOutputTimer.
	 */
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
	/**
	 * Additional heating stage: invokeAlg switches it on when the temperature falls add_heat_setp
	 * below the setpoint and off again add_heat_hyst above that threshold, on datapoint 28.
	 */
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
	/**
	 * Dewpoint and condensation configuration: 2 blocks cooling in every mode, 3 only in modes 1
	 * to 3, and other values do not block (see dewDisablesCooling).
	 */
	public byte dew;
	public byte conclt;
	/**
	 * Latest alarm values from datapoints 13 and 14; canCool combines them with dew and conclt.
	 */
	public boolean dewpoint = false;
	public boolean condense = false;
	public boolean add_cool;
	public double add_cool_setp;
	public double add_cool_hyst;
	public byte add_cool_cycl;
	public byte add_cool_type;
	public byte add_cool_mode;

	/**
	 * Timer listeners registered with the activator's timer service; stopTimers and
	 * stopOutputTimers remove and clear them, and null means not registered.
	 */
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
	 * Direction currently being driven: 1 heating, 2 cooling, -1 not yet decided; initConfig fixes
	 * it for single-direction configurations, otherwise invokeAlg decides it on its first run with
	 * a temperature.
	 */
	public int real_heat_cool = -1;

	/**
	 * Demanded status: 1 heating, 2 cooling, 3 no output, -1 deselected after configuration;
	 * invokeAlg adopts 1 or 2 into real_heat_cool.
	 */
	public int status_heat_cool;

	public int last_heat_cool = RTCControl.STATUS_OFF;

	/**
	 * Direction last received on datapoint 10 when toggle_head_cool is 3 (true gives 1, false
	 * gives 2); while it is -1, updateStatusHeatCool leaves status_heat_cool unchanged.
	 */
	public int bufferedHeatCool = -1;

	/**
	 * Proportional and integral parts of the 0 to 100 output: calculateOutput sets Poutput,
	 * IOutputTimer integrates Ioutput, and calculateIandO rounds and clamps their sum; Ioutput is
	 * reset when the direction is toggled.
	 */
	public double Poutput = 0;
	public double Ioutput = 0;

	/**
	 * Active mode in the numbering of the CM_ constants; initConfig sets it to 0 before its
	 * closing setCurrentMode call.
	 */
	public int currentMode;

	/**
	 * Modes restored when party, manual fan operation or override end.
	 */
	public int prePartyMode = RTCControl.CM_COMFORT;

	public int preManualMode = RTCControl.CM_COMFORT;

	public int preOverrideMode = RTCControl.CM_COMFORT;

	/**
	 * Fan level last chosen on the manual fan slider.
	 */
	public int currentFanLevel = 0;

	/**
	 * Internal mode codes; setCurrentMode works with the bare numbers, treats values of 1000
	 * (CM_OVERRIDE) and above as override requests and maps 7 onto 4.
	 */
	public static final int CM_COMFORT = 1;

	public static final int CM_STANDBY = 2;

	public static final int CM_NIGHT = 3;

	public static final int CM_FROST_HEAT = 4;

	public static final int CM_MANUAL_HEATING = 5;

	public static final int CM_MANUAL_COOLING = 6;

	public static final int CM_OFF = 7;

	public static final int CM_PARTY = 17;

	public static final int CM_OVERRIDE = 1000;

	/**
	 * True while a party runs; setCurrentMode clears it unless called with resetParty false or
	 * with mode 17.
	 */
	public boolean partyMode = false;

	/**
	 * While true, setCurrentMode calls with modes below 1000 only record preOverrideMode;
	 * datapoint 34 value 0 clears it and restores that mode.
	 */
	public boolean overrideMode = false;

	/**
	 * True until startRTC has completed initConfig, and set again by configurationInitted;
	 * resetSetpoint uses it to keep stored setpoints during boot.
	 */
	boolean boot = true;

	public PartyTimer ptimer;

	/**
	 * Setpoints the algorithm works with, one per mode and direction, loaded from the store in
	 * initSetpoints and persisted by saveConfig under the matching DB_ keys; sheat_cool 0 means no
	 * heat protection setpoint.
	 */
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

	/**
	 * Cyclic sending of the actual temperature every act_temp_cyl_time minutes through ATTimer.
	 */
	public boolean act_temp_cyl = false;

	public byte act_temp_cyl_time = 3;

	/**
	 * Watchdog period in minutes for the external temperature (0, 10, 20, 30 or 60); 0 disables
	 * the watchdog, -1 until configured.
	 */
	public byte msm_ext_wd = -1;

	/**
	 * Output percentage sent in place of the computed output while the external temperature alarm
	 * is active.
	 */
	public byte msm_ext_bhvr = -1;

	/**
	 * Set once datapoint 19 delivers a value; without it msm_temp 2, and msm_temp 3 below full
	 * internal weight, leave actualTemperature at the marker.
	 */
	public boolean initExternalTemperature = false;

	public double externalTemperature;

	public boolean initActualTemperature = false;

	/**
	 * Elsewhere this is compared with Float.MIN_VALUE; the literal behind NOT_INITED is the same
	 * double value as Float.MIN_VALUE widened, so both kinds of check see the marker.
	 */
	public double actualTemperature = NOT_INITED;
	
	/**
	 * Temperatures seen by the last algorithm run.
	 */
	public double lastInvokeTemperature = NOT_INITED;

	public double lastOutsideTemperature = NOT_INITED;

	/**
	 * Setpoint of the last algorithm run including outside correction, or the marker when the mode
	 * has none.
	 */
	public double actualSetpoint = NOT_INITED;

	/**
	 * Last continuous or fan value sent per direction; -1 bypasses the small-change filter so the
	 * next value is sent.
	 */
	public byte lastHeatOutput = -1;

	public byte lastCoolOutput = -1;

	/**
	 * Lock held by invokeAlg and IOutputTimer while they read and write Poutput, Ioutput and the
	 * outputs; both take the instance monitor first and this lock second, so the order is the
	 * same.
	 */
	private Object PIGuard = new Object();

	public boolean initOutsideTemperature = false;

	public double outsideTemperature;

	/**
	 * Timers for cyclic actual temperature sending and for the external temperature watchdog.
	 */
	public ATTimer atTimer;
	
	public ETAlarmTimer etAlarmTimer;
	// GUI
	public RTCFullScreenView screenView;
	public RTCStatusBar rtcStatus;
	private StateHistory stateHistory;
	private Activator activator;
	
	/**
	 * Set while datapoint 15 holds false: handleRequest ignores every other datapoint, and
	 * setRequest, sendRequest and sendIfDifferent send nothing.
	 */
	private boolean disableController = false;
	
	private Object etAlarmSync = new Object();

	/**
	 * Serializes handleRequest calls.
	 */
	private Object dpsync = new Object();
	/**
	 * Fan status shown on the F2 line: 0 auto, 1 manual, 2 error, -1 none; getFanStatus maps 0 to
	 * 2 onto states 10 to 12.
	 */
	private int fanStatus = -1;
	private String textTemperature;
	private String textSetpoint;
	private String textRelative;
	/**
	 * startRTC sets started; config marks that a configuration has arrived and is required before
	 * startRTC does anything.
	 */
	private boolean started = false;
	private boolean config = false;
	/**
	 * True only while configurationInitted runs startRTC; initConfig then keeps the running state
	 * instead of resetting it.
	 */
	private boolean isConfigReset = false;
	/**
	 * Set before this class writes TEMP_UNIT itself, so the next configurationInitted or
	 * initConfig call returns early once instead of reinitializing.
	 */
	private boolean localModification = false;
	/**
	 * True from the external temperature watchdog firing until a new value arrives on datapoint
	 * 19.
	 */
	private boolean etAlarm = false;
	private boolean statusBar = false;
	private ServiceRegistration statusbarPluginService;
	private ServiceRegistration sreg;
	/**
	 * True during initConfig; invokeAlg returns at once while it is set, so setpoint and mode
	 * changes made during configuration do not run the algorithm.
	 */
	private boolean initializingConfig = false;
	/**
	 * True until the first initConfig completes; a configuration reset at start-up still clears
	 * all runtime state.
	 */
	private boolean isStartup = true;
	private boolean add_heat_on = false;
	private boolean add_cool_on = false;
	/**
	 * GUI enable state from datapoint 37.
	 */
	private boolean isCFEnabled = true;
	/**
	 * Last value per datapoint id, filled by handleRequest for received values and by sendRequest
	 * and sendIfDifferent for sent ones; setRequest does not update it.
	 */
	private Hashtable lastValues = new Hashtable<>(6);
	/**
	 * The last slider callback, so updatedHeatingPreset and updatedCoolingPreset ignore a repeat
	 * with the same mode, value and direction.
	 */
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
	/**
	 * Root key of this instance's store subtree; deleteDB removes it.
	 */
	private final String[] DB_ROOT = {null};
	/**
	 * Current fan stage 0 to 5, set by updateHeatFan, updateCoolFan and datapoint 11, and -1 while
	 * updatedFanLevel applies a manual level.
	 */
	private byte fanStageMode;
	/**
	 * Shading latch: set when datapoint 17 true is sent, cleared once the temperature drops 3
	 * degrees below shade_value.
	 */
	private boolean recentShading = false;
	/**
	 * Last actual temperature sent on change, in tenths of a degree.
	 */
	private int lastATSent = Integer.MIN_VALUE;
	/**
	 * Display lines known to StateHistory; clearHistory creates one empty list for each.
	 */
	public String[] alllines = {"L2", "L3", "SD1", "SD2", "DF1", "3A", "3B", "3C", "F1", "F2"};
	/**
	 * State array last pushed to the GUI per line, used by getModifiedState to send only changes;
	 * initConfig clears it so the next update resends every line.
	 */
	private Hashtable oldStates = new Hashtable<>(15);
	/**
	 * Hysteresis memory for two-step control with a buffered direction, used by
	 * calculate2StepOutput.
	 */
	private boolean last2StepHeat = false;
	private boolean last2StepCool = false;
	
	
	public RTCControl(String aType, int anID, Activator factory) {
		super(aType, anID, factory);

		// Kept to reach the timer service, the hardware handler, the bundle context and the value
		// store.
		activator = factory;
		stateHistory = new StateHistory();
		
		// Each DB_ key array gets the instance id in its first element, so instances with
		// different ids read and write separate store entries.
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

	public void initAndShowGUI() {
		super.init();
                
                // The dialog is shown only if a view has been attached through initGUI by the time
                // super.init() returns; otherwise the missing view is logged to standard output.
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

	private void setDeadzone(int mode) {
		// Only for combined heating and cooling: dependent setpoints use rng_heat_cool, widened in
		// standby and night by both offsets (rng_heat_cool 4 with offsets 2 and 2 gives 8), plus
		// the base setpoint difference in relative display; individual setpoints use rng_insens
		// unchanged.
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
				if (base_setp_select == DEPENDENT_SETPOINTS)
					screenView.setMinimumInsensitiveRange((float) (rng_heat_cool + cor));
				else
					screenView.setMinimumInsensitiveRange((float) rng_insens);
			}
		}
	}

	public void initGUI(RTCFullScreenView gui) {
		// Attaches the view and brings it in line with the current mode, ranges, setpoints, fan
		// control, temperature and button states; the closing updateStates(true) pushes every
		// display line regardless of change.
		screenView = gui;
		if (gui != null) {
			
			gui.addActionListener(this);
			
			if (title != null)
				gui.setTitle(title, headlineText, frameButtonText);
			screenView.switchFahrenheit(temp_unit == F);
			
			setDeadzone(currentMode);
			
			// Setpoint sliders are shown only in modes with adjustable setpoints: comfort,
			// standby, night and party.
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

			// Passing the marker makes setTemperatureDisplay fall back to the stored actual
			// temperature.
			setTemperatureDisplay(NOT_INITED);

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
			// The party button is offered when a party duration is configured and the mode is
			// night, 4 or party, or when a party is already active, but not under override.
			if (party_time != 0 && (currentMode == CM_NIGHT || currentMode == CM_FROST_HEAT || currentMode == CM_PARTY)
					|| partyMode == true) {
				gui.enableParty(!overrideMode);
			} else
				gui.enableParty(false);
			gui.toggleParty(partyMode);
			// Maps the internal mode to the view's button index: 0 comfort or party, 1 standby, 2
			// night, 3 manual heating, 4 manual cooling, 5 modes 4 and 7; updatedOperationMode
			// applies the reverse mapping.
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

	private void setCurrentMode(int newMode, boolean doComGroups, boolean doScreen) {
		// Convenience form that resets party handling.
		setCurrentMode(newMode, doComGroups, doScreen, true);
	}

	/**
	 * Periodic temperature read and algorithm run; invokeAlg re-arms this timer on each run, so it
	 * fires 28 s after the last run from any source.
	 */
	class RTCTimer implements TimerListener {
		public void timer(int anId) {
			if (Logger.isOn())
				Logger.debug("RTC Timer trigger.", id);

			getCurrentTemperature();
			invokeAlg();
		}
	}

	/**
	 * Cyclic send of the actual temperature on datapoint 4 while a reading exists.
	 */
	class ATTimer implements TimerListener {
		public void timer(int anId) {
			if (Logger.isDebugOn())
				debug(">>> Send Actual Temperature triggered.");

			if (actualTemperature != NOT_INITED) {
				sendRequest(4, new Double(actualTemperature));
			}
		}
	}
	
	/**
	 * Ends a timed manual fan operation (5 or 10 minutes, started in updatedFanLevel) and returns
	 * to the mode before manual operation.
	 */
	class FanCoilTimer implements TimerListener
	{
		public void timer(int anId)
		{
			if (Logger.isOn())
				Logger.debug("FanCoilTimer.triggered.", id);
			
			// Advance state history otherwise old state is used
			stateHistory.addState(10);
			updateStates(false);

			// setCurrentMode calls stop on this still-referenced instance and clears fanCoilTimer,
			// so the timeout does not fire again.
			setCurrentMode(preManualMode, true, true);
			fanStatus = 0;
		}
		
		/**
		 * Removes this listener under id 0, the id it is registered with.
		 */
		public void stop()
		{
			if (activator.timer() != null) 
			{
				activator.timer().removeListener(this, 0);
			}
		}
	}
	
	// modes: 1 = comfort, 2 = standby, 3 = night, 4 = off, 5 = manual heating, 6 = manual cooling, 7 = frost, 17 = party
	// values of 1000 and above switch on override mode
	private synchronized void setCurrentMode(int newMode, boolean updateUI, boolean updateEIB, boolean resetParty) {
		if (Logger.isDebugOn())
			debug("setCurrentMode:" + newMode + " updateUI:" + updateUI + " updateEIB:" + updateEIB);
		if (Logger.isDebugOn())
			debug("partyMode : " + partyMode);
        
		// Example of the override encoding: datapoint 34 value 2 arrives as 1002; while override
		// is active a plain 3 is only remembered in preOverrideMode and the method returns without
		// touching display or bus.
		if (overrideMode && newMode < 1000) { // override mode must be disabled to exit
			preOverrideMode = newMode;
			return;
		}

		if (overrideMode && newMode >= 1000) { // strip off thousands
			newMode = newMode - 1000;
		}

		// Entering override remembers the mode to restore and disables every mode button so the
		// mode cannot be changed from the screen.
		if (!overrideMode && newMode >= 1000) { // enable override mode
			newMode = newMode - 1000;
			preOverrideMode = currentMode;
			overrideMode = true;
			// disable functionality of some screens
			if (screenView != null) {
				screenView.enableComfort(false);
				screenView.enableNight(false);
				screenView.enableStandby(false);
				screenView.enableManualHeating(false);
				screenView.enableManualCooling(false);
				screenView.enableOffMode(false);
				screenView.enableParty(false);
			}
		}
		
		// Any mode change ends a pending manual fan timeout.
		if (fanCoilTimer != null) {
			if (Logger.isOn())
				Logger.debug("Stopping fanCoilTimer", ((DefaultCPConfigurable) this).id);
			fanCoilTimer.stop();
			fanCoilTimer = null;
		}
		
		// The nested comfort call made for a party passes resetParty false, so the party timer
		// just created is kept.
		if (ptimer != null && resetParty) {
            if (activator.timer() != null)
                activator.timer().removeListener(ptimer, 0);
            else
            	Logger.error("Timer service not available.", new Exception());
			ptimer = null;
		}

		if (newMode == 17) { // party
			// Example: party_time 60 arms a one-shot timer of 3,600,000 ms. The recursive call
			// switches to comfort with screen and bus updated and resetParty false; partyMode is
			// set once more after it returns, and this call then continues with mode 17.
			if (party_time != 0) {
				prePartyMode = currentMode;
				if (ptimer != null && activator.timer() != null) // clean up previous timer
					activator.timer().removeListener(ptimer, 0);
				ptimer = new PartyTimer(); // create party timer
				if (activator.timer() != null)
                    activator.timer().addNotifyListener(ptimer, 5, 0, party_time * 60000L, 0);
                else
                	Logger.error("Timer service not available.", new Exception());
				partyMode = true;
				setCurrentMode(1, true, updateEIB, false);
				partyMode = true;
			}
			// State 18 is added here and removed further down when partyMode ends up false.
			stateHistory.addState(18); // party state
		}
		
		// switch sliders off/ unlock buttons
        switch(newMode) {
	        case 1: case 17: // comfort, party
	        	showSliders();
	        	break;
	        case 2: // standby
	        	showSliders();
	        	break;
	        case 3: // night
	        	showSliders();
	        	break;
	        // Mode 7 is stored as 4 from here on in this call; the UI mapping below still accepts
	        // both.
	        case 7: newMode = 4; // frost is handled as off
            case 4: // off
            	if (screenView != null) {
	            	screenView.enableHeatingControl(false);
	            	screenView.enableCoolingControl(false);
            	}
            	break;
	        case 5: // manual heating
            	if (screenView != null) {
	            	screenView.enableHeatingControl(false);
	            	screenView.enableCoolingControl(false);
            	}
	        	break;
	        case 6: // manual cooling
            	if (screenView != null) {
	            	screenView.enableHeatingControl(false);
	            	screenView.enableCoolingControl(false);
            	}
	        	break;
        }
        
		// set UI modes
        if (updateUI && screenView != null) {
            switch (newMode) {
            	case 1: case 17: // comfort, party
            		screenView.setOperationMode(0);
            		break;
            	case 2: // standby
            		screenView.setOperationMode(1);
            		break;
            	case 3: // night
            		screenView.setOperationMode(2);
            		break;
            	case 5: // manual heating
            		screenView.setOperationMode(3);
            		break;
            	case 6: // manual cooling
            		screenView.setOperationMode(4);
            		break;
            	case 4: case 7: // off, frost
            		screenView.setOperationMode(5);
            		break;
            }
        }
        
		// update EIB values
        if (updateEIB) {
        	// Mode bits, matching the decoding in handleRequest: comfort sets bit 0, night bit 1,
        	// modes 4 and 7 bit 2, standby clears all three; other modes send nothing.
        	if (op_mode_shift != 1) {
        		// update 3 operation mode bits
    			try {
    				switch (newMode) {
    					case 1:
    						sendRequest(2, Boolean.FALSE);
    						sendRequest(1, Boolean.FALSE);
    						sendRequest(0, Boolean.TRUE);
    						break;
    					case 2:
    						sendRequest(2, Boolean.FALSE);
    						sendRequest(1, Boolean.FALSE);
    						sendRequest(0, Boolean.FALSE);
    						break;
    					case 3:
    						sendRequest(2, Boolean.FALSE);
    						sendRequest(1, Boolean.TRUE);
    						sendRequest(0, Boolean.FALSE);
    						break;
    					case 7: case 4:
    						sendRequest(2, Boolean.TRUE);
    						sendRequest(1, Boolean.FALSE);
    						sendRequest(0, Boolean.FALSE);
    						break;
    				}
    			} catch (Exception ex) {
    				Logger.error("Exception while sending new mode to DP.", ex);
    			}
        	}
        	// Mode value 1 to 4 on datapoint 3; party, manual and other modes leave val at 0 and
        	// send nothing.
        	if (op_mode_shift != 2) {
        		// update operation mode status
    			try {
    				byte val = 0;
    				if (newMode == 1) val = 1;
    				if (newMode == 2) val = 2;
    				if (newMode == 3) val = 3;
    				if (newMode == 7 || newMode == 4) val = 4;
    				if (val != 0) {
						Byte dpt = new Byte(val);
						sendRequest(3, dpt);
    				}
    			} catch (Exception ex) {
    				Logger.error("Exception while sending new mode to DP.", ex);
    			}
        	}
			
			try	{
        		// manual mode switches heating / cooling
				if (newMode == 5)
					setHCStatus(status_heat_cool, 1);
				if (newMode == 6)
					setHCStatus(status_heat_cool, 2);
			} catch (Exception ex) {
				Logger.error("Exception while switching to manual mode.", ex);
			}
        }

		setBaseSetpointsForSlaves(newMode); // call this before set currentMode!
        
		// switch modes
		if (newMode == 5 || newMode == 6) { // manual mode off -> on
        	// Datapoint 32 reports manual operation: true on entering mode 5 or 6 from another
        	// mode, false on leaving; switching between 5 and 6 sends nothing, and sendIfDifferent
        	// drops repeats.
        	if (currentMode != 5 && currentMode != 6) {
        		sendIfDifferent(32, Boolean.TRUE);
        	}
        } else if (currentMode == 5 || currentMode == 6) { // manual mode on -> off
        	sendIfDifferent(32, Boolean.FALSE);
        }

        // remember the premanual mode
        if (!(newMode == 5) && !(newMode == 6)) {
        	// Non-manual modes, party included, become the return target for manual operation.
        	preManualMode = newMode;
        	if (Logger.isOn())
        		Logger.debug("preManualMode: " + preManualMode, ((DefaultCPConfigurable) this).id);
        }

        // cooling shutoff logic
        if ((real_heat_cool == 2) && ((dewpoint && (dew == 3)) || (condense && (conclt == 3)))) {
        	// In cooling, with a dewpoint or condensation alarm configured to block only in modes
        	// 1 to 3, entering 4 or 7 lifts the block and reports cooling active on datapoint 31,
        	// while leaving them zeroes the cooling output and reports it inactive; these checks
        	// still see the old currentMode.
        	if ((newMode == 4 || newMode == 7) && (currentMode != 4 && currentMode != 7)) { // entering off / frost
        		setRequest(31, Boolean.TRUE);
				if (cool_status)
					sendRequest(31, Boolean.TRUE);
        	} else if ((newMode != 4 && newMode != 7) && (currentMode == 4 || currentMode == 7)) { // leaving off / frost
	    		sendZeroCool();
	    		setRequest(31, Boolean.FALSE);
				if (cool_status) 
					sendRequest(31, Boolean.FALSE);
    	    }	    	
	    }
		
		// actually change to new mode
		currentMode = newMode;
		// From here the new mode is in effect: it is stored, then ranges, fan control, dead zone
		// and slider values are refreshed for it.
		saveCurrentMode();
        setRanges(newMode);
        setFanCoil(newMode);
		setDeadzone(newMode);
		setSliderValues(newMode);
		// Manual modes set the direction directly; a direction flip sends the toggle and resets
		// the fan slider to 0, otherwise the slider keeps fanStageMode, and updatedFanLevel then
		// sends that level's threshold as output.
		if (newMode == 5 || newMode == 6) {
			stateHistory.addState(11); // fan state
			stateHistory.addState(13); // heating / cooling state
			int newFan = fanStageMode;
			if (newMode == 5) {
				status_heat_cool = 1;
				if (real_heat_cool == 2) {
					sendToggle(); // change cooling to heating
					newFan = 0; // reset fan in switch
				}
				real_heat_cool = 1; 
			} else { // manual cooling
				status_heat_cool = 2;
				if (real_heat_cool == 1) {
					sendToggle(); // change heating to cooling
					newFan = 0; // reset fan in switch
				}
				real_heat_cool = 2;
			}
			if (screenView != null)
				screenView.setFanLevel(newFan);
			updatedFanLevel(newFan);
		}
		
		if (temp_dsp_sen == 2 || temp_dsp_sen == 3) // master or slave mode
			setTemperatureDisplay(1.401298464324817e-45); // marker for no temperature

		// set new state of party visibility
		if (resetParty && newMode != 17)
			partyMode = false;        
		// A call that resets party handling with a mode other than 17 has ended party mode above;
		// the party state is then cleared from the history.
		if (!partyMode)
			stateHistory.removeState(18);

		if (screenView != null) {
			// set party mode button visible
			boolean pbVisible = false;
			// Same party button rule as in initGUI, applied to the new mode.
			if (party_time != 0 && (newMode == 3 || newMode == 4 || newMode == 17) || partyMode) 
				pbVisible = true;
			screenView.enableParty(pbVisible && !overrideMode);
			screenView.toggleParty(partyMode);
		}
		
		// set new state of calculator depending on new mode
		invokeAlg();
		// The mode state is added after the algorithm run, so the updateStates inside invokeAlg
		// can still show the old mode until the final updateStates below.
		stateHistory.addState(getModeState(newMode));
		
		// In modes 4 and 7 the L3 line additionally shows frost protection (state 3) when the
		// status is heating or heat protection (state 4) when cooling; with no direction both are
		// removed.
		if (newMode == 7 || newMode == 4) {
			int aState = getAdditionalState(newMode);
			if (aState != -1)
				stateHistory.addState(aState);
			else {
				stateHistory.removeState(4);
				stateHistory.removeState(3);
			}
		}

 		// do an status update (for the case that temperature has changed)
        updateStates(false);
	}

	// set temperature ranges
	private void setRanges(int mode) {
		// Relative units apply only to dependent setpoints displayed relative to the base.
		boolean relativeUnits = (base_setp_select == 1) && (temp_dsp_adj == 2);
		double heatingTemp = getHeatingTemp(mode, relativeUnits);
		double coolingTemp = getCoolingTemp(mode, relativeUnits);
		// Example: heating setpoint 21 with setp_range 2 and setp_max 3 gives 19 to 21 + min(2, 3)
		// = 23; cooling setpoint 25 with setp_min 1 gives 24 to 27; a setp_max or setp_min of 0
		// uses the full range. Relative standby and night values are offsets, so the range is
		// built around the offset.
		if (screenView != null) {
	    	if (setp_range == 0) {
	        	screenView.enableHeatingControl(false);
            	screenView.enableCoolingControl(false);
	        } else {
	        	// set heating range
	        	if (heatingTemp != 1.401298464324817e-45) { // only if heating for this mode is given
		        	double hmin = heatingTemp - setp_range;
		        	double hmax = heatingTemp + ((setp_max == 0) ? (int)setp_range : (int) Math.min((int)setp_range, (int)setp_max));
		        	if (Logger.isDebugOn())
		        		debug("HEATING SETP range is " + hmin + " <-> " + hmax);
		        	screenView.setHeatingRange((float)hmin, (float)hmax, 0.5F);
	        	}
	        	// set cooling range
	        	if (coolingTemp != 1.401298464324817e-45) { // only if cooling for this mode is given
		        	double cmin = coolingTemp - ((setp_min == 0) ? (int)setp_range : (int) Math.min((int)setp_range, (int)setp_min));
		        	double cmax = coolingTemp + setp_range;
		        	if (Logger.isDebugOn())
		        		debug("COOLING SETP range is " + cmin + " <-> " + cmax);
		        	screenView.setCoolingRange((float)cmin, (float)cmax, 0.5F);
	        	}
			}
	        // Only standby and night switch to relative sliders; comfort keeps absolute values
	        // even in relative display.
	        boolean relativeSliders = relativeUnits && (mode == 2 || mode == 3); 
			if (Logger.isDebugOn())
        		debug(">>> Set relative units: " + relativeSliders);
			screenView.setRelativeUnits(relativeSliders); // switch sliders to relative view
			if (relativeSliders) { // relative sliders still need values
				if (mode == 2) {
					screenView.setRelativeCoolingPreset(inc_cool_standby);
	    			screenView.setRelativeHeatingPreset(-dec_heat_standby);
    			} else {
					screenView.setRelativeCoolingPreset(inc_cool_night);
	    			screenView.setRelativeHeatingPreset(-dec_heat_night);
    			}
			}
		}
	}

	private double getHeatingTemp(int mode, boolean relativeUnits) {
		// Returns the configured heating setpoint for a mode, not the adjusted one, which anchors
		// the adjustment range; the marker means the mode has no heating setpoint. Example with
		// base 21 and standby decrease 2: 19 absolute, -2 relative. Dependent setpoints return the
		// marker for modes 5 and 6.
		if (cntrl_mode == 2)
			return 1.401298464324817e-45; // only cooling
		if (base_setp_select == 1) { // base setpoint with offsets
	    	if (relativeUnits) {
				switch (mode) { // relative levels -dec_heat_standby, -dec_heat_night for standby / night
					case 1: case 17: 
					    return base_setp_heat;
					case 2: return -dec_heat_standby;
					case 3: return -dec_heat_night;
					case 7: case 4: 
					    return setp_frost;
				}
	    	} else {
				switch (mode) {
					case 1: case 17: 
					    return base_setp_heat;
					case 2: return base_setp_heat - dec_heat_standby;
					case 3: return base_setp_heat - dec_heat_night;
					case 7: case 4: 
					    return setp_frost;
				}
	    	}
		}  else if (base_setp_select == 2) // individual setpoints
			switch (mode) {
				case 1: case 17: 
				    return setp_heat_comf;
				case 2: 
				    return setp_heat_standby;
				case 3: 
				    return setp_heat_night;
				case 7: case 4: 
				    return setp_frost_dwnl;
				case 5:
					return setp_heat_comf;
				case 6: 
				    return setp_heat_comf;
			}				
		return 1.401298464324817e-45;
	}

	private double getCoolingTemp(int mode, boolean relativeUnits) {
		// Cooling counterpart of getHeatingTemp; protection in dependent mode uses setp_heat with
		// 0 meaning none, and individual setpoints fall back to the comfort cooling value when no
		// heat protection setpoint is configured.
		if (cntrl_mode == 1)
			return 1.401298464324817e-45; // only heating
		if (base_setp_select == 1) { // base setpoint with offsets
    		if (relativeUnits) {
    			switch (mode) { // relative levels inc_cool_standby, inc_cool_night for standby / night
    				case 1: case 17: 
    				    return base_setp_cool;
    				case 2: return inc_cool_standby;
    				case 3: return inc_cool_night;
    				case 7: case 4:
    					 return (setp_heat != 0) ? setp_heat : 1.401298464324817e-45;
    			}
			} else {
    			switch (mode) {
    				case 1: case 17: 
    				    return base_setp_cool;
    				case 2: return base_setp_cool + inc_cool_standby;
    				case 3: return base_setp_cool + inc_cool_night;
    				case 7: case 4:
    					 return (setp_heat != 0) ? setp_heat : 1.401298464324817e-45;
    			}
			}
    	} else if (base_setp_select == 2) // individual setpoints
			switch (mode) {
				case 1: case 17: 
				    return setp_cool_comf;
				case 2: 
				    return setp_cool_standby;
				case 3: 
				    return setp_cool_night;
				case 7: case 4: 
				    return (setp_heat_indvl != 0) ? setp_heat_indvl : setp_cool_comf;
				case 5:
					return setp_cool_comf;
				case 6: 
				    return setp_cool_comf;
				default:
					return 1.401298464324817e-45;
			}				
		return 1.401298464324817e-45;
	}

    
    public void handleRequest(int dpId, Object data) {
        
        // Each value is stored before anything else, so getValueAt and sendIfDifferent see it even
        // when the controller is disabled and the value is otherwise ignored.
        synchronized(dpsync){
            
            /* store the value */
            lastValues.put(new Integer(dpId), data);
        
            // Only datapoint 15 gets through while disabled, so the controller can be enabled
            // again.
            if(disableController && dpId!=15){
                if(Logger.isDebugOn())
                    debug("Blocking datapoint " +dpId+ "=(" +
                            data.getClass().getName().substring(10) +")"+data +". Controller disabled by DP15.");
                return;
            }
            
            if(Logger.isDebugOn())
                debug("Receiving datapoint " +dpId+ "=(" +
                        data.getClass().getName().substring(10) +")"+data);
            
            // Mode requests; with op_mode_shift 3 none of these datapoints is evaluated.
            if(dpId==0 || dpId==1 || dpId==2 ||
                    dpId==3){
                try{
                    int newMode=0;
                    // mode value on DP3
                    if(dpId==3 && op_mode_shift==1){
                	newMode = ((Long)data).intValue();
                	// A value outside 1 to 4 is dropped.
                	if(newMode < 1 || newMode > 4)
                	    return;
                    }
                    // binary
                    else if((dpId==0 || dpId==1 ||
                	    dpId==2 ) && op_mode_shift==2){
                	// The other two bits come from stored values of earlier telegrams, defaulting
                	// to false, so one changed bit is combined with the last known state of the
                	// rest.
                	boolean dp0Val = ((Boolean)getValueAt(0, Boolean.FALSE)).booleanValue();
                	boolean dp1Val = ((Boolean)getValueAt(1, Boolean.FALSE)).booleanValue();
                	boolean dp2Val = ((Boolean)getValueAt(2, Boolean.FALSE)).booleanValue();
                	
                	// Decoding: no bit gives standby (2), bit 0 comfort (1), bit 1 night (3), bits
                	// 0 and 1 comfort, and any combination with bit 2 set gives 4.
                	if(!dp0Val && !dp1Val && !dp2Val){
                	    newMode=2;
                	}
                	else if(dp0Val && !dp1Val && !dp2Val){
                	    newMode=1;
                	}
                	else if(!dp0Val && dp1Val && !dp2Val){
                	    newMode=3;
                	}
                	else if(dp0Val && dp1Val && !dp2Val){
                	    newMode=1;
                	}
                	// any other combination
                	else {
                	    newMode=4;
                	}
                    }
                    else
                	return;
                    
                    // With party suppression configured, a request for mode 4 during a party does
                    // not end it; it only becomes the mode restored when the party ends.
                    if(partyMode&&newMode==4&&party_sup){
                	prePartyMode=4;
                	return;
                    }
                    // heating manual mode
                    if(currentMode==5){
                        // During manual operation a bus mode is kept as the return target, unless
                        // the manual behaviour or the off option is 1, in which case it is
                        // dropped.
                        if(heat_fan_man_bhvr==1) return;
                        if(heat_fan_man_off==1) return;
                        preManualMode = newMode;
                        return;
                    }
                    // cooling manual mode
                    if(currentMode==6){
                        if(cool_fan_man_bhvr==1) return;
                        if(cool_fan_man_off==1) return;
                        preManualMode = newMode;
                        return;
                    }
                    // The bus is not updated because the mode came from it.
                    setCurrentMode(newMode, true, false);
                    return;
                }
                catch(Exception exc){
                    Logger.error("Exception while switching to the new mode.", exc);
                }
            }
            else if(dpId==5){
                try{
                    // True zeroes both outputs and restarts through startRTC(true); false is
                    // ignored.
                    Boolean dpt = (Boolean)data;
                    if(dpt.booleanValue()){
                        sendZeroHeat();
                        sendZeroCool();
                        started=false;
                        this.startRTC(true);//hard init
                    }
                    return;
                }
                catch(Exception ex){
                    Logger.error("Exception while receiving from DP5", ex);
                }
            }
            else if(dpId==6){
                double newPoint=0;
                try{
                    // Comfort heating base setpoint from the bus; it must keep the minimum gap to
                    // cooling and pass canAdjust, and the bus is not updated since the value came
                    // from it.
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(1, newPoint, true) && canAdjust(1, true))
                        setBaseSetpoint(1, newPoint, true, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP6", ex); }
                return;
            }
            else if(dpId==7){
                double newPoint=0;
                try{
                    // Comfort cooling counterpart of datapoint 6.
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(1, newPoint, false) && canAdjust(1, false))
                        setBaseSetpoint(1, newPoint, false, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP7", ex); }
                return;
            }
            else if(dpId==10){
                if(toggle_head_cool!=3 /* only process if configuration=buffered */) return;
                Boolean dpt = (Boolean)data;
                // The received direction is stored even in manual modes, so updateStatusHeatCool
                // picks it up after manual operation.
                bufferedHeatCool = dpt.booleanValue()?1:2;
                if(currentMode==5)return;
                if(currentMode==6)return;
                // Every accepted telegram clears the integral part; a direction that is not
                // configured (wrong cntrl_mode or control disabled) is ignored, and the toggle is
                // sent only on an actual change of direction.
                try{
                    Ioutput=0;
                    if(dpt.booleanValue()){
                	if(cntrl_mode==2 || !heat_cntrl) return;
                	status_heat_cool=1;
                	// only send if we've changed state
                	if(real_heat_cool!=status_heat_cool){
                	    sendToggle();
                	    real_heat_cool=status_heat_cool;
                	}
                	invokeAlg();
                        if(screenView!=null)updateStates(false);
                    }
                    else {
                	if(cntrl_mode==1 || !cool_cntrl) return;
                	status_heat_cool=2;
                	// only send if we've changed state
                	if(real_heat_cool!=status_heat_cool){
                	    sendToggle();
                	    real_heat_cool=status_heat_cool;
                	}
                	invokeAlg();
                        if(screenView!=null)updateStates(false);
                    }
                    
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP10", ex); }
                return;
            }
            else if(dpId==11){
               // Fan stage evaluation must be activated for the following datapoint, otherwise discard telegram
                if (!fan_stage_eval) return;
               
                    try {
                        // Only stages 0 to 5 are accepted, and only when the current status uses a
                        // fan coil with at least that many stages; other values are logged and
                        // dropped.
                        byte dpv = ((Long) data).byteValue();

                        if(dpv<0||dpv>5) return;
                       
                        if(       (status_heat_cool==1 && heat_cntrl_type==4 && heat_fan_stages>=dpv) ||
                                (   ( status_heat_cool==2 &&
                                        cool_cntrl_type==4 && cool_fan_stages>=dpv)) ) {

                            fanStageMode = dpv;           
                            if(fanStageMode == 0){
                        	    // change fan status to off (remove any other fanstatus
                        	    // changes)
                                
                        	    stateHistory.removeState(11);
                                stateHistory.removeState(10);
                                stateHistory.removeState(12);
                                
                            }
                            else
                        	stateHistory.addState(this.getFanState(fanStageMode));
                            
                            if(screenView!=null){
                                screenView.setFanLevel(fanStageMode);
                                updateStates(false);
                            }
                        }
                        else
                        if(Logger.isDebugOn())
                            debug("DP 11 value " + dpv + " ignored. Doesn't match current mode/range.");
                        return;
                    }
                catch(Exception ex){ Logger.error("Exception while receiving from DP11", ex); }
            }
            else if(dpId==12){
                   // Fan operations evaluation must be activated for the following datapoint, otherwise discard telegram
                    if (!fan_oprt_eval) return;

                    try{
                        // Bit value 4 in the status signals a fan error (state 12); without it the
                        // current fan status state is restored, if one is known.
                        int fStatus = ((Long)data).intValue();
                        // check with bitmask
                        if((fStatus&4)==0){
            		if (fanStatus != -1) {
            		    stateHistory.addState(getFanStatus());
            		}
                        }
            	                    
                        // check with bitmask
                        else{
            		fanStatus=2;
                        stateHistory.addState(12);
			}
                        updateStates(false);
                    }catch(Exception ex){
                        Logger.error("Exception while receiving from DP12", ex);
                    }
                    return;                        
             }            	
            // parameter has no meaning in GUI
            else if(dpId==13){
                try{
                    Boolean dpt = (Boolean)data;
                    // Only a change of the dewpoint signal acts: on rising, if cooling is active
                    // and the configuration blocks cooling in the current mode, the cooling output
                    // is zeroed and datapoint 31 reports cooling off; on falling, cooling is
                    // reported on again if canCool, which also checks condensation, allows it.
                    if(dpt.booleanValue()){
                	// datapoint was not current
                	if(!dewpoint){
                	    stateHistory.addState(8);
                	    // we've entered COOLING mode and dewpoint is on.
                	    if(real_heat_cool == 2){
                	    	if(this.dewDisablesCooling()){
                	    	    sendZeroCool();
                	    	    setRequest(31,Boolean.FALSE);
                	    	    if(cool_status)
                	    		sendRequest(31,Boolean.FALSE);
                	    	}
                	    }
                	    dewpoint=true;
                	}
                    }
                    else{
                	// dewpoint= false. was this value changed recently?
                	if(dewpoint){
                	    stateHistory.removeState(8);
                	    dewpoint=false;
                	    // better check condensation too.
                	    if(real_heat_cool == 2){
                		if(this.canCool()){
                		    setRequest(31, Boolean.TRUE);
                		    if(cool_status)
                			sendIfDifferent(31,Boolean.TRUE);
                		}
                	    }
                	    invokeAlg();
                	}
                    }

                    if(screenView!=null)
                	updateStates(true);
                    return;
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP13", ex); }
            }
            // parameter has no meaning in GUI
            else if(dpId==14){
                try{
                    // Condensation alarm, handled like the dewpoint alarm on datapoint 13 but
                    // using the conclt setting.
                    Boolean dpt = (Boolean)data;
                    if(dpt.booleanValue()){
                	// datapoint was not current
                	if(!condense){
                	    stateHistory.addState(9);
                	    if(real_heat_cool == 2){
                	    	if(this.concltDisablesCooling()){
                	    	    sendZeroCool();
                	    	    setRequest(31, Boolean.FALSE);
                	    	    if(cool_status)
                	    		sendRequest(31,Boolean.FALSE);
                	    	}
                	    }
                	    condense=true;
                	}
                    }
                    else{
                	// condensation= false. was this value changed recently?
                	if(condense){
                	    stateHistory.removeState(9);
                	    condense=false;
                	    // better check dewpoint too.
                	    if(real_heat_cool == 2){
                		if(this.canCool()){
                		    setRequest(31, Boolean.TRUE);
                		    if(cool_status)
                			sendIfDifferent(31, Boolean.TRUE);
                		}
                	    }
                	    invokeAlg();
                	}
                    }
                    
                    if(screenView!=null)
                        updateStates(true);
                    
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP14", ex); }
                return;
            }
            else if(dpId==15){
                try{
                    // false disables the controller, true enables it; see disableController.
                    Boolean dpt = (Boolean)data;
                    if(!dpt.booleanValue())
                	disableController=true;
                    else disableController=false;
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP15", ex); }
                return;
            }
            // temperature unit
            else if(dpId==16){
                try{
                    // true selects Fahrenheit (temp_unit 2), false Celsius (1); the choice is
                    // written through root.setProperty and saveConfigProperty with
                    // localModification set, then the display is refreshed.
                    Boolean dpt = (Boolean)data;
                    if(screenView!=null){
                        screenView.switchFahrenheit(dpt.booleanValue());
                    }
                    
                    Byte tuvalue = dpt.booleanValue()? new Byte((byte)2) : 
                            new Byte((byte)1);
                    localModification=true;
                    ((DefaultCPConfigurable)this).root.setProperty("TEMP_UNIT", tuvalue);
                    ((ApplicationWrapper)this).saveConfigProperty(new String[]{"CP-RTC"}, "TEMP_UNIT", tuvalue);
                    temp_unit = dpt.booleanValue() ? 
                            (byte)2 : (byte)1;
                    setTemperatureDisplay(1.401298464324817e-45);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP16", ex); }
                return;
            }
            else if(dpId==19){
                try{
                    Double dpt = (Double)data;
                    // A new external value clears a pending alarm: the RTC timers stopped by
                    // ETAlarmTimer are restarted and datapoint 36 reports false. The watchdog is
                    // re-armed on every value, so it fires msm_ext_wd minutes after the latest
                    // one.
                    externalTemperature = dpt.doubleValue();
                    initExternalTemperature=true;
                   
                    if(etAlarm){
                        initRTCTimers();
                	sendRequest(36, Boolean.FALSE);
                    } 
                        
                    etAlarm=false;
                    resetETAlarmTimer();
                    getCurrentTemperature();
                    
                    invokeAlg();
                    return;
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP19", ex); }
            }
            else if(dpId==20){
                try{
                    Double dpt = (Double)data;
                    // The outside temperature feeds calculateOutsideCorrection; the algorithm is
                    // not run while the external temperature alarm is active.
                    outsideTemperature = dpt.doubleValue();
                    initOutsideTemperature=true;
                    if(!etAlarm)
                	invokeAlg();
                    return;
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP20", ex); }
            }
            else if(dpId==22){
                // Datapoints 22 to 24 carry heating setpoints for standby, night and protection,
                // 25 to 27 the cooling ones; in dependent mode isSetpointInMinRange rejects every
                // mode but comfort.
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(2, newPoint, true) && canAdjust(2, true))
                        setBaseSetpoint(2, newPoint, true, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP22", ex); }
                return;
            }
            else if(dpId==23){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(3, newPoint, true) && canAdjust(3, true))
                        setBaseSetpoint(3, newPoint, true, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP23", ex); }
                return;
            }
            else if(dpId==24){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(4, newPoint, true) && canAdjust(4, true))
                        setBaseSetpoint(4, newPoint, true, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP24", ex); }
                return;
            }
            else if(dpId==25){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(2, newPoint, false) && canAdjust(2, false))
                        setBaseSetpoint(2, newPoint, false, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP25", ex); }
                return;
            }
            else if(dpId==26){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(3, newPoint, false) && canAdjust(3, false))
                        setBaseSetpoint(3, newPoint, false, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP26", ex); }
                return;
            }
            else if(dpId==27){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(4, newPoint, false) && canAdjust(4, false))
                        setBaseSetpoint(4, newPoint, false, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP27", ex); }
                return;
            }	
            else if(dpId==32){
                try{
                    // true enters manual heating or cooling for the current direction if that
                    // direction uses a fan coil with manual stages and is not already manual;
                    // false returns to preManualMode. The fan status state is updated before the
                    // mode switch.
                    Boolean dpt = (Boolean)data;
		   if (dpt.booleanValue()) {
			if ((real_heat_cool == 1) && (currentMode!=5) && (heat_cntrl_type == 4) && (heat_fan_man_stage == true)) {
			    fanStatus=1;
			    stateHistory.addState(getFanStatus());
            	            updateStates(false);
			    setCurrentMode(5, true, false);
			} else if ((this.real_heat_cool == 2) && (currentMode!=6) && (cool_cntrl_type == 4) && (cool_fan_man_stage == true)) {
				fanStatus=1;
				stateHistory.addState(getFanStatus());
				updateStates(false);
			    setCurrentMode(6, true, false);
			}

		} else {
			fanStatus=0;
			stateHistory.addState(getFanStatus());
            updateStates(false);
			if(preManualMode!=-1)
				setCurrentMode(preManualMode, true, false);
		}
                }catch(Exception ex){
                    Logger.error("Exception while receiving from DP32", ex);
                }
                return;
            }
            else if(dpId==33){
                try{
                    // A fan mode of 0 clears the fan status and all fan status states; another
                    // value restores the state for the known fan status.
                    byte fanMode = ((Long)data).byteValue();
                    if(fanMode==0){
            		fanStatus = -1;
            		// update state
            		stateHistory.removeState(11);
            		stateHistory.removeState(10);
                        stateHistory.removeState(12);
                    }
                    // if set otherwise, update the state
                    else if(fanStatus!=-1)
                        stateHistory.addState(getFanStatus());
            	
                    updateStates(false);
                }catch(Exception ex){
                    Logger.error("Exception while receiving from DP33", ex);
                }
                return;	
            }
            else if(dpId==34){
                try{
                    // 0 ends an active override and restores the earlier mode; 1 to 4 enter
                    // override with that mode through the 1000 offset; other values are ignored.
                    int bValue = ((Long)data).intValue();
                    if(bValue==0&&overrideMode){
                        synchronized(this){
                            overrideMode=false;
                            
                            if(screenView!=null){
                                screenView.enableComfort(true);
                                screenView.enableNight(true);
                                screenView.enableStandby(true);
                        	screenView.enableOffMode(true);
                            }
                            // enable manual modes
                            enableManualModes();  
                           
                            // For party and manual modes currentMode is first set to their own
                            // return target, so setCurrentMode records it as prePartyMode or sees
                            // a manual on-transition and reports datapoint 32.
                            if(preOverrideMode==17){
                                int old = preOverrideMode;
                                currentMode=prePartyMode;
                                setCurrentMode(old, true, true);
                            }
                            else if(preOverrideMode==5||preOverrideMode==6){
                                int old = preOverrideMode;
                                currentMode=preManualMode;
                                setCurrentMode(old, true, true);
                            }
                            else{
                                setCurrentMode(preOverrideMode, true, true);
                            }
                        }
                    }
                    else if(bValue==1) setCurrentMode(1001, true, true);
                    else if(bValue==2) setCurrentMode(1002, true, true);
                    else if(bValue==3) setCurrentMode(1003, true, true);
                    else if(bValue==4) setCurrentMode(1004, true, true);
                    else return;
                }
                catch(Exception ex){
                    Logger.error("Exception while receiving from DP34", ex);
                }
            }
            else if(dpId==37) {
		// Enables or disables the whole GUI.
		isCFEnabled = ((Boolean) data).booleanValue();

		if(screenView!=null)
		    screenView.setEnabledGUI(isCFEnabled);
            }
        }
    }

    /**
     * Checks that a new base setpoint keeps the required distance to the
     * setpoint of the opposite direction. Only applies when cntrl_mode is 3.
     */
    private boolean isSetpointInMinRange(int mode, double newValue, boolean isHeating){
        // Example for individual setpoints with rng_insens 1: a comfort heating value of 22 is
        // accepted only if scomf_cool is at least 23, and a comfort cooling value of 24 only if
        // scomf_heat is at most 23.
        if(cntrl_mode!=3) return true;
        if(base_setp_select==2){
            switch(mode){
                case 1:
                    if(isHeating){
                        if(Logger.isDebugOn())
                            debug("Checking Base setpoint heating (comfort) with value: " + newValue);
                        return newValue + rng_insens <= scomf_cool;
                    }
                    if(Logger.isDebugOn())
                        debug("Checking Base setpoint cooling (comfort) with value: " + newValue);
                    return scomf_heat + rng_insens <= newValue;
                case 2:
                    if(isHeating){
                        if(Logger.isDebugOn())
                            debug("Checking Base setpoint heating (standby) with value: " + newValue);
                        return newValue + rng_insens <= sstandby_cool;
                    }
                    if(Logger.isDebugOn())
                        debug("Checking Base setpoint cooling (standby) with value: " + newValue);
                    return sstandby_heat + rng_insens <= newValue;
                case 3:
                    if(isHeating){
                        if(Logger.isDebugOn())
                            debug("Checking Base setpoint heating (night) with value: " + newValue);
                        return newValue + rng_insens <= snight_cool;
                    }
                    if(Logger.isDebugOn())
                        debug("Checking Base setpoint cooling (night) with value: " + newValue);
                    return snight_heat + rng_insens <= newValue;
                case 4:
                    if(isHeating){
                        if(Logger.isDebugOn())
                            debug("Checking Base setpoint heating (frost) with value: " + newValue);
                        // Without a heat protection setpoint (0) a heating protection value is
                        // rejected.
                        if(sheat_cool==0.0) return false;
                        return newValue + rng_insens <= sheat_cool;
                    }
                    if(Logger.isDebugOn())
                        debug("Checking Base setpoint cooling (frost) with value: " + newValue);
                    return sfrost_heat + rng_insens <= newValue;
                default:
                    return true;
            }
        }
        // dependant setpoints: only the comfort setpoint can be set
        if(mode!=1){
            if(Logger.isDebugOn())
                debug("Received invalid setpoint, when in DEPENDANT_SETPOINTS for mode: " + mode);
            return false;
        }
        // Example: rng_heat_cool 4 and scomf_cool 25 accept comfort heating values up to 21.
        if(isHeating){
            if(Logger.isDebugOn())
                debug("Checking Base setpoint heating (dependant setpoints) with value: " + newValue);
            return newValue + rng_heat_cool <= scomf_cool;
        }
        if(Logger.isDebugOn())
            debug("Checking Base setpoint cooling (dependant setpoints) with value: " + newValue);
        return scomf_heat + rng_heat_cool <= newValue;
    }
    
    
    protected boolean isCFEnabled() { return this.isCFEnabled; }
    
    /**
     * This method details the conditions necessary for cooling to be disabled.
     */
    private boolean dewDisablesCooling() {
	// check if DEW implies halting of cooling (always, or only in modes 1-3)
	return this.dew == 2 ||
	    (this.dew == 3 &&
		(this.currentMode == 1 ||
		 this.currentMode == 2 ||
		 this.currentMode == 3)
	    );
    }
    
    /**
     * Condensation counterpart of dewDisablesCooling, using conclt.
     */
    private boolean concltDisablesCooling() {
	return this.conclt== 2 ||
	    (this.conclt == 3 &&
		(this.currentMode == 1 ||
		 this.currentMode == 2 ||
		 this.currentMode == 3)
	    );
    }
    

    /**
     * This method is called before an incoming value is set to a mode.
     * Setpoints are only taken over when setp_bhv is 1.
     */
    public boolean canAdjust(int mode, boolean heat_cool){
        if(this.setp_bhv==1) return true;
        return false;
    }

    /**
     * Returns the part of diff that keeps oldPoint + diff inside the adjustable range around the
     * configured heating setpoint of mode, so callers add the result instead of diff. Example:
     * configured 21, setp_range 2, setp_max 0 gives 19 to 23; with oldPoint 22, diff 3 returns 1
     * and diff -4 returns -3.
     */
    private double validateHeatRange(int mode, double diff, double oldPoint, boolean dependent) {
        // getHeatingTemp needs absolute setpoints
        double heatingtemp = getHeatingTemp(mode, false);
        // check if mode does not use setpoints
        if (heatingtemp == Float.MIN_VALUE) {
            if (Logger.isDebugOn()) {
                debug("Cant change heating setpoint for mode " + mode
                        + ". Range does not allow it.");
            }
            // Modes without a heating setpoint return 0 and stay unchanged; the marker from
            // getHeatingTemp equals Float.MIN_VALUE, so the check above matches it.
            return 0;
        }

        if (Logger.isDebugOn()) {
            debug("heatingtemp is " + heatingtemp);
        }

        // allowed range: heating temperature minus range up to heating
        // temperature plus the smaller of range and maximum offset
        if (Logger.isDebugOn()) {
            debug("minV is " + (heatingtemp - setp_range));
        }
        double hmin = heatingtemp - setp_range;
        double hmax = heatingtemp + ((setp_max == 0) ? ((int) setp_range)
                : Math.min(setp_range, setp_max));
        if (((oldPoint + diff) < (hmin))) {
            if (Logger.isDebugOn()) {
                debug("Heating setpoint for mode " + mode
                        + " adjusted to fit range. New value " + hmin);
            }
            return hmin - oldPoint;
        }
        if ((oldPoint + diff > hmax)) {
            if (Logger.isDebugOn()) {
                debug("Heating setpoint for mode " + mode
                        + " adjusted to fit range. New value " + hmax);
            }
            return hmax - oldPoint;
        }
        return diff;
    }

    /**
     * Cooling counterpart of validateHeatRange: the range runs from the configured value minus
     * min(setp_range, setp_min), or minus setp_range when setp_min is 0, up to the configured
     * value plus setp_range. Example: configured 25, setp_range 2, setp_min 1 gives 24 to 27, and
     * oldPoint 25 with diff -3 returns -1.
     */
    private double validateCoolRange(int mode, double diff, double oldPoint, boolean relative) {
        // getCoolingTemp needs absolute setpoints
        double coolingtemp = getCoolingTemp(mode, false);
        // check if mode does not use setpoints
        if (coolingtemp == Float.MIN_VALUE) {
            if (Logger.isDebugOn()) {
                debug("Cant change cooling setpoint for mode " + mode
                        + ". Range does not allow it.");
            }
            return 0;
        }

        // allowed range: cooling temperature minus the smaller of range and
        // minimum offset up to cooling temperature plus range
        double cmin = coolingtemp - ((setp_min == 0) ? ((int) setp_range)
                : Math.min(setp_range, setp_min));
        double cmax = coolingtemp + setp_range;
        if (Logger.isDebugOn()) {
            debug("Cooling T is " + coolingtemp);
        }
        if (((oldPoint + diff) < (cmin))) {
            if (Logger.isDebugOn()) {
                debug("Cooling setpoint for mode " + mode
                        + " adjusted to fit range. New value " + cmin);
            }
            return cmin - oldPoint;
        }
        if ((oldPoint + diff > cmax)) {
            if (Logger.isDebugOn()) {
                debug("Cooling setpoint for mode " + mode
                        + " adjusted to fit range. New value " + cmax);
            }
            return cmax - oldPoint;
        }
        return diff;
    }

    // Updates the setpoints, the UI, saves the setpoint, invokes the
    // algorithm and sends the EIB objects. Whether or not the UI or
    // the EIB objects are updated depends on the flags updateUI and
    // updateEIB.
    public void setBaseSetpoint(int mode, double newPoint, boolean heat_cool,
                                boolean updateUI, boolean updateEIB) {
        if (Logger.isDebugOn()) {
            debug("  setBaseSetpoint(mode:" + mode + " newPoint:" + newPoint + " heat_cool:" + heat_cool + " updateUI:" + updateUI + " updateEIB:" + updateEIB);
        }
        // The manual modes do not use setpoints so return if we are
        // dealing with a manual mode
        if (mode == 5
                || mode == 6) {
            if (Logger.isDebugOn()) {
                debug("Cannot set setpoints in manual modes.");
            }
            return;
        }
        // Don't allow changes in only cooling or heating modes
        if (heat_cool && cntrl_mode == 2) {
            if (Logger.isDebugOn()) {
                debug("Cannot set heating setpoint in (only) cooling mode.");
            }
            return;
        } else if ((!heat_cool) && cntrl_mode == 1) {
            if (Logger.isDebugOn()) {
                debug("Cannot set cooling setpoint in (only) heating mode.");
            }
            return;
        }
        Object eiboutput = null;
        if (updateEIB) {
            eiboutput = new Double(newPoint);
        }
        // Dependent setpoints: the request becomes a shift applied to comfort, standby and night
        // together, each clamped separately by validateHeatRange or validateCoolRange; protection
        // (mode 4) moves alone.
        if (base_setp_select == 1) {
            double old_base_setp_heat = scomf_heat;
            double old_base_setp_cool = scomf_cool;

            // In relative display standby and night values arrive as offsets and are made absolute
            // against the configured base; base heating 21 and a standby slider value of -2 give
            // 19.
            boolean relative = (temp_dsp_adj == 2);
            if (relative) {
                // in the relative case the standby and night setpoints
                // are given as offsets to the base setpoint
                if ((mode == 2)
                        || (mode == 3)) {
                    if (heat_cool) // HEATING
                    {
                        if (mode == 2) {
                            newPoint = newPoint + base_setp_heat;
                        } else {
                            newPoint = newPoint + base_setp_heat;
                        }
                    } else // COOLING
                    {
                        if (mode == 2) {
                            newPoint = newPoint + base_setp_cool;
                        } else {
                            newPoint = newPoint + base_setp_cool;
                        }
                    }

                }
            }

            if (Logger.isDebugOn()) {
                debug("base setp cool " + base_setp_cool);
            }
            if (Logger.isDebugOn()) {
                debug("inc_cool_standby " + inc_cool_standby);
            }
            if (Logger.isDebugOn()) {
                debug("new point after recalculation : " + newPoint);
            }
            // Example: sstandby_heat 19 and a new standby value 20 give diff 1, moving comfort 21
            // to 22, standby to 20 and night 17 to 18, unless a range limit cuts one of them
            // short.
            double diff = 0;
            if (heat_cool) {
                switch (mode) {
                    case 2:
                        if (Logger.isDebugOn()) {
                            debug("old setp heat standby " + sstandby_heat);
                        }
                        break;
                    case 3:
                        if (Logger.isDebugOn()) {
                            debug("old setp heat night " + snight_heat);
                        }
                        break;
                    case 4:
                    case 7:
                        if (Logger.isDebugOn()) {
                            debug("old setp heat protection " + sfrost_heat);
                        }
                        break;
                    case 1:
                    case 17:
                        if (Logger.isDebugOn()) {
                            debug("old setp heat comfort " + scomf_heat);
                        }
                        break;
                }
                switch (mode) {
                    case 2:
                        diff = newPoint - sstandby_heat;
                        break;
                    case 3:
                        diff = newPoint - snight_heat;
                        break;
                    case 4:
                    case 7:
                        diff = newPoint - sfrost_heat;
                        break;
                    case 1:
                    case 17:
                        diff = newPoint - scomf_heat;
                        break;
                }
                if (Logger.isDebugOn()) {
                    debug("diff : " + diff);
                }
                if (mode != 4) {
                    scomf_heat += validateHeatRange(1,
                            diff,
                            scomf_heat, false);
                    sstandby_heat += validateHeatRange(2,
                            diff,
                            sstandby_heat, true);
                    snight_heat += validateHeatRange(3,
                            diff, snight_heat, true);
                } else {
                    sfrost_heat += validateHeatRange(4,
                            diff, sfrost_heat, false);
                }

            } else // COOLING
            {
                switch (mode) {
                    case 2:
                        if (Logger.isDebugOn()) {
                            debug("old setp cool standby " + sstandby_cool);
                        }
                        break;
                    case 3:
                        if (Logger.isDebugOn()) {
                            debug("old setp cool night " + snight_cool);
                        }
                        break;
                    case 4:
                    case 7:
                        if (Logger.isDebugOn()) {
                            debug("old setp cool protection " + sheat_cool);
                        }
                        break;
                    case 1:
                    case 17:
                        if (Logger.isDebugOn()) {
                            debug("old setp cool comfort " + scomf_cool);
                        }
                        break;
                }
                switch (mode) {
                    case 2:
                        diff = newPoint - sstandby_cool;
                        break;
                    case 3:
                        diff = newPoint - snight_cool;
                        break;
                    case 4:
                    case 7:
                        diff = newPoint - sheat_cool;
                        break;
                    case 1:
                    case 17:
                        diff = newPoint - scomf_cool;
                        break;
                }
                if (Logger.isDebugOn()) {
                    debug("diff : " + diff);
                }
                if (mode != 4) {
                    scomf_cool += validateCoolRange(1,
                            diff, scomf_cool,
                            false);
                    sstandby_cool += validateCoolRange(2,
                            diff, sstandby_cool,
                            true);
                    snight_cool += validateCoolRange(3,
                            diff, snight_cool, true);
                } else {
                    sheat_cool += validateCoolRange(4, diff,
                            sheat_cool, false);
                }

            }

            // The slider for the current mode is refreshed from the clamped values; relative
            // standby and night show the difference to the adjusted comfort setpoint.
            if (updateUI) {
                if (screenView != null) {
                    if (heat_cool) // HEATING
                    {
                        switch (currentMode) {
                            case 1:
                            case 17:
                                screenView.setHeatingPreset(scomf_heat);
                                break;
                            case 2:
                                screenView.setHeatingPreset(sstandby_heat
                                        - ((relative) ? scomf_heat : 0));
                                break;
                            case 3:
                                screenView.setHeatingPreset(snight_heat
                                        - ((relative) ? scomf_heat : 0));
                                break;
                        }
                    } else // COOLING
                    {
                        switch (currentMode) {
                            case 1:
                            case 17:
                                screenView.setCoolingPreset(scomf_cool);
                                break;
                            case 2:
                                screenView.setCoolingPreset(sstandby_cool
                                        - ((relative) ? scomf_cool : 0));
                                break;
                            case 3:
                                screenView.setCoolingPreset(snight_cool
                                        - ((relative) ? scomf_cool : 0));
                                break;
                        }
                    }
                }
            }
            // if a offset for the base point is used, 
            // then the value should be recalculated and displayed
            if (temp_dsp_sen == 2
                    || temp_dsp_sen == 3) {
                setTemperatureDisplay(Float.MIN_VALUE);
            }

            // The algorithm reruns only when the changed setpoint is in use: its own mode, comfort
            // during party, or 4 while in 7; a group master first forwards the values to slaves.
            if ((mode == currentMode)
                    || ((mode == 1) && (currentMode == 17))
                    || ((mode == 4) && (currentMode == 7))) {
                if (grp_master) {
                    setBaseSetpointsForSlaves(currentMode);
                }
                if (AlgLogger.isDebugOn()) {
                    algdebug("Current mode setpoint changed. Invoking algorythm.");
                }
                invokeAlg();
            }
            // Comfort setpoints go out on datapoints 6 and 7 when they moved, or when comfort
            // itself was adjusted, so a clamped request still reports the resulting value.
            if (updateEIB) {
                if (old_base_setp_heat != scomf_heat
                        || (mode == 1 && heat_cool)) {
                    sendRequest(6, new Double(scomf_heat));
                }
                if (old_base_setp_cool != scomf_cool
                        || (mode == 1 && !heat_cool)) {
                    sendRequest(7, new Double(scomf_cool));
                }
            }
            // Only the comfort value is persisted here; initSetpoints derives standby and night
            // from it with the configured offsets.
            saveConfig(1, heat_cool);
        } else {
            // Individual setpoints: only the addressed mode changes, clamped to its own range;
            // comfort, standby and night are reported on 6/7, 22/25 and 23/26, protection values
            // are not sent.
            if (mode == 1) {

                if (heat_cool) {
                    scomf_heat += validateHeatRange(mode, newPoint - scomf_heat,
                            scomf_heat, false);
                    newPoint = scomf_heat;
                    if (updateEIB) {
                        sendRequest(6, new Double(scomf_heat));
                    }
                } else {
                    scomf_cool += validateCoolRange(mode, newPoint - scomf_cool,
                            scomf_cool, false);
                    newPoint = scomf_cool;
                    if (updateEIB) {
                        sendRequest(7, new Double(scomf_cool));
                    }
                }
            }
            if (mode == 2) {
                if (heat_cool) {
                    sstandby_heat += validateHeatRange(mode, newPoint - sstandby_heat,
                            sstandby_heat, false);
                    newPoint = sstandby_heat;
                    if (updateEIB) {
                        sendRequest(22, new Double(sstandby_heat));
                    }
                } else {
                    sstandby_cool += validateCoolRange(mode, newPoint - sstandby_cool,
                            sstandby_cool, false);
                    newPoint = sstandby_cool;
                    if (updateEIB) {
                        sendRequest(25, new Double(sstandby_cool));
                    }
                }
            }

            if (mode == 3) {
                if (heat_cool) {
                    snight_heat += validateHeatRange(mode, newPoint - snight_heat,
                            snight_heat, false);
                    newPoint = snight_heat;
                    if (updateEIB) {
                        sendRequest(23, new Double(snight_heat));
                    }
                } else {
                    snight_cool += validateCoolRange(mode, newPoint - snight_cool,
                            snight_cool, false);
                    newPoint = snight_cool;
                    if (updateEIB) {
                        sendRequest(26, new Double(snight_cool));
                    }
                }
            }

            if (mode == 4) {
                if (heat_cool) {
                    sfrost_heat += validateHeatRange(mode, newPoint - sfrost_heat,
                            sfrost_heat, false);
                    newPoint = sfrost_heat;
                } else {
                    sheat_cool += validateCoolRange(mode, newPoint - sheat_cool,
                            sheat_cool, false);
                    newPoint = sheat_cool;
                }
            }
            // Unlike the dependent branch, the slider is refreshed only when the changed mode is
            // the active one.
            if (updateUI && screenView != null && mode == currentMode) {
                if (heat_cool) {
                    screenView.setHeatingPreset(newPoint);
                } else {
                    screenView.setCoolingPreset(newPoint);
                }
            }
            // if a offset for the base point is used, 
            // then the value should be recalculated and displayed
            if (temp_dsp_sen == 2
                    || temp_dsp_sen == 3) {
                setTemperatureDisplay(Float.MIN_VALUE);
            }

            if ((mode == currentMode)
                    || ((mode == 1) && (currentMode == 17))
                    || ((mode == 4) && (currentMode == 7))) {
                if (AlgLogger.isDebugOn()) {
                    algdebug("Current mode setpoint changed. Invoking algorythm.");
                }
                invokeAlg();
            }
            saveConfig(mode, heat_cool);
        }
    }

    private void saveCurrentMode() {
        activator.setValue(DB_MODE, currentMode);
    }

    /**
     * Persists one setpoint under its store key; party maps to comfort and 7 to protection, and
     * other modes store nothing.
     */
    private void saveConfig(int mode, boolean heat_cool) {
        String[] cpid = null;
        double cpvalue = 0;

        if (heat_cool) // HEATING
        {
            switch (mode) {
                case 1:
                case 17:
                    cpid = DB_SCOMF_HEAT;
                    cpvalue = scomf_heat;
                    break;
                case 2:
                    cpid = DB_SSTANDBY_HEAT;
                    cpvalue = sstandby_heat;
                    break;
                case 3:
                    cpid = DB_SNIGHT_HEAT;
                    cpvalue = snight_heat;
                    break;
                case 4:
                case 7:
                    cpid = DB_SFROST_HEAT;
                    cpvalue = sfrost_heat;
                    break;
                default:
                    return;
            }
        } else // COOLING
        {
            switch (mode) {
                case 1:
                case 17:
                    cpid = DB_SCOMF_COOL;
                    cpvalue = scomf_cool;
                    break;
                case 2:
                    cpid = DB_SSTANDBY_COOL;
                    cpvalue = sstandby_cool;
                    break;
                case 3:
                    cpid = DB_SNIGHT_COOL;
                    cpvalue = snight_cool;
                    break;
                case 4:
                case 7:
                    cpid = DB_SHEAT_COOL;
                    cpvalue = sheat_cool;
                    break;
                default:
                    return;
            }
        }
        if (cpid != null) {
            activator.setValue(cpid, cpvalue);
        }
    }

    /**
     * As group master with dependent setpoints, sends the given mode's heating setpoint on
     * datapoint 18 and cooling setpoint on 35; a mode without setpoints ends the method before
     * cooling is sent, and a cooling protection value of 0 is not sent.
     */
    public void setBaseSetpointsForSlaves(int mode) {
        if (grp_master && base_setp_select == 1) {
            // Send base setpoints
            double value = 0;
            if (heat_cntrl && cntrl_mode != 2) {
                switch (mode) {
                    case 17:
                    case 1:
                        value = scomf_heat;
                        break;
                    case 2:
                        value = sstandby_heat;
                        break;
                    case 3:
                        value = snight_heat;
                        break;
                    case 7:
                    case 4:
                        value = sfrost_heat;
                        break;
                    default:
                        return;
                }
                sendRequest(18, new Double(value));
            }
            if (cool_cntrl && cntrl_mode != 1) {
                switch (mode) {
                    case 17:
                    case 1:
                        value = scomf_cool;
                        break;
                    case 2:
                        value = sstandby_cool;
                        break;
                    case 3:
                        value = snight_cool;
                        break;
                    case 7:
                    case 4:
                        value = sheat_cool;
                        if (value == 0d) // 0 is not sent
                        {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                sendRequest(35, new Double(value));
            }

        }
    }

    public String getName() {
        return (title);
    }

    public PComponent getUI() {
        if (screenView != null) {
            return (((KControlFrame) screenView).getUI());
        }
        return (null);
    }

    /**
     * The status bar plugin is removed first, then timers are stopped and the view disposed, and
     * finally the settings service registered in configurationInitted is unregistered.
     */
    public void dispose() {
        changeStatusBar(false);
        super.dispose();

        stopTimers();

        if (screenView != null) {
            screenView.dispose();
        }

        if (sreg != null) {
            sreg.unregister();
        }
    }

    /**
     * Removes this instance's store subtree after the superclass cleanup.
     */
    public void deleteDB() {
        super.deleteDB();
        activator.delete(DB_ROOT);
    }

    /**
     * Applies a manual fan level from the screen, only in manual heating or cooling with a fan
     * coil that allows manual stages; the level becomes its configured threshold percentage and is
     * sent as output, which the fan-coil path turns back into a stage.
     */
    public void updatedFanLevel(int fanLevel) {
        byte threshold = 0;
        boolean heating = false;
        byte fan_man_bhvr = -1;
        byte fan_man_off = -1;

        currentFanLevel = fanLevel;

        // check to see if we are using manual fan stage control
        if (currentMode == 5 && heat_cntrl_type == 4
                && heat_fan_man_stage) {
            // We are heating so using heating thresholds
            heating = true;
            if (Logger.isOn()) {
                Logger.debug("Using heat_fan_man_bhvr", id);
            }
            fan_man_bhvr = heat_fan_man_bhvr;
            fan_man_off = heat_fan_man_off;
        } else if (currentMode == 6 && cool_cntrl_type == 4
                && cool_fan_man_stage) {
            // We are cooling so using cooling thresholds
            heating = false;
            if (Logger.isOn()) {
                Logger.debug("Using cool_fan_man_bhvr", id);
            }
            fan_man_bhvr = cool_fan_man_bhvr;
            fan_man_off = cool_fan_man_off;
        } else {
            return; // the rest only applies if we are using manual fan control
        }
        fanStageMode = -1;
        // Example with default heating thresholds 10/40/70 and three stages: level 2 sends 40,
        // which updateHeatFan maps to stage 2 because it is not below 40 but below 70; level 0
        // sends 0.
        switch (fanLevel) {
            case 0:
                threshold = 0;
                break;
            case 1:
                if (heating) {
                    threshold = heat_fan_thres1;
                } else {
                    threshold = cool_fan_thres1;
                }
                break;
            case 2:
                if (heating) {
                    threshold = heat_fan_thres2;
                } else {
                    threshold = cool_fan_thres2;
                }
                break;
            case 3:
                if (heating) {
                    threshold = heat_fan_thres3;
                } else {
                    threshold = cool_fan_thres3;
                }
                break;
            case 4:
                if (heating) {
                    threshold = heat_fan_thres4;
                } else {
                    threshold = cool_fan_thres4;
                }
                break;
            case 5:
                if (heating) {
                    threshold = heat_fan_thres5;
                } else {
                    threshold = cool_fan_thres5;
                }
                break;
        }
        if (heating) {
            // need to set heat output
            setHCStatus(status_heat_cool, 1);
        } else {
            // need to set cool output
            setHCStatus(status_heat_cool, 2);
        }
        // send output to eib bus
        sendOutput(threshold);
        // Check if we should set up an auto off timer
        boolean turnOff = false;
        long fan_man_time;

        // Behaviour 2 and 3 arm a one-shot timeout of 5 or 10 minutes, started only if none is
        // running; other behaviours return without a timeout. Setting level 0 with off option 1
        // cancels a running timeout.
        switch (fan_man_bhvr) {
            case 1:
                return; // this mode doesnt time out so no further work needed!
            case 2:
                fan_man_time = 300000L; // 5 minutes
                break;
            case 3:
                fan_man_time = 600000L; // 10 minutes
                break;
            default:
                return;
        }
        // setup the timer for the manual mode timeout
        fanStatus = 1;
        stateHistory.removeState(10);
        stateHistory.addState(11);
        updateStates(false); // need to update history status for correct alg behvr
        if (fanCoilTimer == null) {
            fanCoilTimer = new FanCoilTimer();
            if (activator.timer() != null) {
                if (Logger.isOn()) {
                    Logger.debug("FanCoil Timer started.", id);
                }
                activator.timer().addNotifyListener(fanCoilTimer, 5, 0, fan_man_time, 0);
            } else {
                Logger.error("Timer service not available.", new Exception());
            }
        }
        // if the fan level is changed to off and there is a timer for the manual timeout
        // remove the timer unless we should allow the fan coils to run during the timeout
        else if (fanLevel == 0 && fan_man_off == 1) {
            if (Logger.isOn()) {
                Logger.debug("FanCoil Timer stopped.", id);
            }
            fanCoilTimer.stop();
            fanCoilTimer = null;
        }

    }

	public void updatedHeatingPreset(float temperature) {

		if (Logger.isDebugOn())
			debug("updatedHeatingPreset:" + temperature + " for mode: "
					+ currentMode);

		// A repeated callback with the same mode, value and direction is ignored; the screen is
		// not updated since the value came from it, but the bus is.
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

		// Cooling counterpart of updatedHeatingPreset.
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

		// View button index to mode: 0 comfort, 1 standby, 2 night, 3 manual heating, 4 manual
		// cooling, 5 to 7 mode 4; the screen already shows the choice, so only the bus is updated.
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

		// A party starts only from night or 4; ending it returns to the pre-party mode only when
		// that was night or 4.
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
		// A configuration write made by this class itself is skipped once.
		if (localModification) {
			localModification = false;
			return;
		}
		// boot makes resetSetpoint keep stored setpoints, and isConfigReset, set only around this
		// startRTC call, makes initConfig keep runtime state.
		config = true;
		boot = true;
		isConfigReset = true;
		startRTC(true);
		isConfigReset = false;

		// The settings provider is registered once, after the first configuration.
		if (root != null && sreg == null) {
			sreg = activator.bc.registerService(
					SettingsProvider.class.getName(), this,
					new Properties());

		}
	}

	/**
	 * Removes every timer this class registers, under listener id 0 as they are added.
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
		// These checks only log which precondition is missing; the combined test below decides.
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
		// Requires a configuration, the timer service and the hardware handler; restart true
		// reinitializes an already running controller.
		if (config && activator.timer() != null
				&& activator.atmelHandler() != null && (!started || restart)) {
			if (Logger.isDebugOn())
				debug("Starting RTC ...");
			started = true;
			initConfig(true);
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
		// Skips one reinitialization after a local configuration write.
		if (localModification) {
			localModification = false;
			return;
		}

		/* Stop algorithm timers */

		initializingConfig = true;
		// Timers are stopped and direction, fan and cached display states cleared before any
		// parameter is read.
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
			// A reset at start-up, or a configuration arriving outside configurationInitted,
			// clears all runtime state; a configuration reset while running keeps mode, party,
			// override and alarm state.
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
		title = title.toUpperCase();

		headlineText = getLocalizedConfigProperty(
				(getResourceInstanceID() + ".HEADLINE_TEXT"), "Default.Headline",
				"<Headline>");

		frameButtonText = getLocalizedConfigProperty(
				(getResourceInstanceID() + ".BUTTON_TEXT_STATIC"), "<Text>");

		if (screenView != null) {
			screenView.setTitle(title, headlineText, frameButtonText);
		}

		// Party duration in minutes, 0 to 720, default 60; party suppression is read only when a
		// duration is set.
		party_time = getInt("PARTY_TIME", 0, 12 * 60, 60);

		if (party_time != 0)
			party_sup = getBoolean("PARTY_SUP", false);

		/* TEMPERATURE DISPLAY */
		temp_dsp_sen = getByte("TEMP_DSP_SEN", 1, 4, (byte) 1);

		temp_dsp_adj = getByte("TEMP_DSP_ADJ", 1, 2, (byte) 1);

		temp_unit = getByte("TEMP_UNIT", 1, 2, (byte) 1);

		// The unit is announced on datapoint 16, true for Fahrenheit, on every initialization.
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
		// Options 1 to 5 map to a resend threshold of 0, 0.2, 0.4, 0.8 or 2.0 degrees.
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

		// With both directions configured, the direction is fixed here only when exactly one of
		// them is enabled, otherwise invokeAlg decides it; single-direction configurations fix it
		// and disable the other direction.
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

		// External sensor parameters are read only when the external value is used; watchdog
		// options 1 to 5 give 0, 10, 20, 30 or 60 minutes.
		if (msm_temp != 1) {

			msm_emph = getByte("MSM_EMPH", 0, 100, (byte) 100);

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
		// initManualSetpoitns runs first because setpoint initialization clamps with setp_range,
		// setp_max and setp_min and resetSetpoint reads reset_ons_op.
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
		// Displays other than the actual temperature are refreshed from the marker.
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
		// The store returns -1 - Byte.MAX_VALUE, that is -128, when no mode is stored; only a
		// configuration reset uses a stored mode, other initializations use mode_reset.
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

		// A configuration reset while running keeps the current mode; party and manual modes are
		// re-entered with currentMode set to their return target so their side effects are
		// reapplied. Otherwise the chosen start mode is entered with screen and bus updated.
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

		// Only after these flags are cleared can invokeAlg run, so the timers start and the first
		// algorithm run happens at the end.
		initializingConfig = false;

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
		if (statusBar != showRTC) {
			statusBar = showRTC;
			if (statusBar) {
				// The plugin is created and registered on each enabling; disabling unregisters and
				// disposes it.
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
					rtcStatus = null;
				}
				if (Logger.isDebugOn())
					debug("statusbar plugin unregistered");
			}
		}
	}

	// Restarts cyclic sending of the actual temperature.
	private void resetATTimer() {
		// Removing before adding restarts the period, so the next cyclic send comes
		// act_temp_cyl_time minutes after the latest one.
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
		// Restarted like resetATTimer, so a change-driven send postpones the next cyclic one.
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
	 * Cooling output datapoint: 8, shared with heating, when cntrl_outputs is 1, otherwise 9.
	 */
	private int getCoolingDP() {
		return (cntrl_outputs == 1 ? 8 : 9);
	}

	private void initRTCTimers() {

		if (Logger.isOn())
			Logger.debug("initRTCTimers", id);

		// With the external sensor alone (msm_temp 2) no polling timer is created; values on
		// datapoint 19 run the algorithm instead.
		if (msm_temp != 2) {
			rtcTimer = new RTCTimer();
			if (activator.timer() != null)
				activator.timer().addNotifyListener(rtcTimer, 5, 0, 28000L, 0);
		}

		/* iTimer for integrating output */
		iTimer = new IOutputTimer();
		// The integrating timer ticks every 60000 ms.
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

		// Clearing the last values makes the next computed output pass the small-change filter.
		lastHeatOutput = -1;
		lastCoolOutput = -1;

	}

    private void resetETAlarmTimer() {
            // No watchdog is armed for the internal sensor alone or a period of 0; otherwise each
            // call pushes the alarm back by the full period.
            if(msm_temp == 1 | msm_ext_wd == 0) // no watchdog needed
            	return;
            else {
        		if(etAlarmTimer == null)
        			etAlarmTimer = new ETAlarmTimer();
        		if (activator.timer() != null) {
                    activator.timer().removeListener(etAlarmTimer,0);
                    // watchdog period is configured in minutes
                    activator.timer().addNotifyListener(etAlarmTimer, 5, 0, 60000L * msm_ext_wd, 0);
                }
                else Logger.error("Timer service not available.", new Exception());	
            }
    }

    private void setSliderValues(int newMode) {
		// Relative standby and night sliders show the difference to the configured base setpoint.
		boolean relative = base_setp_select==1 && temp_dsp_adj == 2;
		
		switch(newMode) {
	        // Comfort setpoints
	        case 1:
	        case 17:
	            if(screenView!=null) {
	                screenView.setHeatingPreset(scomf_heat);
	                screenView.setCoolingPreset(scomf_cool);
	            }
	            break;
	
	        // Standby setpoints
	        case 2:
	            if(screenView!=null) {
	                if(relative) {
	                    screenView.setHeatingPreset(sstandby_heat-base_setp_heat);
	                    screenView.setCoolingPreset(sstandby_cool-base_setp_cool);
	                }
	                else {
	                    screenView.setHeatingPreset(sstandby_heat);
	                    screenView.setCoolingPreset(sstandby_cool);
	                }
	            }
	            break;
	
	        // Night setpoints
	        case 3:
	            if(screenView!=null) {
	                if(relative) {
	                    screenView.setHeatingPreset(snight_heat-base_setp_heat);
	                    screenView.setCoolingPreset(snight_cool-base_setp_cool);
	                }
	                else {
	                    screenView.setHeatingPreset(snight_heat);
	                    screenView.setCoolingPreset(snight_cool);
	                }
	            }
	            break;
	        // Frost / heat protection setpoints
	        case 4:
	        case 7:
	            if(screenView!=null) {
	                screenView.setHeatingPreset(sfrost_heat);
	                screenView.setCoolingPreset(sheat_cool);
	            }
	            break;
		}
	}

	private void showSliders() {
        if(Logger.isDebugOn()) debug("---  show sliders ----");
        // The heating slider is shown unless cooling only, the cooling slider unless heating only,
        // and both are disabled during override.
        if(screenView != null)
		{
            if(Logger.isDebugOn()) debug("---  sv!= null ----");
            if(cntrl_mode != 2) {
	            if(Logger.isDebugOn()) debug(" 1) " + heat_cntrl);
		    	screenView.enableHeatingControl(!overrideMode);
	    	}
		    else screenView.enableHeatingControl(false);
		    if(Logger.isDebugOn()) debug("cntrl_mode != HEATING --> " + (cntrl_mode != 1));
                if(cntrl_mode != 1) {
	           		if(Logger.isDebugOn()) debug("cool_cntrl --> " + cool_cntrl);
    	       		if(Logger.isDebugOn()) debug("!overrideMode --> " + !overrideMode);
	    	        screenView.enableCoolingControl(!overrideMode);
		    		if(Logger.isDebugOn()) debug(" 2) " + cool_cntrl);
		    	} else { // Hide cooling slider
		    		screenView.enableCoolingControl(false);
		    	}
		}
    }

    private void initSetpoints() {
        // Float.MIN_VALUE marks a setpoint missing from the database
		double f = Float.MIN_VALUE;
    	
		/**************************************************************
         *	values retrieved from internal variable database
		**************************************************************/
        // comfort setpoint heating
		f = activator.getDoubleValue(DB_SCOMF_HEAT, Float.MIN_VALUE);
		// Each m flag records whether a value was found in the store; resetSetpoint uses it to
		// choose between stored and configured values.
		mcomfort_heat = f != Float.MIN_VALUE;
		if(mcomfort_heat) scomf_heat = f;
		
		// standby setpoint heating
		f =  activator.getDoubleValue(DB_SSTANDBY_HEAT, Float.MIN_VALUE);
		mstandby_heat = f != Float.MIN_VALUE;
		if(mstandby_heat) sstandby_heat = f;
		
		// night setpoint heating
		f =  activator.getDoubleValue(DB_SNIGHT_HEAT, Float.MIN_VALUE);
		mnight_heat = f != Float.MIN_VALUE;
		if(mnight_heat) snight_heat = f;
		
		// frost setpoint heating
		f =  activator.getDoubleValue(DB_SFROST_HEAT, Float.MIN_VALUE);
		mfrost_heat = f != Float.MIN_VALUE;
		if(mfrost_heat) sfrost_heat = f;
		
		// comfort setpoint cooling
		f =  activator.getDoubleValue(DB_SCOMF_COOL, Float.MIN_VALUE);
		mcomfort_cool = f != Float.MIN_VALUE;
		if(mcomfort_cool) scomf_cool = f;
		
		// standby setpoint cooling
		f =  activator.getDoubleValue(DB_SSTANDBY_COOL, Float.MIN_VALUE);
		mstandby_cool = f != Float.MIN_VALUE;
		if(mstandby_cool) sstandby_cool = f;
		
		// night setpoint cooling
		f =  activator.getDoubleValue(DB_SNIGHT_COOL, Float.MIN_VALUE);
		mnight_cool = f != Float.MIN_VALUE;
		if(mnight_cool) snight_cool = f;
		
		// heat protection setpoint cooling
		f =  activator.getDoubleValue(DB_SHEAT_COOL, Float.MIN_VALUE);
		mheat_cool = f != Float.MIN_VALUE;
		if(mheat_cool) sheat_cool = f;
		
		/**************************************************************	
         *	values retrieved from the configuration parameters
		**************************************************************/		
    	send_setp = ((KApplication)this).getBoolean("SEND_SETP", false);
		setp_cyl = ((KApplication)this).getBoolean("SETP_CYL", false);
		if(setp_cyl) {
			setp_cyl_time = ((KApplication)this).getByte("SETP_CYL_TIME", 1, 60, (byte)3);
		}
		
		base_setp_select = ((KApplication)this).getByte("BASE_SETP_SELECT", 1, 2, (byte)1);
		// reference setpoint using delta values
		if(base_setp_select == 1) {
			// In dependent mode the stored standby and night values are replaced by comfort minus
			// or plus the configured offset, so only comfort and protection values survive a
			// restart.
			boolean relative = temp_dsp_adj == 2;
			// base setpoint for heating values
			if(cntrl_mode != 2) {
				base_setp_heat = ((KApplication)this).getByte("BASE_SETP_HEAT", 15, 35, (byte)21);
				// decrease heat standby compared to comfort
				byte temp = ((KApplication)this).getByte("DEC_HEAT_STANDBY", 1, 9, (byte)3);
				// Offset options 1 to 9 map to 0.5, 1, and then 2 to 8 degrees in steps of 1.
				switch(temp) {
					case 1: dec_heat_standby = 0.5; break;
					case 2: dec_heat_standby = 1.0; break;
					case 3: dec_heat_standby = 2.0; break;
					case 4: dec_heat_standby = 3.0; break;
					case 5: dec_heat_standby = 4.0; break;
					case 6: dec_heat_standby = 5.0; break;
					case 7: dec_heat_standby = 6.0; break;
					case 8: dec_heat_standby = 7.0; break;
					case 9: dec_heat_standby = 8.0; break;
				}
				sstandby_heat = scomf_heat - dec_heat_standby;
				// decrease heat night compared to comfort
				temp = ((KApplication)this).getByte("DEC_HEAT_NIGHT", 1, 9, (byte)5);
				switch(temp) {
					case 1: dec_heat_night = 0.5; break;
					case 2: dec_heat_night = 1.0; break;
					case 3: dec_heat_night = 2.0; break;
					case 4: dec_heat_night = 3.0; break;
					case 5: dec_heat_night = 4.0; break;
					case 6: dec_heat_night = 5.0; break;
					case 7: dec_heat_night = 6.0; break;
					case 8: dec_heat_night = 7.0; break;
					case 9: dec_heat_night = 8.0; break;
				}
				// Setting comfort through setBaseSetpoint then shifts standby and night by the
				// same amount, keeping the configured offsets unless a range limit cuts in.
				snight_heat = scomf_heat - dec_heat_night;
				// comfort heating setpoint
				resetSetpoint(
					1,
					getHeatingTemp(1, relative),
					true,
					true,
					true, 
					scomf_heat,
					mcomfort_heat );
				// frost protection setpoint
				setp_frost = ((KApplication)this).getByte("SETP_FROST", 0, 15, (byte)7);				
				// Protection moves alone in setBaseSetpoint (mode 4).
				resetSetpoint(
					4,
					getHeatingTemp(4, relative),
					true,
					true,
					true, 
					sfrost_heat,
					mfrost_heat );
			}	
			
			if(cntrl_mode != 1) {
				// base cooling setpoint
				base_setp_cool = ((KApplication)this).getByte("BASE_SETP_COOL", 15, 35, (byte)25);
				// increase cool standby compared to comfort
				byte temp = ((KApplication)this).getByte("INC_COOL_STANDBY", 1, 9, (byte)3);
				switch(temp) {
					case 1: inc_cool_standby = 0.5; break;
					case 2: inc_cool_standby = 1.0; break;
					case 3: inc_cool_standby = 2.0; break;
					case 4: inc_cool_standby = 3.0; break;
					case 5: inc_cool_standby = 4.0; break;
					case 6: inc_cool_standby = 5.0; break;
					case 7: inc_cool_standby = 6.0; break;
					case 8: inc_cool_standby = 7.0; break;
					case 9: inc_cool_standby = 8.0; break;
				}
				sstandby_cool = scomf_cool + inc_cool_standby;
				// increase cool night compared to comfort
				temp = ((KApplication)this).getByte("INC_COOL_NIGHT", 1, 9, (byte)5);
				switch(temp) {
					case 1: inc_cool_night = 0.5; break;
					case 2: inc_cool_night = 1.0; break;
					case 3: inc_cool_night = 2.0; break;
					case 4: inc_cool_night = 3.0; break;
					case 5: inc_cool_night = 4.0; break;
					case 6: inc_cool_night = 5.0; break;
					case 7: inc_cool_night = 6.0; break;
					case 8: inc_cool_night = 7.0; break;
					case 9: inc_cool_night = 8.0; break;
				}
				snight_cool = scomf_cool + inc_cool_night;
				// comfort cooling setpoint
				resetSetpoint(
					1,
					getCoolingTemp(1, relative),
					false,
					true,
					true, 
					scomf_cool,
					mcomfort_cool );
					
				// heat protection setpoint
				setp_heat = ((KApplication)this).getByte("SETP_HEAT", 0, 45, (byte)0);								
				// Heat protection setpoints below 30 are treated as none; sheat_cool 0 then means
				// no cooling demand in mode 4.
				if(setp_heat < 30) setp_heat = 0;
				if(setp_heat != 0) { // if setp_heat == 0 invalid setpoint
					resetSetpoint(	// heat protection setpoint
						4,
						getCoolingTemp(4, relative),
						false,
						true,
						true, 
						sheat_cool,
						mheat_cool);
				}
				else sheat_cool = 0.0;	
			} // cntrl_mode != 1
			if(cntrl_mode == 3) {
				// BASE_SETP_SELECT == 1 REFERENCE == BASE
				byte temp = ((KApplication)this).getByte("RNG_HEAT_COOL", 1, 10, (byte)6);
				// Options 1 to 10 map to 0, 0.5, 1, and then 2 to 8 degrees.
				switch(temp) {
					case 1: rng_heat_cool = 0.0; break;
					case 2: rng_heat_cool = 0.5; break;
					case 3: rng_heat_cool = 1.0; break;
					case 4: rng_heat_cool = 2.0; break;
					case 5: rng_heat_cool = 3.0; break;
					case 6: rng_heat_cool = 4.0; break;
					case 7: rng_heat_cool = 5.0; break;
					case 8: rng_heat_cool = 6.0; break;
					case 9: rng_heat_cool = 7.0; break;
					case 10: rng_heat_cool = 8.0; break;
				}		
			} // cntrl_mode == 3
		} // reference BASE	
		else
			// individual setpoints
			if(base_setp_select == 2)	{
				// Individual setpoints: each mode is set separately and clamped around its own
				// configured value.
				if(cntrl_mode != 2) {
					// comfort heating setpoint
					setp_heat_comf = ((KApplication)this).getByte("SETP_HEAT_COMF", 15, 35, (byte)21);
					resetSetpoint(	// comfort setpoint
						1,
						setp_heat_comf,
						true,
						true,
						true,
						scomf_heat,
						mcomfort_heat );

					// standby heating setpoint
					setp_heat_standby = ((KApplication)this).getByte("SETP_HEAT_STANDBY", 15, 35, (byte)19);
					resetSetpoint( // standby setpoint
						2,
						setp_heat_standby,
						true,
						true,
						true,
						sstandby_heat,
						mstandby_heat);
					
					// night heating setpoint
					setp_heat_night = ((KApplication)this).getByte("SETP_HEAT_NIGHT", 15, 35, (byte)15);
					resetSetpoint(	//night setpoint
						3,
						setp_heat_night,
						true,
						true,
						true,
						snight_heat,
						mnight_heat );	
					
					// frost heating setpoint
					setp_frost_dwnl = ((KApplication)this).getByte("SETP_FROST_DWNL", 0, 15, (byte)7);
					resetSetpoint( //frost setpoint
						4,
						setp_frost_dwnl,
						true,
						true,
						true,
						sfrost_heat,
						mfrost_heat );
				}
				
				if(cntrl_mode == 3) {
					// RNG_INSENS
					byte temp = ((KApplication)this).getByte("RNG_INSENS", 1, 10, (byte)1);
					switch(temp) {
						case 1: rng_insens = 0.0; break;
						case 2: rng_insens = 0.5; break;
						case 3: rng_insens = 1.0; break;
						case 4: rng_insens = 2.0; break;
						case 5: rng_insens = 3.0; break;
						case 6: rng_insens = 4.0; break;
						case 7: rng_insens = 5.0; break;
						case 8: rng_insens = 6.0; break;
						case 9: rng_insens = 7.0; break;
						case 10: rng_insens = 8.0; break;
					}
				}
	
				if(cntrl_mode != 1) {
					// comfort cooling setpoint
					setp_cool_comf = ((KApplication)this).getByte("SETP_COOL_COMF", 18, 37, (byte)25);
					resetSetpoint(	// comfort setpoint
						1,
						setp_cool_comf,
						false,
						true,
						true,
						scomf_cool,
						mcomfort_cool);
					
					// standby cooling setpoint
					setp_cool_standby = ((KApplication)this).getByte("SETP_COOL_STANDBY", 21, 40, (byte)27);
					resetSetpoint(	// standby setpoint
						2,
						setp_cool_standby,
						false,
						true,
						true,
						sstandby_cool,
						mstandby_cool);
					
					// night cooling setpoint
					setp_cool_night = ((KApplication)this).getByte("SETP_COOL_NIGHT", 24, 43, (byte)31);			
					resetSetpoint( // night setpoint
						3,
						setp_cool_night,
						false,
						true,
						true,
						snight_cool,
						mnight_cool );					
					// heat protection setpoint
					setp_heat_indvl = ((KApplication)this).getByte("SETP_HEAT_INDVL", (byte)0);			
					// A configured heat protection value outside 30 to 45 is logged and treated as
					// none.
					if(setp_heat_indvl!=0) {
						if(!checkRange("SETP_HEAT_INDVL", setp_heat_indvl, 30, 45))
							setp_heat_indvl = 0;
					}
					
					if(setp_heat_indvl != 0) {
						resetSetpoint( // heat protection setpoint
							4,
							setp_heat_indvl,
							false,
							true,
							true, 
							sheat_cool,
							mheat_cool );	
					}	
					else sheat_cool = 0.0;	
				} // cntrl_mode != 1
			} // REFERENCE == INDIVIDUAL
	}
	// internal use after reset
	private void resetSetpoint(
		int mode,	
		double initValue, 
		boolean heat_cool, 
		boolean updateUI, 
		boolean updateEIB,
		double mValue, 
		boolean modified	
		) { 
		// Example: with reset_ons_op 1 a reconfiguration after boot applies the configured 21 even
		// if 22.5 was stored; during boot, or with reset_ons_op 2, the stored 22.5 is kept;
		// without a stored value the configured one is used.
		if((reset_ons_op == 1 && !boot) || (!modified))
			// force EIB and UI values 
			setBaseSetpoint(mode, initValue, heat_cool, updateUI, updateEIB);
		else // else force UI values from internal variables
			setBaseSetpoint(mode, mValue, heat_cool, updateUI, updateEIB);	
	}
	
    private void initManualSetpoitns() {
    	// SETP_RANGE options 1 to 5 map to 0, 1, 2, 3 and 5 degrees; SETP_MAX and SETP_MIN options
    	// 1 to 6 map to 0 to 5, with 0 meaning no extra limit.
    	byte temp = ((KApplication)this).getByte("SETP_RANGE", 1, 5, (byte)3);
    	switch(temp) {
			case 1: setp_range = 0; break;
			case 2: setp_range = 1; break;
			case 3: setp_range = 2; break;
			case 4: setp_range = 3; break;
			case 5: setp_range = 5; break;
		}
    	if(setp_range != 0) { // 0 means no manual operation
			temp = ((KApplication)this).getByte("SETP_MAX", 1, 6, (byte)4);
	    	switch(temp) {
				case 1: setp_max = 0; break;
				case 2: setp_max = 1; break;
				case 3: setp_max = 2; break;
				case 4: setp_max = 3; break;
				case 5: setp_max = 4; break;
				case 6: setp_max = 5; break;
			}	
			
			temp = ((KApplication)this).getByte("SETP_MIN", 1, 6, (byte)3);			
	    	switch(temp) {
				case 1: setp_min = 0; break;
				case 2: setp_min = 1; break;
				case 3: setp_min = 2; break;
				case 4: setp_min = 3; break;
				case 5: setp_min = 4; break;
				case 6: setp_min = 5; break;
			}	
    	}
    	
		setp_bhv = ((KApplication)this).getByte("SETP_BHV", 1, 2, (byte)1);		
		reset_ons_op = ((KApplication)this).getByte("RESET_ONS_OP", 1, 2, (byte)1);	
    }
	
        
   @SuppressWarnings("unused")
   private void initHeating(){
		
		// Nothing is read for cooling only; for each control type only its own parameters are
		// read.
		if(this.cntrl_mode == 2){
			return;
		}
		
		if (this.heat_cntrl) {
			this.heat_status = ((KApplication)this).getBoolean("HEAT_STATUS", true);			
			this.heat_cntrl_type = ((KApplication)this).getByte("HEAT_CNTRL_TYPE", 1, 4, (byte)2);
			
			if (this.heat_cntrl_type == 1)	{
				byte temp = ((KApplication)this).getByte("HEAT_2STEP_HYST", 1, 5, (byte)2);
				switch(temp) {
					case 1 : this.heat_2step_hyst = 0.3;
							 break;
					case 2 : this.heat_2step_hyst = 0.5;
							 break;
					case 3 : this.heat_2step_hyst = 0.7;
	                         break;
	                case 4 : this.heat_2step_hyst = 1.0;
	                         break;
	                case 5 : this.heat_2step_hyst = 2.0;
	            	}
				temp = ((KApplication)this).getByte("HEAT_2STEP_RDCN", 1, 5, (byte)1);
				switch(temp) {
					case 1 : this.heat_2step_rdcn = 0.0;
	                         break;
					case 2 : this.heat_2step_rdcn = 0.2;
							 break;
					case 3 : this.heat_2step_rdcn = 0.4;
							 break;
					case 4 : this.heat_2step_rdcn = 0.8;
							 break;
					case 5 : this.heat_2step_rdcn = 2.0;
	                         break;
				}
				temp = ((KApplication)this).getByte("HEAT_2STEP_CYCL", 1, 4, (byte)1);
	            switch(temp) {
					case 1 : this.heat_2step_cycl = 0;
	                         break;
					case 2 : this.heat_2step_cycl = 20;
	                         break;
					case 3 : this.heat_2step_cycl = 30;
	                         break;
					case 4 : this.heat_2step_cycl = 60;
	                         break;	
	            }
				this.heat_2step_mode = ((KApplication)this).getByte("HEAT_2STEP_MODE", 1, 2, (byte)1); 
	        } 	
			else if (this.heat_cntrl_type == 2) {
				this.heat_pwm_cntrl = ((KApplication)this).getByte("HEAT_PWM_CNTRL", 1, 2, (byte)1);
				if (this.heat_pwm_cntrl == 1) {
					// Preset types fix the proportional range and reset time; custom control reads
					// the range in tenths of a degree, so 15 gives 1.5, and the reset time
					// directly.
					byte temp = ((KApplication)this).getByte("HEAT_PWM_TYPE", 1, 3, (byte)1);
	            	switch(temp) {
	                    case 1 : 	this.heat_pwm_prange = 1.5;
	                    			this.heat_pwm_reatime = 100;
		                   	        break;
	                    case 2 : 	this.heat_pwm_prange = 1.5;
		           	                this.heat_pwm_reatime = 50;
	                                break;
	                    case 3 : 	this.heat_pwm_prange = 4.0;
	                    			this.heat_pwm_reatime = 200;
	                                break;
					}
				}
				else if (this.heat_pwm_cntrl == 2) {
					this.heat_pwm_prange = ((KApplication)this).getByte("HEAT_PWM_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_pwm_reatime = ((KApplication)this).getInt("HEAT_PWM_REATIME", 0, 255, 100);
				}
				this.heat_pwm_cycl = ((KApplication)this).getByte("HEAT_PWM_CYCL", 3, 30, (byte)15);
				this.heat_pwm_min = ((KApplication)this).getByte("HEAT_PWM_MIN", 0, 100, (byte)10);
				this.heat_pwm_max = ((KApplication)this).getByte("HEAT_PWM_MAX", 70, 100, (byte)90);
				this.heat_pwm_mode = ((KApplication)this).getByte("HEAT_PWM_MODE", 1, 2, (byte)1);
			}
			else if (this.heat_cntrl_type == 3) {
				this.heat_cont_cntrl = ((KApplication)this).getByte("HEAT_CONT_CNTRL", 1, 2, (byte)1);
				if (this.heat_cont_cntrl == 1) {
					byte temp = ((KApplication)this).getByte("HEAT_CONT_TYPE", 1, 3, (byte)1);
	            	switch(temp) {
	                    case 1 : 	this.heat_cont_prange = 1.5;
				        			this.heat_cont_reatime = 100;
				                    break;
	                    case 2 : 	this.heat_cont_prange = 1.5;
			       	                this.heat_cont_reatime = 50;
	                                break;
	                    case 3 : 	this.heat_cont_prange = 4.0;
			        			    this.heat_cont_reatime = 200;
	                                break;
					}
				}
				else if (this.heat_cont_cntrl == 2) {
					this.heat_cont_prange = ((KApplication)this).getByte("HEAT_CONT_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_cont_reatime = ((KApplication)this).getInt("HEAT_CONT_REATIME", 0, 255, 100);
				}
				this.heat_cont_min = ((KApplication)this).getByte("HEAT_CONT_MIN", 0, 30, (byte)0);
				this.heat_cont_max = ((KApplication)this).getByte("HEAT_CONT_MAX", 70, 100, (byte)100);
				this.heat_cont_send = ((KApplication)this).getByte("HEAT_CONT_SEND", 1, 20, (byte)5);
				byte temp = ((KApplication)this).getByte("HEAT_CONT_CYCL", 1, 4, (byte)1);
	    		switch(temp) {
					case 1 : this.heat_cont_cycl = 0;
				             break;
					case 2 : this.heat_cont_cycl = 20;
				             break;
					case 3 : this.heat_cont_cycl = 30;
				             break;
	                case 4 : this.heat_cont_cycl = 60;
                		     break;
				}
				this.heat_cont_mode = ((KApplication)this).getByte("HEAT_CONT_MODE", 1, 2, (byte)1);	 
	        }
			else if (this.heat_cntrl_type == 4) {
				this.heat_fan_cntrl = ((KApplication)this).getByte("HEAT_FAN_CNTRL", 1, 2, (byte)1);
				if (this.heat_fan_cntrl == 1) {
					byte temp = ((KApplication)this).getByte("HEAT_FAN_TYPE", 1, 3, (byte)1);
	            	switch(temp) {
	                    case 1 : 	this.heat_fan_prange = 1.5;
				        			this.heat_fan_reatime = 100;
				                    break;
	                    case 2 : 	this.heat_fan_prange = 1.5;
			       	                this.heat_fan_reatime = 50;
	                                break;
	                    case 3 : 	this.heat_fan_prange = 4.0;
			        			    this.heat_fan_reatime = 200;
	                                break;
					}
				}
				else if (this.heat_fan_cntrl == 2) {
					this.heat_fan_prange = ((KApplication)this).getByte("HEAT_FAN_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_fan_reatime = ((KApplication)this).getInt("HEAT_FAN_REATIME", 0, 255, 100);
				}
				this.heat_fan_min = ((KApplication)this).getByte("HEAT_FAN_MIN", 0, 30, (byte)0);	
				this.heat_fan_max = ((KApplication)this).getByte("HEAT_FAN_MAX", 70, 100, (byte)100);
				this.heat_fan_send = ((KApplication)this).getByte("HEAT_FAN_SEND", 1, 20, (byte)5);
								
				byte temp = ((KApplication)this).getByte("HEAT_FAN_CYCL", 1, 4, (byte)1);
	    		switch(temp) {
	                case 1 : this.heat_fan_cycl = 0;
	                         break;
	                case 2 : this.heat_fan_cycl = 20;
	                         break;
	                case 3 : this.heat_fan_cycl = 30;
	                         break;
	                case 4 : this.heat_fan_cycl = 60;
         		 		     break;
				}
				
				this.heat_fan_mode = ((KApplication)this).getByte("HEAT_FAN_MODE", 1, 2, (byte)1);
				// Thresholds are read only for the configured number of stages; higher thresholds
				// keep earlier values.
				this.heat_fan_stages = ((KApplication)this).getByte("HEAT_FAN_STAGES", 1, 5, (byte)3);
				this.heat_fan_thres1 = ((KApplication)this).getByte("HEAT_FAN_THRES1", 0, 100, (byte)10);
				if(this.heat_fan_stages != 1) {
					this.heat_fan_thres2 = ((KApplication)this).getByte("HEAT_FAN_THRES2", 0, 100, (byte)40);
					if(this.heat_fan_stages != 2) {
						this.heat_fan_thres3 = ((KApplication)this).getByte("HEAT_FAN_THRES3", 0, 100, (byte)70);
						if(this.heat_fan_stages != 3) {
							this.heat_fan_thres4 = ((KApplication)this).getByte("HEAT_FAN_THRES4", 0, 100, (byte)80);
							if(this.heat_fan_stages != 4) {
								this.heat_fan_thres5 = ((KApplication)this).getByte("HEAT_FAN_THRES5", 0, 100, (byte)90);
							}
						}
					}
				}
				// The manual off option is read only when manual operation can time out (behaviour
				// other than 1).
				this.heat_fan_man_stage = ((KApplication)this).getBoolean("HEAT_FAN_MAN_STAGE", true);
				if (this.heat_fan_man_stage) {
					this.heat_fan_man_bhvr = ((KApplication)this).getByte("HEAT_FAN_MAN_BHVR", 1, 3, (byte)1);
					if(this.heat_fan_man_bhvr != 1){
						this.heat_fan_man_off = ((KApplication)this).getByte("HEAT_FAN_MAN_OFF", 1, 2, (byte)1);					
					}
				}
	        }
	
		}	
	}
	
   @SuppressWarnings("unused")
   private void initAdditionalHeating() {
		
		if(this.cntrl_mode == 2){
			return;
		}
		
		// The threshold is configured in tenths: the default 30 means 3.0 degrees below the
		// setpoint.
		this.add_heat = ((KApplication)this).getBoolean("ADD_HEAT", false);
		if (this.add_heat){
			this.add_heat_setp = ((KApplication)this).getByte("ADD_HEAT_SETP", 0, 127, (byte)30);
			this.add_heat_setp /= 10.0;
			byte temp = ((KApplication)this).getByte("ADD_HEAT_HYST", 1, 4, (byte)4);
	        switch(temp) {
	            case 1 : this.add_heat_hyst = 0.15;
	                     break;
	            case 2 : this.add_heat_hyst = 0.3;
	                     break;
	            case 3 : this.add_heat_hyst = 0.5;
	                     break;
	            case 4 : this.add_heat_hyst = 1.0;
	                     break;
	            }
			temp = ((KApplication)this).getByte("ADD_HEAT_CYCL", 1, 4, (byte)1);
		    switch(temp) {
	            case 1 : this.add_heat_cycl = 0;
	                     break;
	            case 2 : this.add_heat_cycl = 5;
	                     break;
	            case 3 : this.add_heat_cycl = 15;
	                     break;
	            case 4 : this.add_heat_cycl = 30;
   		 		         break;
	        }
	        this.add_heat_type = ((KApplication)this).getByte("ADD_HEAT_TYPE", 1, 2, (byte)1);
	        this.add_heat_mode = ((KApplication)this).getByte("ADD_HEAT_MODE", 1, 2, (byte)1);
		}	
	}

    /**
     * reads and initializes the Cooling settings
     */
    private void initCooling() {
        // setup internal variables
        if (cntrl_mode == 1) {
            return;
        }

        // Dewpoint and condensation options are read whenever cooling can be configured, even with
        // cooling control off.
        if (cool_cntrl) {
            cool_status = ((KApplication) this).getBoolean("COOL_STATUS", true);
            cool_cntrl_type = ((KApplication) this).getByte("COOL_CNTRL_TYPE", 1, 4, (byte) 2);
            if (cool_cntrl_type == 1) {
                byte temp = ((KApplication) this).getByte("COOL_2STEP_HYST", 1, 5, (byte) 2);
                switch (temp) {
                    case 1:
                        cool_2step_hyst = (double)0.3;
                        break;
                    case 2:
                        cool_2step_hyst = (double)0.5;
                        break;
                    case 3:
                        cool_2step_hyst = (double)0.7;
                        break;
                    case 4:
                        cool_2step_hyst = (double)1.0;
                        break;
                    case 5:
                        cool_2step_hyst = (double)2.0;
                        break;
                }

                temp = ((KApplication) this).getByte("COOL_2STEP_RDCN", 1, 5, (byte) 1);
                switch (temp) {
                    case 1:
                        cool_2step_rdcn = (double)0.0;
                        break;
                    case 2:
                        cool_2step_rdcn = (double)0.2;
                        break;
                    case 3:
                        cool_2step_rdcn = (double)0.4;
                        break;
                    case 4:
                        cool_2step_rdcn = (double)0.8;
                        break;
                    case 5:
                        cool_2step_rdcn = (double)2.0;
                        break;
                }

                temp = ((KApplication) this).getByte("COOL_2STEP_CYCL", 1, 4, (byte) 1);
                switch (temp) {
                    case 1:
                        cool_2step_cycl = (byte)0;
                        break;
                    case 2:
                        cool_2step_cycl = (byte)20;
                        break;
                    case 3:
                        cool_2step_cycl = (byte)30;
                        break;
                    case 4:
                        cool_2step_cycl = (byte)60;
                        break;
                }

                cool_2step_mode = ((KApplication) this).getByte("COOL_2STEP_MODE", 1, 2, (byte) 1);
            } else if (cool_cntrl_type == 2) {

                cool_pwm_cntrl = ((KApplication) this).getByte("COOL_PWM_CNTRL", 1, 2, (byte) 1);
                if (cool_pwm_cntrl == 1) {
                    byte temp = ((KApplication) this).getByte("COOL_PWM_TYPE", 1, 2, (byte) 1);
                    switch (temp) {
                        case 1:
                            cool_pwm_prange = (double)5.0;
                            cool_pwm_reatime = 240;
                            break;
                        case 2:
                            cool_pwm_prange = (double)4.0;
                            cool_pwm_reatime = 90;
                            break;
                    }
                } else if (cool_pwm_cntrl == 2) {
                    cool_pwm_prange = ((KApplication) this).getByte("COOL_PWM_PRANGE", 0, 127, (byte) 15) * 0.1F;
                    cool_pwm_reatime = ((KApplication) this).getInt("COOL_PWM_REATIME", 0, 255, 100);
                }

                cool_pwm_cycl = ((KApplication) this).getByte("COOL_PWM_CYCL", 3, 30, (byte) 15);
                cool_pwm_min = ((KApplication) this).getByte("COOL_PWM_MIN", 0, 100, (byte) 10);
                cool_pwm_max = ((KApplication) this).getByte("COOL_PWM_MAX", 70, 100, (byte) 90);
                cool_pwm_mode = ((KApplication) this).getByte("COOL_PWM_MODE", 1, 2, (byte) 1);
            } else if (cool_cntrl_type == 3) {

                cool_cont_cntrl = ((KApplication) this).getByte("COOL_CONT_CNTRL", 1, 2, (byte) 1);
                if (cool_cont_cntrl == 1) {
                    byte temp = ((KApplication) this).getByte("COOL_CONT_TYPE", 1, 2, (byte) 1);
                    switch (temp) {
                        case 1:
                            cool_cont_prange = (double)5.0;
                            cool_cont_reatime = 240;
                            break;
                        case 2:
                            cool_cont_prange = (double)4.0;
                            cool_cont_reatime = 90;
                            break;
                    }
                } else if (cool_cont_cntrl == 2) {
                    cool_cont_prange = ((KApplication) this).getByte("COOL_CONT_PRANGE", 0, 127, (byte) 15) * 0.1F;
                    cool_cont_reatime = ((KApplication) this).getInt("COOL_CONT_REATIME", 0, 255, 100);
                }

                cool_cont_min = ((KApplication) this).getByte("COOL_CONT_MIN", 0, 30, (byte) 0);
                cool_cont_max = ((KApplication) this).getByte("COOL_CONT_MAX", 70, 100, (byte) 100);

                cool_cont_send = ((KApplication) this).getByte("COOL_CONT_SEND", 1, 20, (byte) 5);

                byte temp = ((KApplication) this).getByte("COOL_CONT_CYCL", 1, 4, (byte) 1);
                switch (temp) {
                    case 1:
                        cool_cont_cycl = (byte)0;
                        break;
                    case 2:
                        cool_cont_cycl = (byte)20;
                        break;
                    case 3:
                        cool_cont_cycl = (byte)30;
                        break;
                    case 4:
                        cool_cont_cycl = (byte)60;
                        break;
                }

                cool_cont_mode = ((KApplication) this).getByte("COOL_CONT_MODE", 1, 2, (byte) 1);
            } else if (cool_cntrl_type == 4) {

                cool_fan_cntrl = ((KApplication) this).getByte("COOL_FAN_CNTRL", 1, 2, (byte) 1);
                if (cool_fan_cntrl == 1) {
                    byte temp = ((KApplication) this).getByte("COOL_FAN_TYPE", 1, 2, (byte) 1);
                    switch (temp) {
                        case 1:
                            cool_fan_prange = (double)5.0;
                            cool_fan_reatime = 240;
                            break;
                        case 2:
                            cool_fan_prange = (double)4.0;
                            cool_fan_reatime = 90;
                            break;
                    }
                } else if (cool_fan_cntrl == 2) {
                    cool_fan_prange = ((KApplication) this).getByte("COOL_FAN_PRANGE", 0, 127, (byte) 15) * 0.1F;
                    cool_fan_reatime = ((KApplication) this).getInt("COOL_FAN_REATIME", 0, 255, 100);
                }

                cool_fan_min = ((KApplication) this).getByte("COOL_FAN_MIN", 0, 30, (byte) 0);
                cool_fan_max = ((KApplication) this).getByte("COOL_FAN_MAX", 70, 100, (byte) 100);

                cool_fan_send = ((KApplication) this).getByte("COOL_FAN_SEND", 1, 20, (byte) 5);

                byte temp = ((KApplication) this).getByte("COOL_FAN_CYCL", 1, 4, (byte) 1);
                switch (temp) {
                    case 1:
                        cool_fan_cycl = (byte)0;
                        break;
                    case 2:
                        cool_fan_cycl = (byte)20;
                        break;
                    case 3:
                        cool_fan_cycl = (byte)30;
                        break;
                    case 4:
                        cool_fan_cycl = (byte)60;
                        break;
                }

                cool_fan_mode = ((KApplication) this).getByte("COOL_FAN_MODE", 1, 2, (byte) 1);

                cool_fan_stages = ((KApplication) this).getByte("COOL_FAN_STAGES", 1, 5, (byte) 3);
                cool_fan_thres1 = ((KApplication) this).getByte("COOL_FAN_THRES1", 0, 100, (byte) 10);
                if (cool_fan_stages != 1) {
                    cool_fan_thres2 = ((KApplication) this).getByte("COOL_FAN_THRES2", 0, 100, (byte) 40);
                    if (cool_fan_stages != 2) {
                        cool_fan_thres3 = ((KApplication) this).getByte("COOL_FAN_THRES3", 0, 100, (byte) 70);
                        if (cool_fan_stages != 3) {
                            cool_fan_thres4 = ((KApplication) this).getByte("COOL_FAN_THRES4", 0, 100, (byte) 80);
                            if (cool_fan_stages != 4) {
                                cool_fan_thres5 = ((KApplication) this).getByte("COOL_FAN_THRES5", 0, 100, (byte) 90);
                            }
                        }
                    }
                }

                cool_fan_man_stage = ((KApplication) this).getBoolean("COOL_FAN_MAN_STAGE", true);
                if (cool_fan_man_stage) {
                    cool_fan_man_bhvr = ((KApplication) this).getByte("COOL_FAN_MAN_BHVR", 1, 3, (byte) 1);
                    if (cool_fan_man_bhvr != 1) {
                        cool_fan_man_off = ((KApplication) this).getByte("COOL_FAN_MAN_OFF", 1, 2, (byte) 1);
                    }
                }
            }
        }

        dew = ((KApplication) this).getByte("DEW", 1, 3, (byte) 1);
        conclt = ((KApplication) this).getByte("CONCLT", 1, 3, (byte) 1);
    }

    /**
     * reads and initializes the Additional Cooling settings
     */
    private void initAdditionalCooling() {
        // setup internal variables
        if (cntrl_mode == 1) {
            return;
        }

        add_cool = ((KApplication) this).getBoolean("ADD_COOL", false);
        if (add_cool) {
            // Threshold in tenths, so 30 gives 3.0 degrees above the setpoint; dividing by the
            // integer 10 still yields a fraction because add_cool_setp is a double.
            add_cool_setp = ((KApplication) this).getByte("ADD_COOL_SETP", 0, 127, (byte) 30);
            add_cool_setp = add_cool_setp / 10;

            byte temp = ((KApplication) this).getByte("ADD_COOL_HYST", 1, 4, (byte) 4);
            switch (temp) {
                case 1:
                    add_cool_hyst = (double)0.15;
                    break;
                case 2:
                    add_cool_hyst = (double)0.3;
                    break;
                case 3:
                    add_cool_hyst = (double)0.5;
                    break;
                case 4:
                    add_cool_hyst = (double)1.0;
                    break;
            }

            temp = ((KApplication) this).getByte("ADD_COOL_CYCL", 1, 4, (byte) 1);
            switch (temp) {
                case 1:
                    add_cool_cycl = (byte)0;
                    break;
                case 2:
                    add_cool_cycl = (byte)5;
                    break;
                case 3:
                    add_cool_cycl = (byte)15;
                    break;
                case 4:
                    add_cool_cycl = (byte)30;
                    break;
            }

            add_cool_type = ((KApplication) this).getByte("ADD_COOL_TYPE", 1, 2, (byte) 1);
            add_cool_mode = ((KApplication) this).getByte("ADD_COOL_MODE", 1, 2, (byte) 1);
        }
    }

    /**
     * Get the float property with the given name. Check the range and return the default if out of range
     */
    private double getFloat(String property, double min, double max, double defValue) {
        // Reads a float setting and falls back to defValue when it lies outside min to max.
        double value = ((KApplication) this).getFloat(property, (float)defValue);
        if (!checkRange(property, value, min, max)) {
            value = defValue;
        }
        return value;
    }

    /**
     * check range and log values out of range
     */
    private boolean checkRange(String property, double value, double min, double max) {
        // Out-of-range values are logged with a stack trace and reported as false.
        if ((value < min) || (value > max)) {
            Logger.error("Bad property value " + property + "=" + value + ", range[" + min + "," + max + "]", new Exception());
            return false;
        }
        else {
            return true;
        }
    }

    private double getCurrentTemperature() {
        // Example for msm_temp 3 with msm_emph 70: internal 22.0 and external 20.0 give (70*22 +
        // 30*20)/100 = 21.4; without an external value, a weight below 100 leaves the reading at
        // the marker.
        switch (msm_temp) {
            case 1:
                actualTemperature = getInternalTemperature();
                break;
            case 2:
                if (!initExternalTemperature) {
                    actualTemperature = Float.MIN_VALUE;
                    break;
                }
                actualTemperature = getExternal();
                break;
            case 3:
                if (!initExternalTemperature && (msm_emph < 100)) {
                    actualTemperature = Float.MIN_VALUE;
                    break;
                }
                actualTemperature = ((msm_emph * getInternalTemperature()) + ((100 - msm_emph) * getExternal())) / (double)100;
                break;
        }

        if (temp_dsp_sen == 1) {
            setTemperatureDisplay(actualTemperature);
        }

        // Datapoint 4 is updated locally on every valid reading and sent only when it moved by at
        // least send_act_temp, compared in tenths: with 0.4 a change from 21.3 (213) to 21.7 (217)
        // is sent, one to 21.6 is not.
        if (actualTemperature != Float.MIN_VALUE) {

            // start auto send timer
            if (atTimer == null) {
                resetATTimer();
            }

            // do send
            int actTemp = (int)Math.round(actualTemperature * (double)10);

            setRequest(4, new Double(actualTemperature));
            if ((send_act_temp != 0) && (Math.abs(actTemp - lastATSent) >= (int)(send_act_temp * (double)10))) {
                // change of at least send_act_temp degree -> send actual temp
                sendRequest(4, new Double(actualTemperature));
                lastATSent = actTemp;
                resetATTimer();
            }

            // handle shading
            if (shade && !recentShading && (actTemp > shade_value * 10)) {
                // shading activation
                sendRequest(17, Boolean.TRUE);
                recentShading = true;
            }
            // Shading example with shade_value 26: datapoint 17 true is sent once when the reading
            // exceeds 26.0 and is re-armed only after it drops to 23.0 or below.
            if (actTemp <= (shade_value - 3) * 10) {
                // -3 deg hyst for shading
                recentShading = false;
            }
        }
        return actualTemperature;
    }

    private double getExternal() {
        // Last value received on datapoint 19, with 0 as default.
        Object data = ((KApplication) this).getDataPointValue(19, new Double(0));
        Double dpt = (Double)data;
        return dpt.doubleValue();
    }

    private double getInternalTemperature() {
        // msm_offset is in tenths, so -5 lowers the reading by 0.5.
        double temp = activator.atmelHandler().getRoomTemperature();
        if (msm_offset != 0) {
            temp += msm_offset * (double)0.1;
        }
        return temp;
    }

    private void setTemperatureDisplay(double currentTemperature) {
        // update screen view and status bar
        double temp = Float.MIN_VALUE;
        // A marker argument means using the stored actual temperature; for temp_dsp_sen 2 and 3
        // the argument is ignored and the setpoint recomputed.
        String label = null;
        String unit = null;
        boolean relativeSensor = false;

        switch (temp_dsp_sen) {
            case 1:
                // display current temperature
                if (currentTemperature != Float.MIN_VALUE) {
                    temp = currentTemperature;
                }
                else {
                    temp = actualTemperature;
                }
                label = textTemperature;
                break;
            case 2:
                // display setpoint
                label = textSetpoint;
                temp = getCurrentSetpoint(false);
                break;
            case 3:
                // Relative display in standby and night shows the offset to comfort in K; the
                // status bar still receives the absolute setpoint.
                if ((currentMode == 2) || (currentMode == 3)) {
                    label = textRelative;
                    relativeSensor = true;
                    unit = "K";
                    temp = getCurrentSetpoint(true);
                }
                else {
                    label = textSetpoint;
                    temp = getCurrentSetpoint(false);
                }
                break;
            case 4:
                // nothing
                break;
        }

        if (unit == null) {
            if (temp_unit == 1) {
                unit = "C";
            }
            else {
                unit = "F";
            }
        }

        if (screenView != null) {
            screenView.setRelativeSensor(relativeSensor);
            screenView.setCurrentTemperature(temp);
            screenView.setCurrentTemperatureLabel(label);
            screenView.showCurrentTemperature(temp_dsp_sen != 4);
        }

        if (rtcStatus != null) {
            rtcStatus.setCurrentTemperature(relativeSensor ? getCurrentSetpoint(false) : temp, temp_unit == 2);
        }
    }

    private double getCurrentSetpoint(boolean relative) {
        // Returns the setpoint for the current direction; with no direction decided yet, or in
        // manual modes, the marker is returned.
        if ((currentMode == 1) || (currentMode == 17)) {
            if (real_heat_cool == 1) {
                return (relative ? scomf_heat : scomf_heat);

            }
            else {
                if (real_heat_cool == 2) {
                    return (relative ? scomf_cool : scomf_cool);
                }
            }
        }
        else {
            if (currentMode == 2) {
                if (relative) {
                    if (real_heat_cool == 1) {
                        return sstandby_heat - scomf_heat;
                    }
                    else {
                        if (real_heat_cool == 2) {
                            return sstandby_cool - scomf_cool;
                        }
                    }
                }
                else {
                    if (real_heat_cool == 1) {
                        return sstandby_heat;
                    }
                    else {
                        if (real_heat_cool == 2) {
                            return sstandby_cool;
                        }
                    }
                }
            }
            else {
                if (currentMode == 3) {
                    if (relative) {
                        if (real_heat_cool == 1) {
                            return snight_heat - scomf_heat;
                        }
                        else {
                            if (real_heat_cool == 2) {
                                return snight_cool - scomf_cool;
                            }
                        }
                    }
                    else {
                        if (real_heat_cool == 1) {
                            return snight_heat;
                        }
                        else {
                            if (real_heat_cool == 2) {
                                return snight_cool;
                            }
                        }
                    }
                }
                else {
                    if (currentMode == 4) {
                        if (real_heat_cool == 1) {
                            return sfrost_heat;
                        }
                        else {
                            if (real_heat_cool == 2) {
                                // no frost protection in cooling use heat protection value
                                return (sheat_cool == 0 ? Float.MIN_VALUE : sheat_cool);
                            }
                        }
                    }
                    else {
                        if (currentMode == 5) {
                            return Float.MIN_VALUE;
                        }
                        else {
                            if (currentMode == 6) {
                                return Float.MIN_VALUE;
                            }
                        }
                    }
                }
            }
        }

        return Float.MIN_VALUE;
    }

    private void setFanCoil(int mode) {
        if (screenView != null) {
            // Fan control is offered only in manual heating or cooling with a fan coil that allows
            // manual stages, with its range set to the configured stage count.
            if ((mode == 5) && (heat_cntrl_type == 4) && heat_fan_man_stage) {
                screenView.enableFanControl(true);
                screenView.setFanControlRange(heat_fan_stages);
            }
            else if ((mode == 6) && (cool_cntrl_type == 4) && cool_fan_man_stage) {
                screenView.enableFanControl(true);
                screenView.setFanControlRange(cool_fan_stages);
            }
            else {
                if (Logger.isDebugOn()) {
                    debug("Disabling fan control !");
                }
                screenView.enableFanControl(false);
            }
        }
    }

    private void enableManualModes() {
        if (Logger.isDebugOn()) {
            debug("---  enable manual modes ----");
        }

        if (screenView != null) {

            // With a buffered direction only the manual mode matching the current direction is
            // offered.
            boolean isHeatingDisabled = ((this.toggle_head_cool == 3) && (this.real_heat_cool != 1));
            boolean isCoolingDisabled = ((this.toggle_head_cool == 3) && (this.real_heat_cool != 2));
            if (Logger.isDebugOn()) {
                debug("---  sv!=null ----");
            }
            screenView.enableManualHeating((heat_cntrl_type == 4) && heat_fan_man_stage
                && (cntrl_mode != 2) && !overrideMode && !isHeatingDisabled);
            if (Logger.isDebugOn()) {
                debug("heat_cntrl_type == FAN_COIL --> " + (heat_cntrl_type == 4));
            }
            if (Logger.isDebugOn()) {
                debug("heat_fan_man_stage --> " + heat_fan_man_stage);
            }
            if (Logger.isDebugOn()) {
                debug("cntrl_mode != COOLING --> " + (cntrl_mode != 2));
            }
            if (Logger.isDebugOn()) {
                debug("!overrideMode --> " + !overrideMode);
            }
            screenView.enableManualCooling((cool_cntrl_type == 4) && cool_fan_man_stage
                && (cntrl_mode != 1) && !overrideMode && !isCoolingDisabled);
        }
    }

    /**
     * Converts internal numeric state code to String representation.
     * 
     * @param state numeric state code
     * @return state name as String
     */
    public String getStateName(int state) {
        switch (state) {
            case -1:
                return "ST_HIDDEN";
            case 0:
                return "ST_COMFORT";
            case 1:
                return "ST_STANDBY";
            case 2:
                return "ST_NIGHT";
            case 3:
                return "ST_FROST_PROT";
            case 4:
                return "ST_HEAT_PROT";
            case 5:
                return "ST_OFF";
            case 6:
                return "ST_HEATING";
            case 7:
                return "ST_COOLING";
            case 8:
                return "ST_DEWPOINT";
            case 9:
                return "ST_CONDENSE";
            case 10:
                return "ST_FAN_AUTO";
            case 11:
                return "ST_FAN_MANUAL";
            case 12:
                return "ST_FAN_ERROR";
            case 13:
                return "ST_FAN1";
            case 14:
                return "ST_FAN2";
            case 15:
                return "ST_FAN3";
            case 16:
                return "ST_FAN4";
            case 17:
                return "ST_FAN5";
            case 18:
                return "ST_PARTY";
            case 19:
                return "ST_MANUAL_HEAT";
            case 20:
                return "ST_MANUAL_COOL";
            default:
                return "null";
        }
    }

  /**
   * Calculates the states for the given filter.
   *
   * @param forced if <CODE>true</CODE>, every element is send, otherwise only modified ones.
   * @param filter complying the following syntax:<br>
   * F1      - Fan levels<p>
   * F2	  - Fan status<p>
   * 3A,3B,3C- Status of status bar<p>
   * L2,L3   - Status of label lines 2 and 3<p>
   * SD1,SD2 - Control frame states<p>
   * DF1     - Control frame mode<p>
   *
   * @return array with modified elements
   */
  private int[] getModifiedState(boolean forced, String filter) {
    // Returns the line's states when forced, when first seen or when changed, and an empty array
    // when unchanged; the returned array becomes the new reference.
    int[] newstate = stateHistory.getStates(filter);
    if (forced) {
      oldStates.put(filter, newstate);
      if (Logger.isDebugOn()) {
	debugState(filter, newstate);
      }
      return newstate;
    }

    int[] oldstate = (int[]) oldStates.get(filter);
    if (oldstate == null || newstate.length != oldstate.length) {
      oldStates.put(filter, newstate);
      if (Logger.isDebugOn()) {
	debugState(filter, newstate);
      }
      return newstate;
    }

    for (int i = 0; i < newstate.length; i++) {
      if (newstate[i] != oldstate[i]) {
	oldStates.put(filter, newstate);
	if (Logger.isDebugOn()) {
	  debugState(filter, newstate);
	}
	return newstate;
      }
    }
    return new int[0];
  }

  private void debugState(String filter, int[] newstate) {
    StringBuffer d = new StringBuffer("[STATUS]").append(filter).append(" --> {");
    for (int i = 0; i < newstate.length - 1; i++) {
      d.append(getStateName(newstate[i])).append(' ').append(',');
    }
    if (newstate.length > 0) {
      d.append(getStateName(newstate[newstate.length - 1]));
    }
    d.append('}');
    debug(d.toString());
  }

  /**
   * Traverses the list of current states and sends status on all modified values.
   * <p>
   * If <CODE>force</CODE> is set to <CODE>true</CODE> all states are sent,
   * otherwise only modified states are sent.
   *
   * @param force <CODE>true</CODE> to send all states
   */
  public void updateStates(boolean force) {
    // dsp_mode 2 shows the direction being driven, otherwise the demanded status, with both states
    // removed when there is no demand.
    if (dsp_mode == 2) {
      if (real_heat_cool == 1) {
	stateHistory.addState(6);
      }
      else if (real_heat_cool == 2) {
	stateHistory.addState(7);
      }
    } else {
      if (status_heat_cool == 1) {
	stateHistory.addState(6);
      }
      else if (status_heat_cool == 2) {
	stateHistory.addState(7);
      }
      else {
	stateHistory.removeState(6);
	stateHistory.removeState(7);
      }
    }

    // The direction states are recorded even without a GUI; only pushing to the view and status
    // bar is skipped.
    if (screenView == null && rtcStatus == null) {
      return;
    }
    RTCFullScreenView sv = screenView;
    int[] state = null;
    if (sv != null) {
      state = getModifiedState(force, "L2");
      if (state.length > 0) {
	sv.setCurrentL2Status(state[0]);
      }
      state = getModifiedState(force, "L3");
      if (state.length > 0) {
	sv.setCurrentL3Status(state);
      }
      state = getModifiedState(force, "SD1");
      if (state.length > 0) {
	sv.setControlFrameState1(state[0]);
      }
      state = getModifiedState(force, "SD2");
      if (state.length > 0) {
	sv.setControlFrameState2(state[0]);
      }
      state = getModifiedState(force, "DF1");
      if (state.length > 0) {
	sv.setControlFrameMode(state[0]);
      }
      state = getModifiedState(force, "F1");
      if (state.length > 0) {
	// Fan level states 13 to 17 become slider levels 1 to 5, and -1 (no state) becomes 0.
	int level = 0;
	switch (state[0]) {
	case -1:
	  level = 0;
	  break;
	case 13:
	  level = 1;
	  break;
	case 14:
	  level = 2;
	  break;
	case 15:
	  level = 3;
	  break;
	case 16:
	  level = 4;
	  break;
	case 17:
	  level = 5;
	  break;
	}
	sv.setFanLevel(level);
      }
      state = getModifiedState(force, "F2");
      if (state.length > 0) {
	sv.setFanStatus(state[0]);
      }
    }
    if (rtcStatus != null) {
      state = getModifiedState(force, "3A");
      if (state.length > 0) {
	rtcStatus.setStatus3a(state[0]);
      }
      state = getModifiedState(force, "3B");
      if (state.length > 0) {
	rtcStatus.setStatus3b(state[0]);
      }
      state = getModifiedState(force, "3C");
      if (state.length > 0) {
	rtcStatus.setStatus3c(state[0]);
      }
    }
  }

  /**
   * Gets the state for mode "i"
   *
   * @param i the mode
   *
   * @return state for the mode
   */
  public int getModeState(int i) {
    // Mode to display state: comfort and party 0, standby 1, night 2, modes 4 and 7 state 5,
    // manual heating 19 and cooling 20; unknown modes are logged and give 5.
    switch (i) {
    case 17:
    case 1:
      return 0;
    case 2:
      return 1;
    case 3:
      return 2;
    case 4:
    case 7:
      return 5;
    case 5:
      return 19;
    case 6:
      return 20;
    }

    Logger.error("get state for unknown mode " + i, new Exception());
    return 5;
  }

  /**
   * Gets the additional state for the given mode.
   * <p>
   * If no state is applicable, the return value is -1.
   *
   * @param mode the mode
   *
   * @return the additional state or -1
   */
  public int getAdditionalState(int mode) {
    switch (mode) {
      case 7:
      case 4:
	if (status_heat_cool == 1) {
	  return 3;
	}
	if (status_heat_cool == 2) {
	  return 4;
	}
    }
    return -1;
  }

  /**
   * Gets the state for the fan level
   *
   * @param i fan level
   *
   * @return state for fan level
   */
  public int getFanState(int i) {
    // Fan level 1 to 5 maps to states 13 to 17; other levels are logged and give 13.
    switch (i) {
    case 1:
      return 13;
    case 2:
      return 14;
    case 3:
      return 15;
    case 4:
      return 16;
    case 5:
      return 17;
    }

    Logger.error("get state for unknown fan level: " + i, new Exception());
    return 13;
  }

  /**
   * Gets the state for the fan status
   *
   * @return state for fan status
   */
  public int getFanStatus() {
    // fanStatus 0, 1 and 2 map to states 10, 11 and 12; other values are logged and give 12.
    switch (fanStatus) {
    case 0:
      return 10;
    case 1:
      return 11;
    case 2:
      return 12;
    }

    Logger.error("get state for unexpected fan status: " + fanStatus, new Exception());
    return 12;
  }

  /**
   * Invokes the RTC algorythm.
   * <p>
   * The following actions are performed:
   * <ol>
   * <li>configuration check.<br>
   *     The algorythm is not run while the configuration is
   *     being initialized. The control timer is re-armed.
   * <li>Status of heating/cooling is updated.<br>
   *     The status depends on the setpoints of the current mode,
   *     the actual temperature and the outside temperature correction.
   * <li>On system start the initial heating/cooling state is sent to the bus.
   * <li>The output value is calculated (2-step or continuous) and sent.<br>
   *     Additional heating/cooling is switched depending on its setpoint
   *     and hysteresis.
   * <li>The heating/cooling status and the displayed states are updated.
   * </ol>
   */
  public synchronized void invokeAlg() {
    synchronized (PIGuard) {
      // During configuration nothing runs, not even the timer re-arm.
      if (initializingConfig) {
	return;
      }

      // repeat timer
      if (rtcTimer != null) {
	// Re-arming pushes the next periodic run to 28 s after this one.
	Timer tim = activator.timer();
	tim.removeListener(rtcTimer, 0);
	tim.addNotifyListener(rtcTimer, 5, 0, 28000L, 0);
      }

      if (AlgLogger.isDebugOn()) {
	algdebug("Algorythm invoked for instance " + this);
      }

      // Without a temperature no output is computed, but once a direction exists the setpoint is
      // still recalculated so datapoint 21 stays current.
      if (actualTemperature == Float.MIN_VALUE) {
	if (Logger.isOn()) {
	  Logger
	    .debug(
		   "External temperature input not inited yet. Cannot perform RTC algorythm.",
		   id);
	}
	if (AlgLogger.isDebugOn()) {
	  algdebug("External temperature input not inited yet. Cannot perform RTC algorythm.");
	}
	if (real_heat_cool != -1 /* if false, rtc is not inited yet */ ) {
	  actualSetpoint = calculateActualSetpoint(calculateOutsideCorrection());
	}
	return;
      }

      if (temp_dsp_sen == 1) {
	setTemperatureDisplay(actualTemperature);
      }

      // modes 5 and 6 are not part of the automation
      if (   currentMode == 5 || currentMode == 6) {
	return;
      }

      lastInvokeTemperature = actualTemperature;
      lastOutsideTemperature = outsideTemperature;


      boolean toggle;

      // The status before this run, handed to setHCStatus at the end.
      int oldST = status_heat_cool;

      double outsideCorrection = calculateOutsideCorrection();

      if (AlgLogger.isDebugOn()) {
	algdebug("Outside temperature correction for setpoint: " + outsideCorrection);
      }
      toggle = updateStatusHeatCool(outsideCorrection);
      if (AlgLogger.isDebugOn()) {
	algdebug("Toggle heating or cooling: " + toggle);
      }
      if (AlgLogger.isDebugOn()) {
	algdebug("Current status_heat_cool is " + status_heat_cool);
      }

      /* System start ? */
      if (real_heat_cool == -1) {
	// First run with an undecided direction: the initial direction is reported before any output,
	// zeroing the opposite output and setting datapoints 10, 30 and 31 locally and on the bus as
	// configured; cooling is reported on only if canCool allows it.
	if (calculateInitialStateHeatCool(outsideCorrection) == 1) {
	  sendZeroCool();
	  setRequest(10, Boolean.TRUE);
	  if (cntrl_mode == 3) { // automatic
	    if (toggle_head_cool == 2) {
	      sendRequest(10, Boolean.TRUE);
	    }
	  }
	  setRequest(30, Boolean.TRUE);
	  if (heat_status) {
	    sendRequest(30, Boolean.TRUE);
	  }

	  setRequest(31, Boolean.FALSE);
	  if (cool_status) {
	    sendRequest(31, Boolean.FALSE);
	  }
	} else {
	  sendZeroHeat();
	  setRequest(10, Boolean.FALSE);
	  if (cntrl_mode == 3) { // automatic
	    if (toggle_head_cool == 2) {
	      sendRequest(10, Boolean.FALSE);
	    }
	  }

	  setRequest(30, Boolean.FALSE);
	  if (heat_status) {
	    sendRequest(30, Boolean.FALSE);
	  }

	  if (canCool()) {
	    setRequest(31, Boolean.TRUE);
	    if (cool_status) {
	      sendRequest(31, Boolean.TRUE);
	    }
	  }
	}
      }

      // Status 3 (no demand) and -1 leave the driven direction unchanged; a change of direction
      // toggles outputs and clears the integral part, except for the first decision.
      if (status_heat_cool != 3
	  && status_heat_cool != -1 /* status not initialized yet */ ) {
	if (real_heat_cool != status_heat_cool && real_heat_cool != -1) {
	  Ioutput = 0;
	  sendToggle();
	}
	real_heat_cool = status_heat_cool;
      }

      if (real_heat_cool == -1) // status not initialized yet
      {
	status_heat_cool = real_heat_cool =
	  calculateInitialStateHeatCool(outsideCorrection);
      }
      // Outside correction applies only to cooling setpoints.
      if (real_heat_cool != 2) {
	outsideCorrection = 0.0;
      }

      double newSetpoint = calculateActualSetpoint(outsideCorrection);
      // A running PWM cycle is told whether the setpoint moved in the direction needing less
      // output: lower for heating, higher for cooling.
      if (newSetpoint != actualSetpoint && pwmTimer != null) {
	if (real_heat_cool == 1) {
	  // notify the pwm timer of the setpoint change
	  pwmTimer.setPointChanged(newSetpoint < actualSetpoint);
	} else {
	  // notify the pwm timer of the setpoint change
	  pwmTimer.setPointChanged(newSetpoint > actualSetpoint);
	}
      }
      actualSetpoint = newSetpoint;

      boolean hasOutput;

      if (real_heat_cool == 1) {

	if(heat_cntrl_type == 1) {
	  hasOutput = sendOutput(calculate2StepOutput());

	} else {
	  hasOutput = sendOutput(calculateOutput());
	}
	
        // Example: setpoint 21, add_heat_setp 3.0 and add_heat_hyst 1.0 switch the additional
        // stage on at 18.0 or below and off at 19.0 or above, keeping its state in between; it is
        // left alone during an external temperature alarm.
        if(add_heat && ! etAlarm ) { //additional heating
	
          if (Logger.isOn()) {
	    Logger.debug("Add Heat setpoint: "+(actualSetpoint-add_heat_setp), id);
	  }
	 
          if(actualTemperature <= (actualSetpoint-add_heat_setp)) {
	     sendAdditional(true);
	  } else if(actualTemperature >= (actualSetpoint-add_heat_setp)+add_heat_hyst) {
	     sendAdditional(false);
	  }
        }

      } else {
		   
	if(cool_cntrl_type == 1) {
	  hasOutput = sendOutput(calculate2StepOutput()); 
	} else {
	  hasOutput = sendOutput(calculateOutput()); 
	}
	
	// Example: setpoint 25, add_cool_setp 3.0 and hysteresis 1.0 switch on at 28.0 or above and
	// off at 27.0 or below.
	if(add_cool && ! etAlarm) { //additional cooling
	   	   
	   if (Logger.isOn()) {
	     Logger.debug("Add Cool setpoint: "+(actualSetpoint+add_cool_setp), id);
	   }
	   	   
           if(actualTemperature >= (actualSetpoint+add_cool_setp)) {
	      sendAdditional(true);
	   } else if(actualTemperature <= (actualSetpoint+add_cool_setp)-add_cool_hyst) {
	   
	      sendAdditional(false);
	   }
	   
        }
      }

      // A run without output reports status 3, which the next run does not treat as a change of
      // direction.
      if (hasOutput) {
	status_heat_cool = real_heat_cool;
      } else {
	status_heat_cool = 3;
      }

      setHCStatus(oldST, status_heat_cool);
      updateStates(false);
	
      enableManualModes();
    }
  }

  /**
   * Calculates the 2 step output value
   * @return true if the, output is active
   */
  private boolean calculate2StepOutput() {
    // Without a buffered direction the status already carries the two-step hysteresis from
    // updateStatusHeatCool. With it, heating uses its own band: setpoint 21 and hysteresis 0.5
    // switch on below 20.5 and off above 21.5, keeping the last state in between.
    if(toggle_head_cool != 3) {
      // status_heat_cool has been changed before this method is called
      return (status_heat_cool != 3);
    }
    //heating
    if (real_heat_cool == 1) {

      if (actualTemperature < actualSetpoint - heat_2step_hyst) {
	last2StepHeat = true;
      } else if (actualTemperature > actualSetpoint + heat_2step_hyst) {
	last2StepHeat = false;
      }
      return last2StepHeat;

    } 
    //cooling
    if (actualTemperature < actualSetpoint - cool_2step_hyst) {
      last2StepCool = false;
    } else if (actualTemperature > actualSetpoint + cool_2step_hyst) {
      last2StepCool = true;
    }
    return last2StepCool;
    
  }

  /**
   * Returns the calculated state of heating or cooling for initial
   * overtaking of mode.
   * <p>
   *
   * @param outsideCorrection the correction by outside temperature
   * @return <code>3</code> if neither heating nor cooling is controlled,
   * otherwise <code>1</code> for heating or <code>2</code> for cooling
   */
  private int calculateInitialStateHeatCool(double outsideCorrection) {
    // Heating wins when the temperature is below the mode's heating setpoint (plus hysteresis for
    // two-step), cooling when above the cooling setpoint plus correction; otherwise the nearer
    // setpoint decides, heating on a tie, and a cooling protection value of 0 counts as
    // unreachable.
    if(!heat_cntrl && !cool_cntrl) {
      return 3;
    }
    double heatSP = 0.0;
    if (cntrl_mode != 2 && heat_cntrl) {
      int cm = currentMode;
      
      if (partyMode || cm == 17) {
	cm = 1;
      }

      switch (cm) {
      case 1:
      case 17:
	heatSP = scomf_heat;
	break;
      case 2:
	heatSP = sstandby_heat;
	break;
      case 3:
	heatSP = snight_heat;
	break;
      case 4:
      case 7:
	heatSP = sfrost_heat;
	break;
      default:
	break;
      }
      if (heat_cntrl_type != 1 && actualTemperature < heatSP) {
	return 1;
      }
      if (heat_cntrl_type == 1 && actualTemperature < heatSP + heat_2step_hyst) {
	return 1;
      }
    }

    double coolSP = 0.0;
    if (cntrl_mode != 1 && cool_cntrl) {
      int cm = currentMode;
      if (AlgLogger.isDebugOn()) {
	algdebug("Current Mode : " + cm);
      }
      // party mode and auto -> to comfort
      if (partyMode || cm == 17) {
	cm = 1;
      }

      switch (cm) {
      case 1:
      case 17:
	coolSP = scomf_cool;
	break;
      case 2:
	coolSP = sstandby_cool;
	break;
      case 3:
	coolSP = snight_cool;
	break;
      case 4:
      case 7:
	coolSP = sheat_cool == 0 ? Double.MAX_VALUE : sheat_cool;
	break;
      default:
	break;
      }
      
      if (cool_cntrl_type != 1 && actualTemperature > coolSP + outsideCorrection) {
	return 2;
      }
      if (cool_cntrl_type == 1 && actualTemperature > coolSP + cool_2step_hyst + outsideCorrection) {
	return 2;
      }
    }
    // no threshold exceeded - get which is closer to setpoint
    double coolDif = Math.abs(actualTemperature - coolSP - outsideCorrection);
    double heatDif = Math.abs(actualTemperature - heatSP);
    if (coolDif < heatDif) {
      return 2;
    } 
    return 1;
  }

  /**
   * Changes the state of heat/cool status depending on the actual temperature
   * and the setpoints of the current mode.
   * <p>
   * If <code>toggle_head_cool</code> is <code>3</code>, the buffered status is taken over.
   * Otherwise the status is set to heating if the temperature is below the heating
   * setpoint, to cooling if it is above the cooling setpoint, and to off otherwise.
   *
   * @param outsideCorrection the correction by outside temperature, only relevant for cooling.
   *
   * @return <code>true</code> if the status has changed or a non 2-step
   *         heating/cooling is required, <code>false</code> otherwise.
   */
  public boolean updateStatusHeatCool(double outsideCorrection) {
    // get the old status (this will be saved in next status)
    int old_status_heat_cool = status_heat_cool;

    // Buffered direction: the status follows datapoint 10 and the result reports whether it
    // changed.
    if (toggle_head_cool == 3) {
      // simply follow signal
      if (bufferedHeatCool != -1) {
	status_heat_cool = bufferedHeatCool;
      }
      return status_heat_cool != old_status_heat_cool;
    }

    double min = 0.0;
    if (cntrl_mode != 2 && heat_cntrl) {
      int cm = currentMode;
      
      // party mode and auto -> to comfort
      if (partyMode || cm == 17) {
	cm = 1;
      }

      switch (cm) {
      case 1:
      case 17:
	min = scomf_heat;
	break;
      case 2:
	min = sstandby_heat;
	break;
      case 3:
	min = snight_heat;
	break;
      case 4:
      case 7:
	min = sfrost_heat;
	break;
      default:
	break;
      }
      // Non-two-step heating below the setpoint returns true even without a change, so output is
      // recalculated. Two-step example: setpoint 21, hysteresis 0.5: heating starts below 20.5
      // and, once heating, continues up to 21.5.
      if (heat_cntrl_type != 1 && actualTemperature < min) {
	status_heat_cool = 1;
	return true;
      } 
      if (heat_cntrl_type == 1
	  && (actualTemperature < min - heat_2step_hyst || old_status_heat_cool == 1
	      && actualTemperature <= min + heat_2step_hyst)) {
	status_heat_cool = 1;
	return status_heat_cool != old_status_heat_cool;
      }

    }

    double max = 0.0;
    if (cntrl_mode != 1 && cool_cntrl) {
      int cm = currentMode;
      
      if (AlgLogger.isDebugOn()) {
	algdebug("Current Mode : " + cm);
      }

      // party mode and auto -> to comfort
      if (partyMode || cm == 17) {
	cm = 1;
      }

      switch (cm) {
      case 1:
      case 17:
	max = scomf_cool;
	break;
      case 2:
	max = sstandby_cool;
	break;
      case 3:
	max = snight_cool;
	break;
      case 4:
      case 7:
	max = sheat_cool;
	break;
      default:
	break;
      }
      if (cm == 4 && max == 0) { // no setpoint in mode 4: switch off
	status_heat_cool = 3;
	return old_status_heat_cool != status_heat_cool;
      }

      if (AlgLogger.isDebugOn()) {
	algdebug("actualTemperature :" + actualTemperature);
      }
      if (cool_cntrl_type != 1 && actualTemperature > max + outsideCorrection) {
	status_heat_cool = 2;
	return true;
      }
      // Two-step cooling example: setpoint 25, hysteresis 0.5, no correction: cooling starts above
      // 25.5 and, once cooling, continues down to 24.5.
      if (cool_cntrl_type == 1
	  && (actualTemperature > max + cool_2step_hyst + outsideCorrection 
	      || old_status_heat_cool == 2 && actualTemperature >= max - cool_2step_hyst + outsideCorrection)) {
	status_heat_cool = 2;
	return status_heat_cool != old_status_heat_cool;
      }
    }

    // No threshold crossed: no demand.
    status_heat_cool = 3;
    return status_heat_cool != old_status_heat_cool;
  }

  /**
   * Sends toggle to busses.
   * <ul>
   * <li>If <code>status_heat_cool</code> = <code>1</code>, true to toggle bus
   * <li>If <code>status_heat_cool</code> = <code>2</code>, false to toggle bus
   * </ul>
   */
  public void sendToggle() {
    if (Logger.isOn()) {
      Logger.debug("Toggling heat/hool", id);
    }
    // Clearing the last outputs and the integral lets the new direction start from a fresh output
    // that passes the change filter.
    lastHeatOutput = -1; // make sure this is send
    lastCoolOutput = -1;
    Ioutput = 0;
    boolean send = false;
    // The direction itself goes to datapoint 10 only in automatic mode with toggle option 2, and
    // then only if it differs from the last value.
    if (cntrl_mode == 3) { // automatic
      if (toggle_head_cool == 2) {
	send = true;
      }
    }
    if (status_heat_cool == 1) {
      sendZeroCool();
      setRequest(10, Boolean.TRUE);
      if (send) {
	sendIfDifferent(10, Boolean.TRUE);
      }

      setRequest(30, Boolean.TRUE);
      if (heat_status) {
	sendRequest(30, Boolean.TRUE);
      }

      setRequest(31, Boolean.FALSE);
      if (cool_status) {
	sendRequest(31, Boolean.FALSE);
      }

    } else if (status_heat_cool == 2) {
      sendZeroHeat();
      setRequest(10, Boolean.FALSE);
      if (send) {
	sendIfDifferent(10, Boolean.FALSE);
      }

      setRequest(30, Boolean.FALSE);
      if (heat_status) {
	sendRequest(30, Boolean.FALSE);
      }

      if (canCool()) {
	setRequest(31, Boolean.TRUE);
	if (cool_status) {
	  sendRequest(31, Boolean.TRUE);
	}
      }
    }
  }

  /**
   * Sends zero output to bus.
   */
  private void sendZeroHeat() {
    // Drives the heating output to its off level for the configured type: inactive relay, stopped
    // PWM at its off level, 0 or 100 for inverted continuous and fan outputs (fan stage 0), and
    // the additional stage off.
    if (!heat_cntrl) {
      return;
    }
    if (Logger.isOn()) {
      Logger.debug("SENDING HEAT VALUE ZERO", id);
    }
    byte output = 0;
    switch (heat_cntrl_type) {
    case 1:
      sendHeatOutput(false);
      break;
    case 2:
      if (pwmTimer != null) {
        pwmTimer.stop();
      }
      pwmTimer = null;
      sendRequest(8, new Boolean(heat_pwm_mode == 2));
      break;
    case 3:
      if (heat_cont_mode == 2) {
	output = (byte)100;
      }
      lastHeatOutput = output;
      sendCyclicOutput(new Object[] { new Byte(output) }, true, heat_cont_cycl);
      break;
    case 4:
      if (heat_fan_mode == 2) {
	output = (byte)100;
      }
      lastHeatOutput = output;
      sendCyclicOutput(new Object[] { new Byte(output), new Byte((byte)0) }, true, heat_fan_cycl);
      break;
    }
    
    if(add_heat) { //additional heating
       sendAdditional(false, true);
    }
  }

  /**
   * Sends zero value to cooling bus.
   */
  private void sendZeroCool() {
    // Cooling counterpart of sendZeroHeat.
    if (!cool_cntrl) {
      return;
    }
    if (Logger.isOn()) {
      Logger.debug("SENDING COOL VALUE ZERO", id);
    }

    byte output = 0;
    switch (cool_cntrl_type) {
    case 1:
      sendCoolOutput(false);
      break;
    case 2:
      if (pwmTimer != null) {
        pwmTimer.stop();
      }
      pwmTimer = null;
      sendRequest(getCoolingDP(), new Boolean(cool_pwm_mode == 2));
      break;
    case 3:
      if (cool_cont_mode == 2) {
	output = (byte)100;
      }
      lastCoolOutput = output;
      sendCyclicOutput(new Object[] { new Byte(output) }, false, cool_cont_cycl);
      break;
    case 4:
      if (cool_fan_mode == 2) {
	output = (byte)100;
      }
      lastCoolOutput = output;
      sendCyclicOutput(new Object[] { new Byte(output), new Byte((byte)0) }, false, cool_fan_cycl);
      break;
    }
    
    if (add_cool) { //additional cooling
       sendAdditional(false, false);
    }
  }

	private boolean sendOutput(byte output) {
		// During an external temperature alarm the configured alarm value replaces the computed
		// one; the return value reports whether the computed output demands anything in an enabled
		// direction, regardless of the substitution.
		if (real_heat_cool == 1) {
			if (etAlarm) {
				sendHeatOutput(msm_ext_bhvr);
			} else {
				sendHeatOutput(output);
			}
			return heat_cntrl && output != 0;
		} else {
			if (etAlarm) {
				sendCoolOutput(msm_ext_bhvr);
			} else {
				sendCoolOutput(output);
			}
			return cool_cntrl && output != 0;
		}
	}

	/**
	 * Boolean form used by two-step control.
	 */
	private boolean sendOutput(boolean output) {
		if (real_heat_cool == 1) {
			if (etAlarm) {
				sendHeatOutput(msm_ext_bhvr);
			} else {
				sendHeatOutput(output);
			}
			return heat_cntrl && output;
		} else {
			if (etAlarm) {
				sendCoolOutput(msm_ext_bhvr);
			} else {
				sendCoolOutput(output);
			}
			return cool_cntrl && output;
		}
	}

	private synchronized void sendHeatOutput(byte output) {
		if (!heat_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("SENDING HEAT VALUE: " + output, id);
		}

		// Two-step heating reaching this byte form goes through PWM with a fixed 15 minute cycle.
		switch (heat_cntrl_type) {
		case 1:
			removeFanStates();
			updateStates(false);
			sendPWMOutput(output, true, (byte) 15, false);
			break;
		case 2:
			removeFanStates();
			updateStates(false);
			
			// PWM limits snap rather than clamp: with min 10 and max 90, 5 becomes 0 and 95
			// becomes 100; during the alarm the alarm value passes unchanged.
			if (!etAlarm) {
				if (output < heat_pwm_min) {
					output = 0;
				} else if (output > heat_pwm_max) {
					output = 100;
				}
			}

			sendPWMOutput(output, true, heat_pwm_cycl, heat_pwm_mode == 2 && !etAlarm);

			break;
		case 3:
			removeFanStates();
			updateStates(false);

			// Continuous: clamped to min and max, inverted for mode 2, and suppressed when within
			// heat_cont_send of the last value unless at the minimum. Example: last 50, step 5: 53
			// is dropped, 55 is sent.
			if (!etAlarm) {
				boolean isZeroVal = false;
				if (output < heat_cont_min) {
					output = heat_cont_min;
				} else if (output > heat_cont_max) {
					output = heat_cont_max;
				}

				isZeroVal = output == heat_cont_min;

				if (heat_cont_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastHeatOutput != -1 && !isZeroVal && (output < lastHeatOutput + heat_cont_send && output > lastHeatOutput - heat_cont_send)) {
					return;
				}
			}

			lastHeatOutput = output;
			sendCyclicOutput(new Object[] { new Byte(output) }, true, heat_cont_cycl);
			break;
		case 4:
			// Fan coil: same clamping and filter as continuous, but a suppressed value still
			// updates the fan stage display, and the stage is computed from the non-inverted
			// value.
			byte origOutput = output;
			if (!etAlarm) {
				if (output < heat_fan_min) {
					output = heat_fan_min;
				} else if (output > heat_fan_max) {
					output = heat_fan_max;
				}

				origOutput = output;

				if (heat_fan_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastHeatOutput != -1 && origOutput != heat_fan_min && (output < lastHeatOutput + heat_fan_send && output > lastHeatOutput - heat_fan_send)) {
					updateHeatFan(origOutput);
					return;
				}
			}

			lastHeatOutput = output;

			byte stage = updateHeatFan(origOutput);
			sendCyclicOutput(new Object[] { new Byte(output), new Byte(stage) }, true, heat_fan_cycl);

			break;
		}
	}

	private byte updateHeatFan(byte output) {
		// Example with three stages and thresholds 10/40/70: 5 gives stage 0, 25 stage 1, 50 stage
		// 2, 80 stage 3; stage 0 removes all fan states.
		byte stage = 0;
		if (output < heat_fan_thres1) {
			stage = 0;
		} else if (heat_fan_stages == 1 || (heat_fan_stages >= 2 && output < heat_fan_thres2)) {
			stage = 1;
		} else if (heat_fan_stages == 2 || (heat_fan_stages >= 3 && output < heat_fan_thres3)) {
			stage = 2;
		} else if (heat_fan_stages == 3 || (heat_fan_stages >= 4 && output < heat_fan_thres4)) {
			stage = 3;
		} else if (heat_fan_stages == 4 || (heat_fan_stages >= 5 && output < heat_fan_thres5)) {
			stage = 4;
		} else {
			stage = 5;
		}

		if (stage > 0) {
			stateHistory.addState(getFanState(stage));
			stateHistory.addState(10);
		} else {
			removeFanStates();
		}
		updateStates(false);

		fanStageMode = stage;

		if (screenView != null) {
			screenView.setFanLevel(fanStageMode);
		}

		return stage;
	}

	/**
	 * Clears fan level states 13 to 17 and fan status states 10 to 12.
	 */
	private void removeFanStates() {
		stateHistory.removeState(13);
		stateHistory.removeState(14);
		stateHistory.removeState(15);
		stateHistory.removeState(16);
		stateHistory.removeState(17);
		stateHistory.removeState(11);
		stateHistory.removeState(10);
		stateHistory.removeState(12);
	}

	private synchronized void sendCoolOutput(byte output) {
		if (!cool_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING COOL VALUE: " + output, id);
		}

		// Same handling as sendHeatOutput with the cooling parameters.
		switch (cool_cntrl_type) {
		case 1:
			removeFanStates();
			updateStates(false);
			
			sendPWMOutput(output, false, (byte) 15, false);
			break;
		case 2:
			removeFanStates();
			updateStates(false);

			if (!etAlarm) {
				if (output < cool_pwm_min) {
					output = 0;
				} else if (output > cool_pwm_max) {
					output = 100;
				}
			}

			sendPWMOutput(output, false, cool_pwm_cycl, cool_pwm_mode == 2 && !etAlarm);

			break;
		case 3:
			removeFanStates();
			updateStates(false);

			if (!etAlarm) {

				boolean isZeroVal = false;

				if (output < cool_cont_min) {
					output = cool_cont_min;
				} else if (output > cool_cont_max) {
					output = cool_cont_max;
				}

				isZeroVal = output == cool_cont_min;

				if (cool_cont_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastCoolOutput != -1 && !isZeroVal && (output < lastCoolOutput + cool_cont_send && output > lastCoolOutput - cool_cont_send)) {
					return;
				}
			}

			// Continuous and fan-coil cooling values are filtered first and then withheld while a
			// dewpoint or condensation alarm blocks cooling, leaving lastCoolOutput unchanged.
			if (!canCool()) {
				return;
			}

			lastCoolOutput = output;
			sendCyclicOutput(new Object[] { new Byte(output) }, false, cool_cont_cycl);
			break;
		case 4:
			byte origOutput = output;

			if (!etAlarm) {
				if (output < cool_fan_min) {
					output = cool_fan_min;
				} else if (output > cool_fan_max) {
					output = cool_fan_max;
				}

				origOutput = output;

				if (cool_fan_mode == 2) {
					output = (byte) (100 - output);
				}

				if (lastCoolOutput != -1 && origOutput != cool_fan_min && (output < lastCoolOutput + cool_fan_send && output > lastCoolOutput - cool_fan_send)) {
					updateCoolFan(origOutput);
					return;
				}
			}

			if (!canCool()) {
				return;
			}

			lastCoolOutput = output;
			byte stage = updateCoolFan(origOutput);
			sendCyclicOutput(new Object[] { new Byte(output), new Byte(stage) }, false, cool_fan_cycl);

			break;
		}
	}

	private byte updateCoolFan(byte output) {
		byte stage = 0;
		if (output < cool_fan_thres1) {
			stage = 0;
		} else if (cool_fan_stages == 1 || (cool_fan_stages >= 2 && output < cool_fan_thres2)) {
			stage = 1;
		} else if (cool_fan_stages == 2 || (cool_fan_stages >= 3 && output < cool_fan_thres3)) {
			stage = 2;
		} else if (cool_fan_stages == 3 || (cool_fan_stages >= 4 && output < cool_fan_thres4)) {
			stage = 3;
		} else if (cool_fan_stages == 4 || (cool_fan_stages >= 5 && output < cool_fan_thres5)) {
			stage = 4;
		} else {
			stage = 5;
		}

		if (stage > 0) {
			stateHistory.addState(getFanState(stage));
			stateHistory.addState(10);
		} else {
			removeFanStates();
		}
		updateStates(false);

		fanStageMode = stage;

		if (screenView != null) {
			screenView.setFanLevel(fanStageMode);
		}

		return stage;
	}

	private synchronized void sendHeatOutput(boolean output) {
		if (!heat_cntrl) {
			return;
		}

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING HEAT VALUE: " + output, id);
		}

		removeFanStates();
		updateStates(false);

		// Mode 2 inverts the relay level.
		if (heat_2step_mode == 2) {
			output = !output;
		}

		sendCyclicOutput(new Object[] { new Boolean(output) }, true, heat_2step_cycl);
	}

	private synchronized void sendCoolOutput(boolean output) {
		if (!cool_cntrl) {
			return;
		}

		removeFanStates();
		updateStates(false);

		if (Logger.isOn()) {
			Logger.debug("-----------SENDING COOL VALUE: " + output, id);
		}

		if (cool_2step_mode == 2) {
			output = !output;
		}

		sendCyclicOutput(new Object[] { new Boolean(output) }, false, cool_2step_cycl);
	}

	private void sendCyclicOutput(Object[] out, boolean isHeat, byte cycle) {
		// Cooling output is withheld while blocked.
		if (!isHeat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		CycleOutput timer = null;

		if (isHeat) {
			if (heatOutputTimer == null) {
				heatOutputTimer = new CycleOutput();
			}
			timer = heatOutputTimer;
		} else {
			if (coolOutputTimer == null) {
				coolOutputTimer = new CycleOutput();
			}
			timer = coolOutputTimer;
		}

		if (Logger.isOn()) {
			Logger.debug("Computed output is: " + out[0], id);
		}

		Timer tim = activator.timer();

		boolean reset = false;

		// Only a change of the first value resends and re-arms: with cycle 20 the value is
		// repeated every 1,200,000 ms until it changes, and cycle 0 sends once; a fan stage change
		// with an unchanged value is not resent.
		Object[] last = timer.lastOut;

		if (last == null) {
			reset = true;
		} else if (last != null) {
			if (!last[0].equals(out[0])) {
				reset = true;
			}
		}

		if (reset) {
			synchronized (timer) {
				timer.setHeating(isHeat, false);
				timer.setData(out);
				timer.send();

				if (tim != null) {
					tim.removeListener(timer, 0);
					if (cycle != 0) {
						tim.addNotifyListener(timer, 5, 1, cycle * 60000, 0);
					}
				}
			}
		}
	}

	private void sendPWMOutput(byte output, boolean isHeat, byte cyclePeriod, boolean zeroValue) {
		if (!isHeat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		// The PWM driver is created with the first call's cycle and off level; later calls hand
		// over new values until sendZeroHeat, sendZeroCool or stopOutputTimers discard it.
		if (pwmTimer == null) {
			pwmTimer = new PWMOutput(cyclePeriod, isHeat, zeroValue);
		}
	
		pwmTimer.setNewValue(output);
	}

	private void sendAdditional(boolean output) {
		// Additional stage for the current direction.
		sendAdditional(output, real_heat_cool == 1);
	}

	private void sendAdditional(boolean output, boolean heat) {
		if (Logger.isOn()) {
			Logger.debug("Sending Additional Output: " + output, id);
		}

		if (!heat && !canCool()) {
			if (Logger.isOn()) {
				Logger.debug("DEW or COND active, sending nothing.", id);
			}
			return;
		}

		CycleOutput timer = null;

		if (heat) {
			if (addHeatOutputTimer == null) {
				addHeatOutputTimer = new CycleOutput();
			}
			timer = addHeatOutputTimer;
		} else {
			if (addCoolOutputTimer == null) {
				addCoolOutputTimer = new CycleOutput();
			}
			timer = addCoolOutputTimer;
		}

		Object out[] = new Object[1];

		byte cycle = 0;

		// Type 2 sends 100 or 0 as a byte, otherwise a boolean, after mode 2 inverts; the same
		// change-only resend as sendCyclicOutput applies, on datapoint 28 or 29.
		if (heat) {
			cycle = add_heat_cycl;
			if (add_heat_mode == 2) {
				output = !output;
			}
			if (add_heat_type == 2) {

				out[0] = output ? new Byte((byte) 100) : new Byte((byte) 0);
			} else {
				out[0] = new Boolean(output);
			}
		} else {
			cycle = add_cool_cycl;
			if (add_cool_mode == 2) {
				output = !output;
			}
			if (add_cool_type == 2) {
				out[0] = output ? new Byte((byte) 100) : new Byte((byte) 0);
			} else {
				out[0] = new Boolean(output);
			}
		}

		Timer tim = activator.timer();

		boolean reset = false;

		Object[] last = timer.lastOut;

		if (last == null) {
			reset = true;
		} else if (last != null) {
			if (!last[0].equals(out[0])) {
				reset = true;
			}
		}

		if (reset) {
			synchronized (timer) {
				timer.setHeating(heat, true);
				timer.setData(out);
				timer.send();

				if (tim != null) {
					tim.removeListener(timer, 0);
					if (cycle != 0) {
						tim.addNotifyListener(timer, 5, 1, cycle * 60000, 0);
					}
				}
			}
		}
	}

	public boolean canCool() {
		// Cooling is blocked when an active dewpoint or condensation alarm is configured to block
		// in the current mode.
		return !(dewpoint && dewDisablesCooling()) && !(condense && concltDisablesCooling());
	}

	private void debug(String string) {
		Logger.debug(string);
	}

	private void algdebug(String string) {
		AlgLogger.debug(string);
	}

	public StateNode getState() {
		StateNode rtcNode = new StateNode();

		rtcNode.setName("CP-RTC");

		StateNode dp = new StateNode();

		rtcNode.addChild(dp);

		dp.setName("DATA_POINTS");

		// Raw values of datapoints 0 to 36 are exported where present.
		for (int i = 0; i < 37; i++) {
			byte dpValue[] = getDataPointRawValue(i);

			if (dpValue != null) {
				dp.setProperty("@DS_VALUE" + i, dpValue);
			}
		}

		if (screenView != null) {
			screenView.getState(rtcNode);
		}

		return rtcNode;
	}

	public double calculateActualSetpoint(double extTempCorrection) {

		// Only cooling setpoints in comfort, standby and night receive the outside correction;
		// protection and heating do not.
		double newSetpoint = 0;
		boolean useCorrection = true;

		// Float.MIN_VALUE marks a setpoint without meaning
		switch (currentMode) {
		case 1:
		case 17:
			if (real_heat_cool == 1) {
				newSetpoint = scomf_heat;
				useCorrection = false;
			} else {
				newSetpoint = scomf_cool;
			}
			break;
		case 2:
			if (real_heat_cool == 1) {
				newSetpoint = sstandby_heat;
				useCorrection = false;
			} else {
				newSetpoint = sstandby_cool;
			}
			break;
		case 3:
			if (real_heat_cool == 1) {
				newSetpoint = snight_heat;
				useCorrection = false;
			} else {
				newSetpoint = snight_cool;
			}
			break;
		case 4:
		case 7:
			useCorrection = false;
			if (real_heat_cool == 1) {
				newSetpoint = sfrost_heat;
			} else {
				newSetpoint = (sheat_cool == 0) ? Float.MIN_VALUE : sheat_cool;
			}
			break;
		case 5:
		case 6:
			newSetpoint = Float.MIN_VALUE;
			break;
		}

		if (newSetpoint != Float.MIN_VALUE) {
			if (useCorrection) {
				if (AlgLogger.isDebugOn()) {
					algdebug("Outside temperature correction for setpoint: " + extTempCorrection);
				}
				if (Logger.isOn()) {
					Logger.debug("Outside temperature correction for setpoint: " + extTempCorrection,id);
				}
				newSetpoint += extTempCorrection;
			}

			// The cyclic setpoint timer starts with the first valid setpoint and stops when the
			// mode has none.
			if (setpTimer == null) {
				resetSetpTimer();
			}

			if (Logger.isOn()) {
				Logger.debug("actualSetpoint=" + newSetpoint,id);
			}

			// Datapoint 21 is updated locally on each valid result; with send_setp it is also sent
			// on change, which restarts the cyclic timer.
			setRequest(21, new Double(newSetpoint));

			if (send_setp && sendIfDifferent(21, new Double(newSetpoint))) {
				resetSetpTimer();
			}
		} else {
			Timer timer = activator.timer();

			if (setpTimer != null) {
				if (timer != null) {
					timer.removeListener(setpTimer, 0);
				}
				setpTimer = null;
			}
		}

		return newSetpoint;
	}

	private double calculateOutsideCorrection() {

		double t;
		double extTempCorrection = 0;

		// Example: outside 26.0 with ext_offset 5 (0.5) gives t 26.5; if ext_temp_min is at most
		// 26.5 the correction is (26.5 - 21) * 6/11 = 3.0. It rises linearly from 0 at 21 to 6 at
		// 32 and stays 6 above.
		if (setp_crt && initOutsideTemperature) {
			t = outsideTemperature + ext_offset * 0.1;

			if (t >= ext_temp_min) {
				if (t >= 32) {
					extTempCorrection = 6;
				} else if (t > 21) {
					extTempCorrection = (t - 21.0) * 0.5454545454545454;
				}
			}
		}
		return extTempCorrection;
	}

	public byte calculateOutput() {
		// Protection without a setpoint gives 0.
		if ((currentMode == 4
				|| currentMode == 7)
				&& (actualSetpoint == Float.MIN_VALUE))
			return 0;

		double range = -1;
		if (real_heat_cool == 1) {
			switch (heat_cntrl_type) {
			case 2:
				range = heat_pwm_prange;
				break;

			case 3:
				range = heat_cont_prange;
				break;

			case 4:
				range = heat_fan_prange;
				break;
			}
		} else {
			switch (cool_cntrl_type) {
			case 2:
				range = cool_pwm_prange;
				break;

			case 3:
				range = cool_cont_prange;
				break;

			case 4:
				range = cool_fan_prange;
				break;
			}
		}

		// P part in percent: 100 / range per degree of deviation, positive when heating is below
		// or cooling above the setpoint. Example: heating, range 1.5, setpoint 21, temperature
		// 20.25: 100 / 1.5 * -0.75 = -50, negated to 50.
		Poutput = 100 / range
				* (actualTemperature - actualSetpoint);
		if (real_heat_cool == 1)
			Poutput = Poutput * -1;

		return calculateIandO();
	}

	private byte calculateIandO() {
		// Example: I 12.4 plus P 50 rounds to 62; sums above 100 or below 0 are clamped.
		int newOutput = (int) Math.round(Ioutput + Poutput);

		if (newOutput > 100)
			newOutput = 100;
		if (newOutput < 0)
			newOutput = 0;

		return (byte) newOutput;
	}

	public void setHCStatus(int oldStatus, int newStatus) {
		if (AlgLogger.isDebugOn())
			algdebug("**** old st " + oldStatus + " new st " + newStatus);
		// With setpoint display the shown value depends on the direction, so it is refreshed.
		status_heat_cool = newStatus;
		if(temp_dsp_sen == 2)
			setTemperatureDisplay(Float.MIN_VALUE);
	}

	public boolean isShownInStatusbar() {
		return statusBar;
	}

	/**
	 * Last value of a datapoint, received or sent, or defaultValue.
	 */
	public Object getValueAt(int dpId, Object defaultValue) {
		Object res = lastValues.get(new Integer(dpId));
		return res == null ? defaultValue : res;
	}

    public void setRequest(int dpId, Object value) {
    		// Unlike sendRequest, this does not record the value in lastValues.
    		if (disableController) {
    			if (AlgLogger.isDebugOn())
    				algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
    			return;
    		}

    		if (AlgLogger.isDebugOn())
				algdebug("DP"+dpId+" ---> "+value);

			super.setRequest(dpId, value);
    }

	public void sendRequest(int dpId, Object value) {
		if (disableController) {
			if (AlgLogger.isDebugOn())
				algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
			return;
		}

		if (AlgLogger.isDebugOn())
			algdebug("DP"+dpId+" ---> "+value);

		super.sendRequest(dpId, value);

		lastValues.put(new Integer(dpId), value);
	}

	/**
	 * Returns true only when the value differed from the last recorded one and was sent.
	 */
	public boolean sendIfDifferent(int dpId, Object value) {
		Object old = lastValues.get(new Integer(dpId));
		if (!value.equals(old)) {
			if (disableController) {
				if (AlgLogger.isDebugOn())
					algdebug("Sending ("+value+") to DP"+dpId+" blocked. Controller disabled by DP15.");
				return false;
			}

			if (AlgLogger.isDebugOn())
				algdebug("DP"+dpId+" ---> "+value);

			super.sendRequest(dpId, value);

			lastValues.put(new Integer(dpId), value);

			return true;
        } else {
			return false;

		}
	}

	/**
	 * Software PWM on a boolean datapoint: each cycle of cTime minutes sends the on level for
	 * output percent of the cycle and the off level for the rest; 15 minutes at 40 gives 360,000
	 * ms on and 540,000 ms off. zero is the off level, true in inverted mode.
	 */
	class PWMOutput implements TimerListener {
		/**
		 * Event ids passed as the last argument of addNotifyListener and to removeListener, and
		 * switched on in timer(int).
		 */
		final int ZERO_CYCLE_EVENT = 0;
		final int ZERO_VALUE_EVENT = 1;
		final int END_CYCLE_EVENT = 2;

		/**
		 * -1 not running, ZERO_VALUE_EVENT during the on period, END_CYCLE_EVENT during the off
		 * period.
		 */
		int state = -1;
		int dp;

		/**
		 * Set while a full off cycle forced by a setpoint change runs; new values are then only
		 * stored.
		 */
		boolean isZeroCycle = false;

		byte cTime;
		byte output;

		Timer tim = activator.timer();

		boolean zero = false;

		long startTime;

		public PWMOutput(byte cycleTime, boolean isHeat, boolean zeroValue) {
			cTime = cycleTime;
			if (isHeat)
				dp = 8;
			else
				dp = getCoolingDP();
			zero = zeroValue;
			if (Logger.isOn())
				Logger.debug("----------- PWMOutput inited.", id);
		}

		public synchronized void setNewValue(byte value) {
			if (Logger.isOn())
				Logger.debug(
						"----------- PWM Receiving new value: " + value
								+ " @ running time: " + getRunningTime()
								+ "", id);

			// The new value is stored in every case and takes effect at the next cycle when the
			// current period cannot be adjusted.
			output = value;

			if (isZeroCycle) {
				if (Logger.isOn())
						Logger.debug("----------- PWM in full zero cycle, ignore.", id);
				return;
			}

			// During the off period the value waits for the next cycle.
			if (state == END_CYCLE_EVENT) {
				if (Logger.isOn())
					Logger.debug("----------- PWM in '0' period, ignore.", id);
				return;
			}

			if (state == -1) {
				if (Logger.isOn())
					Logger.debug("----------- PWM not running. Initting new cycle.", id);
				initNewCycle();
			} else {
				// During the on period the on time is recomputed from the new value and the
				// elapsed time: time left extends the period, otherwise the off period starts at
				// once.
				long remTime = getNewRemainingTime(value);
				if (remTime > 0) {
					if (Logger.isOn())
						Logger.debug("----------- PWM: Period '1'. Adjusting remaining time with +" + remTime, id);
					stop(false);
					if (tim != null)
						tim.addNotifyListener(
							this, 5, 0, remTime, 1);
				} else {
					if (Logger.isOn())
						Logger.debug("----------- PWM: New duration is lower. Going to '0' period.", id);
					stop(false);
					timer(ZERO_VALUE_EVENT);
				}
			}
		}

		private long getNewRemainingTime(byte newValue) {
			// Example: value 60 with a 15 minute cycle gives 540,000 ms of on time, minus the time
			// already run.
			long newUpTime = (long) (newValue * cTime * 60000 / 100.0);

			return newUpTime - getRunningTime();
		}

		public synchronized void setPointChanged(boolean isLower) {
			if (Logger.isOn())
				Logger.debug("----------- PWM: Setpoing change. is Lower: "
						+ isLower, id);

			// A setpoint change needing less output starts a full off cycle; the other direction
			// lets the next value start a fresh cycle.
			if (isLower) {
				if (tim != null) {
					if (Logger.isOn())
						Logger.debug("----------- PWM: Starting full zero cycle. ", id);
					stop(false);
					isZeroCycle = true;
					startTime = Time.getTick();
					sendRequest(dp, new Boolean(zero));
					tim.addNotifyListener(this,
							5,
							0,
							cTime * 60000, 0);
				}
			} else {
				if (Logger.isOn())
					Logger.debug("----------- PWM: Resetting cycle from beginnig. ", id);
				stop(false);
				state = -1;
				isZeroCycle = false;
			}
		}

		public synchronized void stop() {
			stop(true);
		}

		/**
		 * Removes any pending wait under all three ids.
		 */
		private void stop(boolean isFinal) {
			if (tim != null) {
				tim.removeListener(this, ZERO_CYCLE_EVENT);
				tim.removeListener(this, ZERO_VALUE_EVENT);
				tim.removeListener(this, END_CYCLE_EVENT);
			}
			if (isFinal)
				if (Logger.isOn())
					Logger.debug("----------- PWM: Stopped.", id);
		}

		/**
		 * The on time comes from the stored output; 0 skips the on period and goes straight to the
		 * off period.
		 */
		private void initNewCycle() {
			startTime = Time.getTick();
			state = ZERO_VALUE_EVENT;
			long zerTime = (long) (output * cTime * 60000 / 100.0);
			if (Logger.isOn())
				Logger.debug("----------- PWM new cycle started. '1' period time is: " + zerTime, id);

			stop(false);

			if (zerTime > 0) {
				sendRequest(dp, new Boolean(!zero));

				if (tim != null)
					tim.addNotifyListener(
						this, 5, 0, zerTime, 1);
			} else {
				timer(ZERO_VALUE_EVENT);
			}
		}

		private long getRunningTime() {
			return Time.getTick() - startTime;
		}

		/**
		 * The end of a cycle, forced or normal, starts a new one; the end of the on period
		 * switches to off for the rest of the cycle, or starts a new cycle if none is left.
		 */
		public synchronized void timer(int event) {
			switch (event) {
			case ZERO_CYCLE_EVENT:
			case END_CYCLE_EVENT: {
				if (Logger.isOn())
					Logger.debug("----------- PWM Cycle ended. Initting new cycle.", id);
				isZeroCycle = false;
				initNewCycle();
				break;
			}
			case ZERO_VALUE_EVENT: {
				long remTime = cTime * 60000 - getRunningTime();
				stop(false);
				if (remTime > 0) {
					if (Logger.isOn())
						Logger.debug("----------- PWM Going to '0' period for: " + remTime, id);
					sendRequest(dp, new Boolean(zero));
					state = END_CYCLE_EVENT;

					if (tim != null)
						tim.addNotifyListener(
							this, 5, 0, remTime, END_CYCLE_EVENT);
				} else {
					initNewCycle();
				}
				break;
			}
			}
		}

	}

	public String getTitle() {
		return titleOriginal;
	}

	public String getCategoryName() {
		return getTitle();
	}

	/**
	 * Settings shown on the system settings page; keys, defaults and ranges match what initConfig
	 * reads.
	 */
	public SystemProperty[] getProperties() {
		// PARTY_TIME: 60 minutes default, 0 to 720 in steps of 10.
		SystemProperty sp0 = new SystemProperty(new Integer(60));
		sp0
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("PARTY_TIME.DISPLAY_NAME"));
		sp0.setEditorType(8);
		sp0.setJavaType(2);
		sp0.setConfigKey("PARTY_TIME");
		sp0.setMin(new Integer(0));
		sp0.setMax(new Integer(720));
		sp0.setStep(new Integer(10));
		sp0.setLocation(199,
				162);

		SystemProperty sp1 = new SystemProperty(
				new Byte((byte) 1));
		sp1
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("TEMP_UNIT.DISPLAY_NAME"));
		sp1.setEditorType(4);
		sp1.setJavaType(1);
		sp1.setConfigKey("TEMP_UNIT");
		sp1.setSelectionNames(new String[] { "\u00b0C",
				"\u00b0F" });
		sp1
				.setSelectionValues(new Object[] {
						new Byte((byte) 1),
						new Byte((byte) 2) });
		sp1.setLocation(0,
				81);

		SystemProperty sp2 = new SystemProperty(new Byte(
				(byte) 1));
		sp2
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("MODE_RESET.DISPLAY_NAME"));
		sp2.setEditorType(4);
		sp2.setJavaType(1);
		// Option values in configuration order; initConfig swaps 1 and 2 when turning them into
		// modes.
		sp2.setConfigKey("MODE_RESET");
		sp2
				.setSelectionNames(new String[] {
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.STANDBY"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.COMFORT"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.NIGHT"),
						((KApplication) this)
								.getLocalizedProperty("MODE_RESET.PROTECTION") });
		sp2
				.setSelectionValues(new Object[] {
						new Byte((byte) 1),
						new Byte((byte) 2),
						new Byte((byte) 3),
						new Byte((byte) 4) });
		sp2.setLocation(0,
				0);

		SystemProperty sp3 = new SystemProperty(Boolean.FALSE);
		sp3
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("SHADE.DISPLAY_NAME"));
		sp3.setEditorType(0);
		sp3.setJavaType(0);
		sp3.setConfigKey("SHADE");
		sp3.setLocation(0,
				243);

		SystemProperty sp4 = new SystemProperty(new Byte((byte) 26));
		sp4
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("SHADE_VALUE.DISPLAY_NAME"));
		sp4.setEditorType(8);
		sp4.setJavaType(1);
		sp4.setConfigKey("SHADE_VALUE");
		sp4.setMin(new Byte((byte) 1));
		sp4.setMax(new Byte((byte) 45));
		sp4.setStep(new Byte((byte) 1));
		sp4.setLocation(0,
				162);

		SystemProperty sp5 = new SystemProperty(new Byte((byte) 0));
		sp5
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("MSM_OFFSET.DISPLAY_NAME"));
		sp5.setEditorType(8);
		sp5.setJavaType(1);
		sp5.setConfigKey("MSM_OFFSET");
		sp5.setMin(new Byte((byte) -128));
		sp5.setMax(new Byte((byte) 127));
		sp5.setStep(new Byte((byte) 1));
		sp5.setLocation(199,
				0);

		SystemProperty sp6 = new SystemProperty(new Byte((byte) 0));
		sp6
				.setDisplayName(((KApplication) this)
						.getLocalizedProperty("EXT_OFFSET.DISPLAY_NAME"));
		sp6.setEditorType(8);
		sp6.setJavaType(1);
		sp6.setConfigKey("EXT_OFFSET");
		sp6.setMin(new Byte((byte) -128));
		sp6.setMax(new Byte((byte) 127));
		sp6.setStep(new Byte((byte) 1));
		sp6.setLocation(199,
				81);

		SystemProperty[] props = new SystemProperty[] { sp0, sp1, sp2, sp3,
				sp4, sp5, sp6 };

		return props;
	}

	public DefaultCPConfigurable getCPConfigurable() {
		return this;
	}

  /**
   * Keeps, per display line, the active states with the time each was added; addState removes the
   * states a new one overwrites and appends it to each of its lines, and getStates picks the
   * highest-priority, newest entries. Fan level states count only while a fan auto or manual state
   * is present.
   */
  public class StateHistory {
    private Hashtable states;
    private Hashtable cstate; // line -> Vector of {state id, timestamp}
    private boolean autofan=false, manfan=false;

    public StateHistory() {
      states = new Hashtable(25);

      // Each state lists its display lines, a priority (higher wins), the L3 slot it prefers
      // (resultPosition) and the states it replaces when added.
      State comfort = new State();
      comfort.id = 0;
      comfort.lines = new String[]{"DF1", "3A"};
      comfort.priority = 1;
      comfort.resultPosition = 0;
      comfort.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 11, 12};
      states.put(new Integer(comfort.id),comfort);

      State standby = new State();
      standby.id = 1;
      standby.lines = new String[]{"DF1", "3A"};
      standby.priority = 1;
      standby.resultPosition = 0;
      standby.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18, 11, 12};
      states.put(new Integer(standby.id),standby);

      State night = new State();
      night.id = 2;
      night.lines = new String[]{"DF1", "3A"};
      night.priority = 1;
      night.resultPosition = 0;
      night.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 11, 12};
      states.put(new Integer(night.id),night);

      State frostp = new State();
      frostp.id = 3;
      frostp.lines = new String[]{"L3"};
      frostp.priority = 1;
      frostp.resultPosition = 0;
      frostp.overwrite = new int[]{0, 1, 2, 3, 4, 19, 20, 11, 12, 18};
      states.put(new Integer(frostp.id),frostp);

      State heatp = new State();
      heatp.id = 4;
      heatp.lines = new String[]{"L3"};
      heatp.priority = 1;
      heatp.resultPosition = 0;
      heatp.overwrite = new int[]{0, 1, 2, 3, 4, 19, 20, 11, 12, 18};
      states.put(new Integer(heatp.id),heatp);

      State off = new State();
      off.id = 5;
      off.lines = new String[]{"DF1", "3A"};
      off.priority = 0;
      off.resultPosition = 0;
      // Off has priority 0, so dewpoint and condensation (priority 2) and other mode states
      // outrank it on DF1 and 3A.
      off.overwrite = new int[]{0, 1, 2, 5, 19, 20, 11, 12, 18};
      states.put(new Integer(off.id),off);

      State heating = new State();
      heating.id = 6;
      heating.lines = new String[]{"L2", "SD2", "3C"};
      heating.priority = 0;
      heating.resultPosition = 0;
      heating.overwrite = new int[]{6, 7};
      states.put(new Integer(heating.id),heating);

      State cooling = new State();
      cooling.id = 7;
      cooling.lines = new String[]{"L2", "SD2", "3C"};
      cooling.priority = 0;
      cooling.resultPosition = 0;
      cooling.overwrite = new int[]{6, 7};
      states.put(new Integer(cooling.id),cooling);

      State dew = new State();
      dew.id = 8;
      dew.lines = new String[]{"DF1","L3","3A"};
      dew.priority = 2;
      dew.resultPosition = 1;
      dew.overwrite = new int[]{8};
      states.put(new Integer(dew.id),dew);

      State condense = new State();
      condense.id = 9;
      condense.lines = new String[]{"DF1","L3","3A"};
      condense.priority = 2;
      condense.resultPosition = 1;
      condense.overwrite = new int[]{9};
      states.put(new Integer(condense.id),condense);

      State fanauto = new State();
      fanauto.id = 10;
      fanauto.lines = new String[]{"F2", "SD2", "3C"};
      fanauto.priority = 1;
      fanauto.resultPosition = 0;
      fanauto.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanauto.id),fanauto);

      State fanman = new State();
      fanman.id = 11;
      fanman.lines = new String[]{"F2", "SD2", "3C"};
      fanman.priority = 1;
      fanman.resultPosition = 0;
      fanman.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanman.id),fanman);

      State fanerr = new State();
      fanerr.id = 12;
      fanerr.lines = new String[]{"F2", "SD2", "3C"};
      fanerr.priority = 1;
      fanerr.resultPosition = 0;
      fanerr.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanerr.id),fanerr);

      State fan1 = new State();
      fan1.id = 13;
      fan1.lines = new String[]{"F1", "SD1", "3B"};
      fan1.priority = 1;
      fan1.resultPosition = 0;
      fan1.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan1.id),fan1);

      State fan2 = new State();
      fan2.id = 14;
      fan2.lines = new String[]{"F1", "SD1", "3B"};
      fan2.priority = 1;
      fan2.resultPosition = 0;
      fan2.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan2.id),fan2);

      State fan3 = new State();
      fan3.id = 15;
      fan3.lines = new String[]{"F1", "SD1", "3B"};
      fan3.priority = 1;
      fan3.resultPosition = 0;
      fan3.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan3.id),fan3);

      State fan4 = new State();
      fan4.id = 16;
      fan4.lines = new String[]{"F1", "SD1", "3B"};
      fan4.priority = 1;
      fan4.resultPosition = 0;
      fan4.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan4.id),fan4);

      State fan5 = new State();
      fan5.id = 17;
      fan5.lines = new String[]{"F1", "SD1", "3B"};
      fan5.priority = 1;
      fan5.resultPosition = 0;
      fan5.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan5.id),fan5);

      State party = new State();
      party.id = 18;
      party.lines = new String[]{"L3", "SD1", "3B"};
      party.priority = 1;
      party.resultPosition = 2;
      party.overwrite = new int[]{13, 14, 15, 16, 17, 10, 11, 12, 18};
      states.put(new Integer(party.id),party);

      State manheat = new State();
      manheat.id = 19;
      manheat.lines = new String[]{"DF1","3A"};
      manheat.priority = 1;
      manheat.resultPosition = 2;
      manheat.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18};
      states.put(new Integer(manheat.id),manheat);
      State mancool = new State();
      mancool.id = 20;
      mancool.lines = new String[]{"DF1","3A"};
      mancool.priority = 1;
      mancool.resultPosition = 2;
      mancool.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18};
      states.put(new Integer(mancool.id),mancool);

      clearHistory();
    }

    /**
     * Every state lists itself in overwrite, so adding one again moves it to the end with a new
     * timestamp instead of duplicating it.
     */
    public synchronized void addState(int state) {
      State si = (State)states.get(new Integer(state));
      if(si == null) {
        Logger.error("Unexpected state tried to be added: "+state+".",new Exception());
        return;
      }

      // Remove all states from the lines that stand in the overwrite-part
      int[] overwrite = si.overwrite;
      for(int i=0; i<overwrite.length; i++) {
        removeState(overwrite[i]);
      }

      try {
        Object[] obj = new Object[] { new Integer(state), new Long(System.currentTimeMillis()) };
        for(int j=0; j<si.lines.length; j++)
          ((Vector)cstate.get(si.lines[j])).addElement(obj);
      } catch(Exception ex) {
        Logger.error("Unexpected error while adding state "+state+".",ex);
      }

      // autofan and manfan record whether fan status 10 or 11 is present; getStates hides fan
      // levels without them.
      if(state == 10)
        autofan = true;
      if(state == 11)
        manfan = true;
    }

    public synchronized void removeState(int state) {
      if(state == 10)
        autofan = false;
      if(state == 11)
        manfan = false;

      State si = (State)states.get(new Integer(state));
      if(si == null) {
        Logger.error("Unexpected state tried to be removed: "+state+".",new Exception());
        return;
      }

      try {
        Object[] obj = new Object[] { new Integer(state), new Long(System.currentTimeMillis()) };
        for(int j=0; j<si.lines.length; j++) {
          Vector v = (Vector)cstate.get(si.lines[j]);
          // Every entry of the state is removed from each of its lines; k is stepped back after a
          // removal so the next element is not skipped.
          for(int k=0; k<v.size(); k++)
            if(((Integer)((Object[])v.elementAt(k))[0]).intValue() == state) {
              v.removeElementAt(k);
              k--;
            }
        }
      } catch(Exception ex) {
        Logger.error("Unexpected error while adding state "+state+".",ex);
      }
    }

    public synchronized void clearLine(String line) {
      try {
        ((Vector)cstate.get(line)).removeAllElements();
      } catch(Exception ex) {
        Logger.error("Unexpected error while clearing line "+line+".",ex);
      }
    }

    public synchronized void clearHistory() {
      cstate = new Hashtable(15);
      for(int i=0; i<alllines.length; i++)
        cstate.put(alllines[i],new Vector(1));
      autofan = false;
      manfan = false;
    }

    public synchronized int[] getStates(String line) {
      // L3 returns up to three states, other lines one; an empty line gives {-1}.
      int count = 1;
      if("L3".equals(line))
        count = 3;

      try {
        Vector v = (Vector)((Vector)cstate.get(line)).clone();
        if(v.size() < count)
          count = v.size();
        if(count == 0) {
          return new int[] {-1};
        }

        // Copy count elements with the highest priority and
        // youngest state
        Vector result = new Vector(count);

        for(int i=0; i<count; i++) {
          // the position of the chosen entry and its state id
          int pos = -1,rs=-1;
          // the resultPosition
          boolean positionmatch = false;
          // the priority
          int priority = -1;
          // the timestamp
          long timestamp = 0;

          // In each pass the entry with the highest priority wins, ties going to the newest; for
          // L3, once a candidate matching slot i is found, later ones must match slot i too. The
          // winner is removed from the copy so the next pass picks the next one.
          for(int j=0; j<v.size(); j++) {
            Object[] o = (Object[])v.elementAt(j);
            State cs = (State)states.get(o[0]);
            if((cs.id == 13 || cs.id == 14 || cs.id == 15 ||
                cs.id == 16 || cs.id == 17) &&
               !autofan && !manfan) { // ignore fans if no fancoil
              v.removeElementAt(j);
              j--;
            } else if(positionmatch == false || cs.resultPosition == i || !"L3".equals(line)) { // do not overwrite (L3 only)
              positionmatch = cs.resultPosition == i;
              if(priority <= cs.priority) {
                priority = cs.priority;
                long cts = ((Long)o[1]).longValue();
                if(timestamp <= cts) {
                  timestamp = cts;
                  pos = j;
                  rs = cs.id;
                }
              }
            }
          }
          if(pos >= 0) {
            result.addElement(new Integer(rs));
            v.removeElementAt(pos);
          }
        }

        int[] toReturn;
        if(result.size() == 0)
          return new int[]{-1};
        toReturn = new int[result.size()];
        for(int i=0; i<result.size(); i++)
          toReturn[i] = ((Integer)result.elementAt(i)).intValue();
        return toReturn;
      } catch(Exception ex) {
        Logger.error("Unexpected error while getting line "+line+" state.",ex);
        return new int[0];
      }
    }
  }
  /**
   * Description of one display state, configured in the StateHistory constructor.
   */
  public class State {
    public int id;  // key of the state in the history
    public String[] lines;
    public int priority;   // 0 = unimportant, 1 = important, 2 = more important, ...
    public int resultPosition; // see getStates
    public int[] overwrite;
  }

  /**
   * Watchdog for the external temperature, firing when no value arrived on datapoint 19 within
   * msm_ext_wd minutes: it stops the polling and integrating timers, reports datapoint 36 true,
   * sends the alarm output value when a period is set and switches the active additional stage
   * off; a new value on datapoint 19 clears it.
   */
  class ETAlarmTimer implements TimerListener {
    public void timer(int event) {
      if(etAlarm == false) {
        if(Logger.isDebugOn())
          debug(">>> external temperature alarm triggered.");
        
        if (Logger.isOn())
          Logger.debug("External temp Alarm", ((DefaultCPConfigurable)RTCControl.this).id);
        
        etAlarm = true;
        stopRTCTimers();

        sendRequest(36, Boolean.TRUE);

        if(msm_ext_wd != 0)
          sendOutput(msm_ext_bhvr);

        updateStates(false);
        if(real_heat_cool == 1 && add_heat || real_heat_cool == 2 && add_cool)
          sendAdditional(false);
      }
    }
  }

  class IOutputTimer implements TimerListener {
    public void timer(int event) {
      double t = -1;

      // Check if we have an external temperature signal when needed or not
      // when possible
      synchronized(RTCControl.this) {
      // Same lock order as invokeAlg: instance monitor, then PIGuard.
      synchronized(PIGuard) {
        if(msm_temp != 1 && initExternalTemperature == false) {
          if(Logger.isOn())
            Logger.debug("External Temperature not received. Aborting I-Output.",((DefaultCPConfigurable)RTCControl.this).id);
          return;
        }
  
        // Do not calculate Output in these modes
        if(currentMode == 5 || currentMode == 6)
          return;
  
        // Do not calculate Output in these modes while the setpoint
        // is not initialized
        if((currentMode == 7 || currentMode == 4) && actualSetpoint == 1.401298464324817e-45) {
          return;
        }
  
        if(Logger.isOn())
          Logger.debug("Calculate I-Output triggered.",((DefaultCPConfigurable)RTCControl.this).id);
        if(Logger.isDebugOn())
          debug(">>> Calculate I-Output triggered.");

        // Pick the reset time of the active control type
        if(real_heat_cool == 1) { // Heating
          switch(heat_cntrl_type) {
          case 1:
            return; // no I-part for this control type
          case 2:
            t = heat_pwm_reatime;
            break;
          case 3:
            t = heat_cont_reatime;
            break;
          case 4:
            t = heat_fan_reatime;
            break;
          }
        } else {  // Cooling or other
          switch(cool_cntrl_type) {
          case 1:
            return; // no I-part for this control type
          case 2:
            t = cool_pwm_reatime;
            break;
          case 3:
            t = cool_cont_reatime;
            break;
          case 4:
            t = cool_fan_reatime;
            break;
          }
        }
  
        if(t == 0) {
          Ioutput = 0.0D;
        } else if(Poutput >= 100) {
          Ioutput = 0.0D;
        } else {
  
          Ioutput += (Poutput / t);
  
          if(Ioutput<0.0D)
            Ioutput = 0.0D;
          else if(Ioutput + Poutput > 100.0D)
            Ioutput = 100.0D - Poutput;
        }
  
        // The new sum is sent at once, and the status drops to 3 when the output is zero.
        boolean hasOutput = sendOutput(calculateIandO());
  
        // Correct the Status if no output send
        if(hasOutput) status_heat_cool = real_heat_cool;
        else status_heat_cool = 3;
  
        updateStates(false);
      }
      }
    }
  }
}
