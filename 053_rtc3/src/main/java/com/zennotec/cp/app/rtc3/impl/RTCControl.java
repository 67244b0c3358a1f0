/*
 * Mediates between a room temperature controller library, the KNX bus and any attached GUIs,
 * keeping a local copy of controller state for display. Bus datapoints arrive through
 * handleRequest in bus numbering, update local flags and are written to the library; library
 * changes arrive through DPUpdated in library numbering, are optionally sent back to the bus and
 * update the same flags. Both paths funnel into evaluateCurrentState, which derives one display
 * state and notifies the GUI. configurationInitted must run before use: it (re)initialises the
 * library, resets state and loads persisted datapoint values that are replayed once the first
 * setpoint and on/off values have arrived.
 */
package com.zennotec.cp.app.rtc3.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.app.rtc3.RTCGUI;
import com.zennotec.cp.app.rtc3.impl.lib.RtcWrapper;
import com.zennotec.cp.app.rtc3.lib.DPChangedListener;
import com.zennotec.cp.app.rtc3.lib.ExternalReadListener;
import com.zennotec.cp.app.rtc3.lib.RtcLib;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Concrete instance of {@link RTCApplication} interface for the RTC application.
 */
public class RTCControl extends ApplicationService implements RTCApplication, DPChangedListener, LIBDataPoints, EventHandler, ExternalReadListener {

	/**
	 * Registration of this object as an OSGi event handler for the calculated internal temperature
	 * topic; non-null only while that temperature source is configured.
	 */
	private ServiceRegistration tempListener;
	private GUINotifier gui;

	private Config conf;
	private RtcLib lib;
	/**
	 * Guards rtcDeinit so the library is only deinitialised after a successful rtcInit.
	 */
	private boolean libInited = false;

	/**
	 * Bit flags for dps_received: setpoint is bit value 1, on/off is 2, so dps_max is 3 and means
	 * both have been received.
	 */
	private int RIO_CURRENT_SETPOINT_rec = 1;
	private int RIO_ON_OFF_rec =  RIO_CURRENT_SETPOINT_rec * 2;
	private int dps_max = RIO_CURRENT_SETPOINT_rec + RIO_ON_OFF_rec;
	
	/**
	 * Bitmask of the RIO_*_rec flags seen since the last initDefaults.
	 */
	private int dps_received = 0;
	/**
	 * Makes sendPersistedDPs a one-shot per configuration cycle.
	 */
	private boolean persisted_dps_sent = false;
	
	boolean malfunction_external_temp = false;
	boolean opmode_override = false;
	boolean condensate_alert = false;
	boolean dewpoint_alert = false;
	boolean window_contact	 = false;
	boolean on_off = false;
	boolean presence_detector = false;
	int opmode = 0;
	
	/**
	 * Starts at 11, which getCurrentStateS reports as the not-initialised state; initDefaults
	 * later resets it to 0.
	 */
	int current_state = 11;
	boolean isEcoStateAvailable = true;
	boolean isFanControlAvailable = false;
	boolean isHeatCoolControlAvailable = false;
    int heating_cooling_operation = 0;
    boolean isHeating = false;
    boolean isCooling = false;
    double temperature = 21;
    double currentTemperature = Double.NaN;
    int rio_current_setpoint_step_res = 0;
    boolean fan_manual = false;
    int fan_level = 0;
    boolean cf_enabled = true;
    
    /**
     * Persisted datapoint values keyed by bus datapoint id, filled in initDefaults and replayed by
     * sendPersistedDPs.
     */
    HashIntObjNS dpValues = new HashIntObjNS(3);
    
    public RTCControl(int instance, Activator activator) {
        super("CP-RTC", instance, activator);
        gui = new GUINotifier();

        conf = new Config();
        
    	// Boolean.getBoolean is true only when the system property is set to "true", selecting the
    	// console implementation instead of the timer-driven wrapper.
    	boolean console_wrapper = Boolean.getBoolean("bje.cp.rtc.libsim");
    	if(console_wrapper) {
    		// real console wrapper
    		lib = new RTCPluggableCommandImpl(instance);
    	} else {
    		lib = new RtcWrapper(Activator.timer);			
    	}
    	// Library callbacks come back to this instance via DPUpdated and onExternalRead.
    	lib.addDPChangedListener(this);
    	lib.addDPExtReadListener(this);        
    }
    
