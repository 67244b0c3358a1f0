package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

/**
 * <pre>
 * Room temperature controller application. It controls a heating/cooling
 * unit alongside optional switchover.
 * </pre>
 */

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

    /**
     * This represents the GUI components of the RTC Application.
     */
    public RTCFullScreenView screenView;
    /**
     * This determines the format of the temperature value. (1 = Celsius, 2 = Fahrenheit)
     */
    public byte temp_unit;
    /**
     * Determines the method of mode switching. (1 = mode value on DP3,
     * 2 = binary values on DP0-DP2)
     */
    public byte op_mode_shift;
    /**
     * Enable evaluation of fan stage (DP11) and fan operation (DP12) telegrams.
     */

    public boolean fan_stage_eval;
    public boolean fan_oprt_eval;
    /**
     * Used to determine where the device gets the base setpoints from.
     */
    public byte base_setp_select;
    /**
     * Flag to distinguish between fixed & absolute setpoints.
     */
    public byte setp_bhv;
    /** 
     * Heating controller configuration variables
     */
    public boolean heat_cntrl;
    public byte heat_cntrl_type;
    public byte heat_fan_stages;
    public boolean heat_fan_man_stage;
    public byte heat_fan_man_bhvr;
    public byte heat_fan_man_off;
    
    /** 
     * Cooling controller configuration variables 
     */
    public boolean cool_cntrl;
    public boolean cool_status;
    
    public byte cool_cntrl_type;
    public byte cool_fan_stages;
    public boolean cool_fan_man_stage;
    public byte cool_fan_man_bhvr;
    public byte cool_fan_man_off;
    /**
     * Dewpoint alarm state received on DP13.
     */
    public boolean dewpoint = false;
    /**
     * Condensation alarm state received on DP14.
     */
    public boolean condense = false;
    /**
     * Determine whether a dewpoint or condensation alarm disables cooling.
     */
    public byte dew,conclt;
    /**
     * Whether a switch to mode 4 is held back while party mode is active.
     */
    public boolean party_sup;
    
    /**
     * 1 = Heating operating, 2 = Cooling operating, -1 initially.
     */
    public int real_heat_cool = -1;
    public  int status_heat_cool;
    public int bufferedHeatCool = -1;
    public double Ioutput=0;
    /**
     * The current mode of the controller. Comfort, night, or frost protection. 
     */
    public int currentMode;
    public int preOverrideMode=1, prePartyMode=1,preManualMode=1;
    public boolean partyMode=false, overrideMode=false;

    public boolean initExternalTemperature = false;
    public  double externalTemperature;
    public boolean initOutsideTemperature = false;
    public double outsideTemperature;

    public byte cntrl_mode;

    public byte toggle_head_cool;
    
    public double rng_insens, rng_heat_cool;
    public double scomf_heat, scomf_cool, sstandby_heat, sstandby_cool, snight_heat; 
    public double snight_cool, sfrost_heat, sheat_cool;
    /**
     * Used to record datapoint changes.
     */
    private StateHistory stateHistory;
    /**
     * Set while the controller is disabled by DP15.
     */
    private boolean disableController = false;
    /**
     * Used to ensure datapoint queueing behaviour.
     */
    private Object dpsync=new Object();
    /**
     * Used to store the current fan status.
     */
    private int fanStatus=-1;
    private byte fanStageMode;
    /**
     * Used to detect if the application has started operations.
     */
    private boolean started=false;
    /**
     * Used to determine if a configuration change was originated locally. 
     */
    private boolean localModification=false;
    /**
     * Determines if an ET has timed out.
     */
    private boolean etAlarm=false;
    /**
     * Used to determine if the current application is enabled or disabled.
     */
    private boolean isCFEnabled=true;
   
    /**
     * Stores the latest update of each datapoint.
     */
    private Hashtable lastValues = new Hashtable(6);

    
    /**
     * Handles one incoming datapoint telegram. The whole body runs under dpsync so telegrams are
     * applied one at a time, and lastValues is updated before any filtering, so even blocked or
     * rejected values become the latest known value of their datapoint.
     */
    public void handleRequest(int dpId, Object data) {
        
        synchronized(dpsync){
            
            /* store the value */
            lastValues.put(new Integer(dpId), data);
        
            // While DP15 has disabled the controller, every datapoint except DP15 itself is stored
            // but not acted on; letting DP15 through is the only way to re-enable processing.
            if(disableController && dpId!=15){
                if(Logger.isDebugOn())
                    debug("Blocking datapoint " +dpId+ "=(" +
                            data.getClass().getName().substring(10) +")"+data +". Controller disabled by DP15.");
                return;
            }
            
            if(Logger.isDebugOn())
                debug("Receiving datapoint " +dpId+ "=(" +
                        data.getClass().getName().substring(10) +")"+data);
            
            if(dpId==0 || dpId==1 || dpId==2 ||
                    dpId==3){
                try{
                    int newMode=0;
                    // mode value on DP3
                    if(dpId==3 && op_mode_shift==1){
                	// DP3 must carry a Long; any other type throws and is only logged by the catch
                	// below. Values outside 1 to 4 are dropped without changing the mode.
                	newMode = ((Long)data).intValue();
                	if(newMode < 1 || newMode > 4)
                	    return;
                    }
                    // binary
                    else if((dpId==0 || dpId==1 ||
                	    dpId==2 ) && op_mode_shift==2){
                	// The three binary inputs are read from lastValues rather than from data, so a
                	// change on one bit is combined with the last known state of the other two. A
                	// bit never received counts as false.
                	boolean dp0Val = ((Boolean)getValueAt(0, Boolean.FALSE)).booleanValue();
                	boolean dp1Val = ((Boolean)getValueAt(1, Boolean.FALSE)).booleanValue();
                	boolean dp2Val = ((Boolean)getValueAt(2, Boolean.FALSE)).booleanValue();
                	
                	// Mapping: all off gives 2, DP0 alone gives 1, DP1 alone gives 3, DP0 with DP1
                	// also gives 1; any combination with DP2 set gives 4.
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
                    
                    // With party suppression configured, a switch to mode 4 during party mode is
                    // not applied now; it is remembered in prePartyMode so it takes effect when
                    // party mode ends.
                    if(partyMode&&newMode==4&&party_sup){
                	prePartyMode=4;
                	return;
                    }
                    // heating manual mode
                    if(currentMode==5){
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
                    // Reached only when no party or manual rule applies. A DP0 to DP2 telegram
                    // under op_mode_shift 1, or a DP3 telegram under op_mode_shift 2, returns
                    // earlier and never changes the mode.
                    setCurrentMode(newMode, true, false);
                    return;
                }
                catch(Exception exc){
                    Logger.error("Exception while switching to the new mode.", exc);
                }
            }
            else if(dpId==5){
                try{
                    Boolean dpt = (Boolean)data;
                    // A true value on DP5 zeroes both outputs first, then clears started before
                    // startRTC(true), so the restart runs as a hard initialisation. A false value
                    // does nothing.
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
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    // A base setpoint telegram is applied only when it keeps the minimum distance
                    // to the opposite setpoint and setpoint changes are allowed. Otherwise it is
                    // dropped silently, apart from debug output. DP6, DP22, DP23 and DP24 are
                    // heating; DP7, DP25, DP26 and DP27 are the matching cooling setpoints for
                    // modes 1 to 4.
                    if(isSetpointInMinRange(1, newPoint, true) && canAdjust(1, true))
                        setBaseSetpoint(1, newPoint, true, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP6", ex); }
                return;
            }
            else if(dpId==7){
                double newPoint=0;
                try{
                    Double dpt = (Double)data;
                    newPoint = dpt.doubleValue();
                    if(isSetpointInMinRange(1, newPoint, false) && canAdjust(1, false))
                        setBaseSetpoint(1, newPoint, false, true, false);
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP7", ex); }
                return;
            }
            else if(dpId==10){
                // DP10 is evaluated only when the heat/cool switchover is configured as buffered
                // (toggle_head_cool 3).
                if(toggle_head_cool!=3 /* only process if configuration=buffered */) return;
                Boolean dpt = (Boolean)data;
                // The requested direction is buffered before the manual-mode checks, so it
                // survives while modes 5 or 6 are active even though it is not applied then.
                bufferedHeatCool = dpt.booleanValue()?1:2;
                if(currentMode==5)return;
                if(currentMode==6)return;
                try{
                    // The accumulated integral output is cleared on every switchover request, even
                    // when the toggle itself is later refused by cntrl_mode or a disabled
                    // controller.
                    Ioutput=0;
                    if(dpt.booleanValue()){
                	// Heating is refused when cntrl_mode is 2 or heating is disabled, and cooling
                	// when cntrl_mode is 1 or cooling is disabled; status_heat_cool is then left
                	// unchanged.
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
                        byte dpv = ((Long) data).byteValue();

                        // Fan stages outside 0 to 5 are dropped. A stage is accepted only if the
                        // active direction uses controller type 4 and the stage does not exceed
                        // that direction's configured fan stage count. For example, with 3 heating
                        // stages configured, stage 4 is ignored while heating.
                        if(dpv<0||dpv>5) return;
                       
                        if(       (status_heat_cool==1 && heat_cntrl_type==4 && heat_fan_stages>=dpv) ||
                                (   ( status_heat_cool==2 &&
                                        cool_cntrl_type==4 && cool_fan_stages>=dpv)) ) {

                            fanStageMode = dpv;           
                            // Stage 0 means fan off, so the fan states 10, 11 and 12 are all
                            // removed from the history instead of a state being added.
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
                		// Clearing the dewpoint alarm re-enables cooling only if canCool also
                		// allows it, so an active condensation alarm still keeps cooling off. The
                		// value is sent only if it differs from the last one.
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
                    Boolean dpt = (Boolean)data;
                    // DP14 mirrors the DP13 logic for the condensation alarm, using history state
                    // 9 and the conclt setting.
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
                    Boolean dpt = (Boolean)data;
                    // DP15 is active-low: false disables the controller and true enables it again.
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
                    Boolean dpt = (Boolean)data;
                    if(screenView!=null){
                        screenView.switchFahrenheit(dpt.booleanValue());
                    }
                    
                    // DP16 true selects Fahrenheit (2) and false selects Celsius (1).
                    // localModification is set before the property is written so the resulting
                    // configuration change can be recognised as originating locally. The value is
                    // stored in both the live configuration and the saved configuration.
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
                    externalTemperature = dpt.doubleValue();
                    initExternalTemperature=true;
                   
                    // The first external temperature after a timeout restarts the timers and sends
                    // false on 36. The alarm timer is rearmed on every telegram, so DP19 must keep
                    // arriving to prevent a new timeout.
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
                    outsideTemperature = dpt.doubleValue();
                    initOutsideTemperature=true;
                    // Outside temperature changes rerun the algorithm only while no external
                    // temperature timeout is active.
                    if(!etAlarm)
                	invokeAlg();
                    return;
                }
                catch(Exception ex){ Logger.error("Exception while receiving from DP20", ex); }
            }
            else if(dpId==22){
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
                    Boolean dpt = (Boolean)data;
		   if (dpt.booleanValue()) {
			// Manual mode 5 is entered only while heating runs with controller type 4 and manual
			// fan staging enabled; mode 6 is the cooling equivalent. If neither condition holds, a
			// true value changes nothing.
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
			// Leaving manual mode returns to the mode stored in preManualMode, unless it is -1.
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
                    byte fanMode = ((Long)data).byteValue();
                    // Fan mode 0 clears the fan status to -1 and removes all fan history states.
                    // Any other value only re-adds the current status if one exists.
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
                    int bValue = ((Long)data).intValue();
                    // Value 0 ends an override, but only if one is active. Values 1 to 4 select
                    // override modes 1001 to 1004, and anything else is ignored.
                    if(bValue==0&&overrideMode){
                        // The GUI buttons and manual modes are re-enabled before the previous mode
                        // is restored.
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
                           
                            // When the override interrupted party mode (17) or a manual mode (5 or
                            // 6), currentMode is first set to the mode that was active before
                            // that, so restoring 17, 5 or 6 records the correct underlying mode.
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
		// DP37 must be a Boolean. Unlike the other branches it has no catch, so a different type
		// propagates to the caller.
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
        // The distance check applies only when cntrl_mode is 3, where heating and cooling both
        // operate. In other control modes every value passes.
        if(cntrl_mode!=3) return true;
        // With independent setpoints, each mode's heating setpoint plus rng_insens must not exceed
        // that mode's cooling setpoint. For example, with a comfort cooling setpoint of 24 and
        // rng_insens 2, a heating value of 22 passes and 22.5 fails.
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
                        // For mode 4 heating, a cooling reference of exactly 0.0 always rejects
                        // the value.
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
    
    private boolean concltDisablesCooling() {
	// Uses the same rule as dewDisablesCooling, applied to the condensation setting.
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
        // The mode and direction are not evaluated; only setp_bhv 1 allows a change.
        if(this.setp_bhv==1) return true;
        return false;
    }
    
}
