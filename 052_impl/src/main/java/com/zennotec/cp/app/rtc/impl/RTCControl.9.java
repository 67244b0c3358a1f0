package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

/**
 * RTC Control implementation.
 * <p>
 * Here is the main controlling logic, the control timer is also
 * implemented in this class.<p>
 */
public class RTCControl
  extends ApplicationWrapperCF
  implements RTCActionListener, SystemSettingsProvider
{
  /**
   * The temp. display sensor.
   */
  public byte temp_dsp_sen;

  /**
   * The display mode.
   */
  public byte dsp_mode;

  /**
   * The controlling mode.
   */
  public byte cntrl_mode;

  /**
   * Heating/cooling toggle mode.
   */
  public byte toggle_head_cool;

  /**
   * Heating control.
   */
  public boolean heat_cntrl;

  /**
   * Heating status.
   */
  public boolean heat_status;

  /**
   * Heating control type.
   */
  public byte heat_cntrl_type;

  /**
   * Heating 2 step hysteresis.
   */
  public double heat_2step_hyst;

  /**
   * Heating PWM mode.
   */
  public byte heat_pwm_mode;

  /**
   * Heating control variable cycle time.
   */
  public byte heat_cont_cycl;

  /**
   * Heating control variable mode.
   */
  public byte heat_cont_mode;

  /**
   * Heating FAN Stages cycle time.
   */
  public byte heat_fan_cycl;

  /**
   * Heating FAN Stages mode.
   */
  public byte heat_fan_mode;

  /**
   * Additional Heating existance.
   */
  public boolean add_heat;


  /**
   * Additional Heating setpoint
   */
  public double add_heat_setp;
  
  /**
   * Additional Heating hysteresis
   */
  public double add_heat_hyst;

  /**
   * Cooling control.
   */
  public boolean cool_cntrl;

  /**
   * Cooling status.
   */
  public boolean cool_status;

  /**
   * Cooling control type.
   */
  public byte cool_cntrl_type;

  /**
   * Cooling 2 step hysteresis.
   */
  public double cool_2step_hyst;

  /**
   * Cooling PWM mode.
   */
  public byte cool_pwm_mode;

  /**
   * Cooling control variable cycle time.
   */
  public byte cool_cont_cycl;

  /**
   * Cooling control variable mode.
   */
  public byte cool_cont_mode;

  /**
   * Cooling FAN Stages cycle time.
   */
  public byte cool_fan_cycl;

  /**
   * Cooling FAN Stages mode.
   */
  public byte cool_fan_mode;

  /**
   * Additional cooling existance.
   */
  public boolean add_cool;

  /**
   * Additional cooling setpoint.
   */
  public double add_cool_setp;
  
  /**
   * Additional cooling hysteresis
   */
  public double add_cool_hyst;
  
  /**
   * RTC Full screen view.
   */
  public RTCFullScreenView screenView;

  /**
   * Status bar view
   */
  public RTCStatusBar rtcStatus;

  /**
   * The RTC timer, re-armed on every invocation of the algorythm.
   */
  RTCTimer rtcTimer = null;

  /**
   * The PWM timer, responds when pwm cycle comes.
   */
  PWMOutput pwmTimer = null;

  /**
   * The real heating-cooling status.
   */
  public int real_heat_cool = -1;

  /**
   * The last saved status of the heating/cooling toggle status.
   */
  public int status_heat_cool;

  /**
   * The buffered status of the heating/cooling toggle status.
   */
  public int bufferedHeatCool = -1;

  /**
   * The integration output.
   */
  public double Ioutput = 0;

  /**
   * The active mode.
   */
  public int currentMode;

  /**
   * Indicates the party mode.
   * <ul>
   * <li><code>true</code> - party mode is on.
   * <li><code>false</code> - party mode is off.
   * </ul>
   */
  public boolean partyMode = false;

  /**
   * Setpoint comfort modes cooling.
   */
  public double scomf_cool;

  /**
   * Setpoint comfort modes heating.
   */
  public double scomf_heat;

  /**
   * Setpoint standby modes cooling.
   */
  public double sstandby_cool;

  /**
   * Setpoint standby modes heating.
   */
  public double sstandby_heat;

  /**
   * Setpoint night modes cooling.
   */
  public double snight_cool;

  /**
   * Setpoint night modes heating.
   */
  public double snight_heat;

  /**
   * Setpoint frost modes heating.
   */
  public double sfrost_heat;

  /**
   * Setpoint frost modes cooling.
   */
  public double sheat_cool;

  /**
   * The current temperature.
   */
  public double actualTemperature = Float.MIN_VALUE;

  /**
   * The temperature value when the <code>invokeAlg()</code> last
   * acted.
   */
  public double lastInvokeTemperature = Float.MIN_VALUE;

  /**
   * Outside temperature when the <code>invokeAlg()</code> last
   * acted.
   */
  public double lastOutsideTemperature = Float.MIN_VALUE;

  /**
   * The actual setpoint.
   */
  public double actualSetpoint = Float.MIN_VALUE;

  /**
   * The previous output value of the heating.
   */
  public byte lastHeatOutput = -1;

  /**
   * The previous output value of the cooling.
   */
  public byte lastCoolOutput = -1;

  /**
   * Sychronizes the runs of the algorythm, which read and set
   * <code>actualSetpoint</code> and <code>actualTemperature</code>.
   */
  private Object PIGuard = new Object();

  /**
   * Current state of the fan.
   */
  private int fanStatus = -1;

  /**
   * The outside temperature.
   */
  public double outsideTemperature;

  /**
   * The state history.
   */
  private StateHistory stateHistory;

  /**
   * The last reported states per filter.
   */
  private Hashtable oldStates = new Hashtable(15);

  /**
   * <CODE>true</CODE> if the ET alarm is armed.
   */
  private boolean etAlarm = false;

  /**
   * <CODE>true</CODE> while the configuration is being initialized.
   */
  private boolean initializingConfig = false;

  /**
   * The <CODE>Activator</CODE> object.
   */
  private Activator activator;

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
  public void invokeAlg() {
    synchronized (PIGuard) {
      if (initializingConfig) {
	return;
      }

      // repeat timer
      if (rtcTimer != null) {
	Timer tim = activator.timer();
	tim.removeListener(rtcTimer, 0);
	tim.addNotifyListener(rtcTimer, 5, 0, 28000L, 0);
      }

      if (AlgLogger.isDebugOn()) {
	algdebug("Algorythm invoked for instance " + this);
      }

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
      if (real_heat_cool != 2) {
	outsideCorrection = 0.0;
      }

      double newSetpoint = calculateActualSetpoint(outsideCorrection);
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

  private boolean last2StepHeat = false;
  private boolean last2StepCool = false;

  /**
   * Calculates the 2 step output value
   * @return true if the, output is active
   */
  private boolean calculate2StepOutput() {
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
      if (cool_cntrl_type == 1
	  && (actualTemperature > max + cool_2step_hyst + outsideCorrection 
	      || old_status_heat_cool == 2 && actualTemperature >= max - cool_2step_hyst + outsideCorrection)) {
	status_heat_cool = 2;
	return status_heat_cool != old_status_heat_cool;
      }
    }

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
    lastHeatOutput = -1; // make sure this is send
    lastCoolOutput = -1;
    Ioutput = 0;
    boolean send = false;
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

}