    /**
     * Resets all display state for a fresh configuration and reloads persisted values; called
     * after conf.init so conf fields used here are already current.
     */
    private void initDefaults() {
		current_state = 0; // default
		isEcoStateAvailable = true; // default
		isFanControlAvailable = false;
		isHeatCoolControlAvailable = conf.toggle_heat_cool == 3;
		heating_cooling_operation = 0;
		isHeating = false;
		isCooling = false;
		temperature = 21; // default
		currentTemperature = Double.NaN;
		rio_current_setpoint_step_res = 0;
		fan_manual = false;
		fan_level = 0;
		// Control frame defaults to enabled when datapoint 44 has no stored value.
		cf_enabled = (Boolean) getDataPointValue(44, Boolean.TRUE);
		
		dps_received = 0;
	    persisted_dps_sent = false;
		
		dpValues.removeAll();
		
		// Scans bus ids 0..44 and keeps only those with a persistent store and a non-null stored
		// value.
		for(int i=0; i<45; i++) {
			if(hasPersistentStore(i)) {
				Object value = getDataPointValue(i, null);
				if(value!=null) {
					dpValues.put(i, value);
				}
			}
		}
	}

    /**
     * Initializes configuration settings.
     */
	protected void configurationInitted() {

		// Drops any listener from an earlier configuration cycle so re-configuration never
		// registers a second handler.
		if(tempListener != null) {
			tempListener.unregister();
			tempListener = null;
		}
		conf.init(this);
	
		// defaults after init
		initDefaults();
		
		// lib data sanity
		if(libInited) {
			// Re-initialising requires deinit first; on the first call libInited is still false
			// and this is skipped.
			lib.rtcDeinit();
		}
		lib.rtcInit(conf.config);
		libInited = true;
		
		// Registers for the calculated internal temperature when msm_temp is 1, or msm_temp is 3
		// with weight_temp 1 or 3; handleEvent(null) then pushes the current value immediately
		// instead of waiting for the first event.
		if(conf.msm_temp == 1) {
			// hook to be updated from Settings MSM
			String topics[] = new String[] {"com/zennotec/settings/CALCULATED_INTENRAL_TEMP"};
            Hashtable props = new Hashtable(2);
            props.put(EventConstants.EVENT_TOPIC, topics);
			tempListener = Activator.ctx.registerService(EventHandler.class.getName(),
	                            this,
	                            props);
			// and send initial state to lib
			handleEvent(null);
		} else 
		if(conf.msm_temp == 3 && (conf.weight_temp == 1 || conf.weight_temp == 3)) {
			// hook to be updated from Settings MSM
			String topics[] = new String[] {"com/zennotec/settings/CALCULATED_INTENRAL_TEMP"};
            Hashtable props = new Hashtable(2);
            props.put(EventConstants.EVENT_TOPIC, topics);
			tempListener = Activator.ctx.registerService(EventHandler.class.getName(),
	                            this,
	                            props);
			// and send initial state to lib
			handleEvent(null);			
		}
	    
		readInitialDatapoints();
	}
    
	/**
	 * Tears down in reverse of setup: event listener, GUI, library listeners, library, then
	 * configuration.
	 */
	public void stopApp() {
		if(tempListener != null) {
			tempListener.unregister();
			tempListener = null;
		}
		
		gui.release();
		
		// Passing null detaches this object so the library no longer calls back after stop.
		lib.addDPChangedListener(null);
		lib.addDPExtReadListener(null);
		
		if(libInited) {
			lib.rtcDeinit();
		}
		conf.release();
	}
    
    /**
     * Entry point for datapoint values from the bus, where dpId is in bus numbering. Most cases
     * update local state and then fall out of the switch to the generic write at the end; the
     * temperature cases return early after their own scaled write.
     */
    public void handleRequest(int dpId, Object value) {
    	if(Logger.log_console) {
    		System.out.println("KNX Received DP dpInd: "+DPMap.getDPName(DPMap.convertIPP2Lib(dpId))+" value: "+value);
    	}
    	// sanity first
    	if(value instanceof Double) {
    		double val = ((Double)value).doubleValue();
    		if(val < -10 || val > 60) {
    			return;
    		}
    	}
    	switch(dpId) {
    	case 44:
    		cf_enabled = ((Boolean)value).booleanValue();
    		gui.setControlFrameEnabled(cf_enabled);
    		break;
    	case 32:
    		// into units
    		boolean isFahrenheit = ((Boolean)value).booleanValue();
    		conf.setTemperatureUnit(isFahrenheit);
    		// GUI state updated here to show new units
    		gui.switchToFahrenheit(isFahrenheit);
			break;
    	case 4:
    		on_off = ((Boolean)value).booleanValue();
    		evaluateCurrentState();
    		break;
    	case 11:
    		opmode_override = ((Number)value).intValue() > 0;
    		if(opmode_override) {
    			opmode = ((Number)value).intValue();
    		}
    		evaluateCurrentState();
    		break;
    	case 8:
    		malfunction_external_temp = ((Boolean)value).booleanValue();
    		evaluateCurrentState();
    		break;
    	case 12:
    		window_contact = ((Boolean)value).booleanValue();
    		evaluateCurrentState();
    		break;
    	case 29:
    		condensate_alert = ((Boolean)value).booleanValue();
    		evaluateCurrentState();
    		break;
    	case 13:
    		presence_detector = ((Boolean)value).booleanValue();
    		evaluateCurrentState();
    		break;
    	case 18:
    		fan_manual = ((Boolean)value).booleanValue();
    		gui.fanLevelChanged(getFanLevel());
    		break;
    	case 40:
    		fan_level = ((Number)value).intValue();
    		gui.fanLevelChanged(getFanLevel());
    		break;
    	case 34:
    		// A setpoint value is only taken over for display while in comfort state 8; otherwise
    		// it is still forwarded to the library below.
    		if(current_state != 8) {
    			break;
    		}
    		temperature = ((Double)value).doubleValue();
    		gui.temperatureChanged(temperature);
    		break;
    	case 36:
    		rio_current_setpoint_step_res = ((Number)value).intValue();
    		break;
    	case 42:
    		int val = ((Number)value).intValue();

    		// Status byte decoding: bit 6 clear with bit 5 set is heating, both clear is cooling,
    		// bit 5 alone gives the operation, bit 4 the dewpoint alert. E.g. 0x22 (bits 5 and 1)
    		// yields heating, operation 1, no alert and opmode 2.
    		isHeating = !KnxUtil.isBitSet(val, 6) && KnxUtil.isBitSet(val, 5);
        	isCooling = !KnxUtil.isBitSet(val, 6) && !KnxUtil.isBitSet(val, 5);
        	heating_cooling_operation = KnxUtil.isBitSet(val, 5)?1:0;
        	dewpoint_alert = KnxUtil.isBitSet(val, 4);
        	
        	// Highest set bit among 3..0 wins, so bits 3 and 0 together give opmode 4.
        	if(KnxUtil.isBitSet(val, 3)) {
        		opmode = 4;
        	} else if(KnxUtil.isBitSet(val, 2)) {
        		opmode = 3;
        	} else if(KnxUtil.isBitSet(val, 1)) {
        		opmode = 2;
        	} else if(KnxUtil.isBitSet(val, 0)) {
        		opmode = 1;
        	} else {
        		opmode = 0;
        	}
        	
    		evaluateCurrentState();
    		
    		gui.setFanControlAvailable(isFanControlAvailable());
    		gui.fanLevelChanged(getFanLevel());
    		
    		gui.setHeatingCoolingOperation(heating_cooling_operation);
    		gui.setHeatingCoolingStatus(getHeatingCoolingStatus());
			break;
    	case 5:
    		// Rounds and optionally displays the current temperature, then continues into the
    		// following cases so the same value is also written to the library.
    		currentTemperature = DPMap.roundTempDouble(((Double)value).doubleValue());
    		if(conf.show_current_temp) {
        		gui.currentTemperatureChanged(currentTemperature);
    		}
    		// falls through to forward the rounded value to the lib
    	case 6:
    	case 7:
    	case 30:
    		// Temperatures go to the library as hundredths, e.g. 21.5 becomes 2150, with sender 1.
    		// If there is no library mapping the break reaches the generic write, which finds no
    		// mapping either and writes nothing.
    		int libId = DPMap.convertIPP2Lib(dpId);
    		if(libId != -1) {
    			double temp = DPMap.roundTempDouble(((Double)value).doubleValue());
    			lib.rtcWriteDP(libId, (int)(temp*100), (byte) 1);
    			return;
    		}
    		break;
    	}
    	// and through
    	int libId = DPMap.convertIPP2Lib(dpId);
    	if(libId != -1) {
    		lib.rtcWriteDP(libId, DPMap.convertData(value), (byte) 1);
    	}
    }

    protected int getEnabledDatapoint() {
    	return 44;
    }

	/**
	 * Local user actions: send to the bus only when the datapoint has a transmit flag in the
	 * configuration, and always write to the library with sender 2.
	 */
	private void sendToLIB(int dpId, int dpValue) {
		if(DPMap.hasTransmitFlag(dpId, conf)) {
			sendRequest(DPMap.convertLib2IPP(dpId), DPMap.convertData(dpValue, dpId, conf));
		}
		// Sender 2 differs from 0, so DPUpdated ignores any notification this write may trigger.
		lib.rtcWriteDP(dpId, dpValue, (byte) 2);
	}
	
	/**
	 * Library callback with dpId in library numbering; reads the current raw value and mirrors it
	 * into local state.
	 */
	public void DPUpdated(int dpId, byte senderId, boolean condition, long pTag) {
		// Only notifications with sender 0 are processed; writes made by handleRequest (1) and
		// sendToLIB (2) use other senders.
		if(senderId != 0) {
			return;
		}
		int value = lib.rtcReadDP(dpId);
		if(Logger.log_console) {
			System.out.println("GUI Received DP dpInd: "+DPMap.getDPName(dpId)+
					" senderId: "+senderId+
					" condition: "+condition+
					" pTag: "+pTag+
					" value: "+value);
		}
		// Forwarded to the bus only when a mapping exists and condition is true;
		// evaluateCurrentState passes false so its internal refresh never reaches the bus.
		int knxId = DPMap.convertLib2IPP(dpId);
		if(knxId != -1 && condition) {
			sendRequest(knxId, DPMap.convertData(value, dpId, conf));
		}
		switch(dpId) {
		case 5:
    		on_off = ((Boolean)DPMap.convertData(value, dpId, conf)).booleanValue();
    		evaluateCurrentState();
			// KNX part ...
    		dps_received |= RIO_ON_OFF_rec;
    		if(dps_received==dps_max && conf.substation==1) {
    			sendPersistedDPs();
    		}
			break;
		case 13:
    		opmode_override = ((Number)DPMap.convertData(value, dpId, conf)).intValue() > 0;
    		if(opmode_override) {
    			opmode = ((Number)DPMap.convertData(value, dpId, conf)).intValue();
    		}
    		evaluateCurrentState();
			break;
		case 9:
    		malfunction_external_temp = ((Boolean)DPMap.convertData(value, dpId, conf)).booleanValue();
    		evaluateCurrentState();
			break;
		case 11:
			// KNX part ...
    		dps_received |= RIO_CURRENT_SETPOINT_rec;
    		if(dps_received==dps_max && conf.substation==1) {
    			sendPersistedDPs();
    		}
    		evaluateCurrentState();
			break;
		case 20:
    		fan_manual = ((Boolean)DPMap.convertData(value, dpId, conf)).booleanValue();
    		gui.fanLevelChanged(getFanLevel());
			break;
		case 40:
    		rio_current_setpoint_step_res = ((Number)DPMap.convertData(value, dpId, conf)).intValue();
			break;
		case 44:
    		fan_level = ((Number)DPMap.convertData(value, dpId, conf)).intValue();
    		gui.fanLevelChanged(getFanLevel());
			break;
		case 38:
    		// Setpoint updates the display only in comfort state 8, matching the bus path.
    		if(current_state != 8) {
    			break;
    		}
    		temperature = ((Double)DPMap.convertData(value, dpId, conf)).doubleValue();
    		gui.temperatureChanged(temperature);
			break;
		case 6:
    		currentTemperature = ((Double)DPMap.convertData(value, dpId, conf)).doubleValue();
    		if(conf.show_current_temp) {
    			gui.currentTemperatureChanged(currentTemperature);
    		}
			break;
		case 46:
    		// Same status byte decoding as the bus path, except the fan level is not refreshed
    		// here.
    		int val = ((Number)DPMap.convertData(value, dpId, conf)).intValue();
    		
    		isHeating = !KnxUtil.isBitSet(val, 6) && KnxUtil.isBitSet(val, 5);
        	isCooling = !KnxUtil.isBitSet(val, 6) && !KnxUtil.isBitSet(val, 5);
        	heating_cooling_operation = KnxUtil.isBitSet(val, 5)?1:0;
        	dewpoint_alert = KnxUtil.isBitSet(val, 4);
        	
        	if(KnxUtil.isBitSet(val, 3)) {
        		opmode = 4;
        	} else if(KnxUtil.isBitSet(val, 2)) {
        		opmode = 3;
        	} else if(KnxUtil.isBitSet(val, 1)) {
        		opmode = 2;
        	} else if(KnxUtil.isBitSet(val, 0)) {
        		opmode = 1;
        	} else {
        		opmode = 0;
        	}
        	
    		evaluateCurrentState();
    		
    		gui.setFanControlAvailable(isFanControlAvailable());
    		
    		gui.setHeatingCoolingOperation(heating_cooling_operation);
    		gui.setHeatingCoolingStatus(getHeatingCoolingStatus());
    		break;
		}
	}
	
	private void readInitialDatapoints() {
	}

	/**
	 * Builds a diagnostic snapshot with numbered property names, presumably so they sort in
	 * display order; all values are rendered as strings.
	 */
	public StateNode getState() {
		StateNode snRTC = new StateNode();
		
		snRTC.setName("CP-RTC");
		// Angle brackets in the headline are replaced with parentheses in the snapshot.
		snRTC.setProperty("01. headlineText", getHeadlineText().replace('<', '(').replace('>', ')'));
		snRTC.setProperty("02. isFahrenheit", ""+isFahrenheit());
		snRTC.setProperty("03. currentState", getCurrentStateS());
		
		snRTC.setProperty("04. isEcoStateAvailable", ""+isEcoStateAvailable());
		snRTC.setProperty("05. isFanControlAvailable", ""+isFanControlAvailable());
		snRTC.setProperty("06. isHeatCoolControlAvailable", ""+isHeatCoolControlAvailable());
		
		snRTC.setProperty("07. heatingCoolingOperation", getHeatingCoolingOperationS());
		snRTC.setProperty("08. heatingCoolingStatus", getHeatingCoolingStatusS());
		snRTC.setProperty("09. temperature", ""+getTemperature());
		snRTC.setProperty("10. fanLevel", ""+getFanLevel());
		
		snRTC.setProperty("11. cfEnabled", ""+isControlFrameEnabled());
		return snRTC;
	}

    /**
     * Derives current_state from the flags by priority: malfunction, waiting for setpoint on
     * substation 1, operating-mode override, condensate, dewpoint, window, off, presence, then the
     * plain operating mode.
     */
    private void evaluateCurrentState() {
    	
	 	isEcoStateAvailable = !presence_detector;
	 	
		if(malfunction_external_temp) {
			current_state = 1;
			
		} else if((dps_received&RIO_CURRENT_SETPOINT_rec) != RIO_CURRENT_SETPOINT_rec && conf.substation == 1) {
			current_state = 11;
	    	
		} else if(opmode_override){
			// An override with an opmode outside 1..4 leaves current_state unchanged.
			switch(opmode) {
			case 1:
				current_state = 5;
				break;
			case 2:
				current_state = 7;
				break;
			case 3:
				current_state = 6;
				break;
			case 4:
				current_state = 2;
				break;
			default:
				break;
			}
			
		} else if(condensate_alert) {
			current_state = 4;
			
		} else if(dewpoint_alert) {
			current_state = 3;
			
		} else if(window_contact) {
			current_state = 2;
			
		} else if(!on_off) {
			current_state = 0;
    	
		} else if(presence_detector) {
			current_state = 8;
       	
		} else {
			switch(opmode) {
    		case 1:
    			current_state = 8;
    			break;
    		case 2:
    			current_state = 10;
    			break;
    		case 3:
    			current_state = 9;
    			break;
    		case 4:
    			current_state = 2;
    			break;
    		default:
    			current_state = 0;
    			break;
    		}
    	}
    	// and notify
    	gui.currentStateChanged(current_state);
    	gui.setEcoStateAvailable(isEcoStateAvailable);
    	
    	// Entering comfort state re-reads library datapoint 38 through DPUpdated with condition
    	// false, so the displayed setpoint is refreshed without a bus send.
    	if(current_state == 8) {
    		DPUpdated(38, (byte) 0, false, -99);
    	}
	}

    /**
     * Replays stored values through handleRequest as if they came from the bus, at most once until
     * initDefaults resets the flag.
     */
    private void sendPersistedDPs() {
    	if(persisted_dps_sent) {
    		return;
    	}
    	persisted_dps_sent = true;
    	// Null entries are skipped.
    	int[] keys = dpValues.keys;
    	for (int i = 0; i < keys.length; i++) {
    		Object value = dpValues.get(keys[i]);
    		if(value!=null) {
    			handleRequest(keys[i], value);
    			if(Logger.log_console) {
    	    		System.out.println("### sendPersistedDPs DP dpInd: "+DPMap.getDPName(DPMap.convertIPP2Lib(keys[i]))+" value: "+value);
    			}
    		}
    	}
    }

    public void addRTCGUI(RTCGUI gui) {
    	this.gui.addRTCGUI(gui);
    }
    
    public void removeRTCGUI(RTCGUI gui) {
    	this.gui.removeRTCGUI(gui);
    }
    
	public boolean isFahrenheit() {
		return conf.ui_temp_unit == 2;
	}

	public int getCurrentState() {
		return current_state;
	}
	
	private String getCurrentStateS() {
		switch(current_state) {
		case 0:
			return "OFF_STATE";
		case 2:
			return "ANTIFREEZE_STATE";
		case 1:
			return "MALFUNCTION_STATE";
		case 3:
			return "DEWPOINT_STATE";
		case 4:
			return "CONDENSE_STATE";
		case 5:
			return "COMFORT_OVERRIDE_STATE";
		case 7:
			return "STANDBY_OVERRIDE_STATE";
		case 6:
			return "ECO_OVERRIDE_STATE";
		case 8:
			return "COMFORT_STATE";
		case 10:
			return "STANDBY_STATE";
		case 9:
			return "ECO_STATE";
		case 11:
			return "NOT_INITIALIZED_STATE";
		default:
			return "UNKNOWN: "+current_state;
		}
	}
	
	/**
	 * GUI-driven state change. State 0 switches off; any other state first switches on if the
	 * current state is 0. Only states 8 and 9 also send an operating mode (1 and 3) to library
	 * datapoint 12; other states change only the local value.
	 */
	public void setCurrentState(int state) {
		if(state == 0) {
			current_state = 0; // pseudo-setting
			on_off = false;
			sendToLIB(37, 0);
			
		} else {
			// Checked before current_state is overwritten, so on is sent only when leaving the off
			// state.
			if(current_state == 0) {
				on_off = true;
				sendToLIB(37, 1);
			}
			current_state = state;
			
	    	switch(current_state) {
	    	case 8:
	    		sendToLIB(12, 1);
	    		break;
	    	case 9:
	    		sendToLIB(12, 3);
	    		break;
	    	}
		}
		
		// and notify
		gui.currentStateChanged(current_state);
	}

	public int getHeatingCoolingOperation() {
		return heating_cooling_operation;
	}
	
	private String getHeatingCoolingOperationS() {
		return heating_cooling_operation == 0?"COOLING_OPERATION":"HEATING_OPERATION";
	}

	public void setHeatingCoolingOperation(int oper) {
		sendToLIB(41, oper==1?1:0);
		gui.setHeatingCoolingOperation(oper);
	}

	public boolean isControlFrameEnabled() {
		return cf_enabled;
	}

	public String getHeadlineText() {
		return getLocalizer().getLocalizedConfigProperty(id+".HEADLINE_TEXT", "Default.Headline", "<Headline>");
	}

	public boolean isEcoStateAvailable() {
		return isEcoStateAvailable;
	}

	/**
	 * On substation 2 the UI configuration flags decide; otherwise fan control exists when the
	 * main or additional heating or cooling control type is 5, chosen by the current operation.
	 */
	public boolean isFanControlAvailable() {
		if(heating_cooling_operation == 1) {
			return conf.substation==2 ? conf.ui_fan_cntrl_heat : 
				(conf.heat_cntrl_type == 5 || conf.add_heat_type == 5);
		} else {
			return conf.substation==2 ? conf.ui_fan_cntrl_cool : 
				(conf.cool_cntrl_type == 5 || conf.add_cool_type == 5);
		}
	}

	public boolean isHeatCoolControlAvailable() {
		// Available when substation 2 enables it in the UI, or whenever toggle_heat_cool is 3.
		return (conf.substation==2 && conf.ui_toggle_heat_cool) || conf.toggle_heat_cool == 3;
	}

	/**
	 * Returns 1 heating, -1 cooling, 0 idle; heating wins if both flags were set.
	 */
	public int getHeatingCoolingStatus() {
		return isHeating?1:(isCooling?-1:0);
	}
	
	private String getHeatingCoolingStatusS() {
		switch(getHeatingCoolingStatus()) {
		case -1:
			return "COOLING_STATUS";
		case 0:
			return "IDLE_STATUS";
		}
		return "HEATING_STATUS";
	}
	public double getTemperature() {
		return temperature;
	}
	
	public boolean showCurrentTemperature() {
		return conf.show_current_temp;
	}

	public double getCurrentTemperature() {
		return currentTemperature;
	}

	/**
	 * Steps are relative to the last step value received from the bus or library, e.g. a stored 2
	 * sends 3.
	 */
	public void tempUp() {
		sendToLIB(39, rio_current_setpoint_step_res+1);
	}

	public void tempDown() {
		sendToLIB(39, rio_current_setpoint_step_res-1);
	}

	/**
	 * Encodes fan display: -2 when fan control is unavailable, -1 for automatic mode, otherwise
	 * the manual level.
	 */
	public int getFanLevel() {
		if(!isFanControlAvailable()) {
			return -2;
		}
		if(!fan_manual) {
			return -1;
		}
		return fan_level;
	}
	
	public void fanUp() {
		if(!fan_manual) {
			// In automatic mode up sends 0 and down sends 255.
			sendToLIB(43, 0);
		} else {
			sendToLIB(43, fan_level+1);
		}
	}

	public void fanDown() {
		if(!fan_manual) {
			sendToLIB(43, 255);
		} else {
			// Going down from level 0 sends 255 rather than -1.
			sendToLIB(43, fan_level==0?255:fan_level-1);
		}
	}

    /**
     * Ignores the event contents and re-reads the calculated internal temperature, defaulting to
     * 20 when system settings are absent, so handleEvent(null) is valid; sent in hundredths to
     * library datapoint 10.
     */
    public void handleEvent(Event ev){
        double temp = DPMap.roundTempDouble(Activator.sysSettings!=null?Activator.sysSettings.getCalculatedInternalTemperature():20);
        sendToLIB(10, (int)(temp*100));
    }

    /**
     * Library request for a value from outside; translated to a bus read request when the
     * datapoint has a bus mapping, otherwise ignored.
     */
    public void onExternalRead(int dpInd) {
    	// search KNX part
    	int knxId = DPMap.convertLib2IPP(dpInd);
    	if(Logger.log_console) {
			System.out.println("GUI Received onExternalRead: "+DPMap.getDPName(dpInd)+" will send on: "+knxId);
		}
    	if(knxId != -1) {
    		sendReadRequest(knxId);
    	}
    }
}
