package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.timer.TimerListener;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

	public boolean dewpoint = false;
	public boolean condense = false;
	
	public int party_time;
	public byte temp_dsp_sen;		// 1 = internal, 2 = bus master, 3 = bus slave
	
	public byte temp_dsp_adj;		// 1-byte, 02: relativ
	public byte op_mode_shift; 		// 1-byte Operating mode setzen
	public byte cntrl_mode; 		// 1-byte Controller mode 0: heating / cooling 1: heating only 2: cooling only
	
	public byte base_setp_select; 	// 1 = base setpoint with offsets, 2 = individual setpoints
	public double base_setp_heat;	// 2-byte Heizung: Basis Setpoint

	public double dec_heat_standby;	// 2-byte Heizung: Absenkung Standby
	public double dec_heat_night; 	// 2-byte Heizung: Absenkung Nacht
	public double setp_frost;		// 2-byte Heizung: Setpoint Frostschutz
	public double base_setp_cool;	// 2-byte Kuehlung: Basis Setpoint
	public double inc_cool_standby;	// 2-byte Kuehlung: Anhebung Standby
	public double inc_cool_night;	// 2-byte Kuehlung: Anhebung Nacht
	public byte setp_heat;
	public double  setp_heat_comf;	// 2-byte Heizung: Sollwert Komfort
	public double setp_heat_standby;// 2-byte Heizung: Sollwert Standby
	public double setp_heat_night; 	// 2-byte Heizung: Sollwert Nacht
	public double setp_frost_dwnl;	// 2-byte Heizung: Sollwert Frost-/Hitzeschutz Betrieb
	public double setp_cool_comf;	// 2-byte Kuehlung: Sollwert Komfort
	public double setp_cool_standby;// 2-byte Kuehlung: Sollwert Standby
	public double setp_cool_night;	// 2-byte Kuehlung: Sollwert Nacht
	public double setp_heat_indvl;	// 2-byte Heizung: bei Kuehlen: Sollwert Heizen bei Flow-temp-sens
	public byte setp_range;			// 1-byte Sollwertschieber Bereich
	public byte setp_max;			// 1-byte Max. Sollwert der Ebene KG/HG
	public byte setp_min;			// 1-byte Min. Sollwert der Ebene WW/KW
	public boolean cool_status;
	public byte dew;		// 0 = no dewpoint alg, 1 = dewpoint alg, n.a. 2 = dewpoint alg, n.a. 3 = turn off cool  
	public byte conclt;		// 0 = no condense alg, 1 = condense alg, to AC10 2 = condense alg, to AC11 3 = turn off cool
	
	// fancoil variables
	FanCoilTimer fanCoilTimer = null;
	
	public int real_heat_cool = -1; // 2 = cooling, 1 = heating, 0 = prevent mode switch
	public int status_heat_cool;

	public int currentMode;
	public int prePartyMode = 1; // comfort
	public int preManualMode = 1; // comfort
	public int preOverrideMode = 1; // comfort
	
	public boolean partyMode = false;
	public boolean overrideMode = false;
	public PartyTimer ptimer;
	
	class PartyTimer implements TimerListener {
		public PartyTimer() { }
		public void timer(int action) {
        	partyMode = false;
            setCurrentMode(prePartyMode, true, true);
        }
	}
	
	public RTCFullScreenView screenView;
	private StateHistory stateHistory;
	private Activator activator;
	private byte fanStageMode;
	
	// modes: 1 = comfort, 2 = standby, 3 = night, 4 = off, 5 = manual heating, 6 = manual cooling, 7 = frost, 17 = party
	// values of 1000 and above switch on override mode
	private synchronized void setCurrentMode(int newMode, boolean updateUI, boolean updateEIB, boolean resetParty) {
		if (Logger.isDebugOn())
			debug("setCurrentMode:" + newMode + " updateUI:" + updateUI + " updateEIB:" + updateEIB);
		if (Logger.isDebugOn())
			debug("partyMode : " + partyMode);
        
		// While override is active, a normal request only replaces the mode to return to, and the
		// method exits before anything else changes. Only a value of 1000 or more gets through.
		if (overrideMode && newMode < 1000) { // override mode must be disabled to exit
			preOverrideMode = newMode;
			return;
		}

		// A value of 1000 or more carries the override flag in its thousands. For example, 1003
		// means night under override.
		if (overrideMode && newMode >= 1000) { // strip off thousands
			newMode = newMode - 1000;
		}

		// Entering override keeps the current mode as the one to return to and greys out every
		// mode button on the screen.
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
		
		if (fanCoilTimer != null) {
			if (Logger.isOn())
				Logger.debug("Stopping fanCoilTimer", ((DefaultCPConfigurable) this).id);
			fanCoilTimer.stop();
			fanCoilTimer = null;
		}
		
		// With resetParty false, a running party timer is kept. The nested call at line 132
		// depends on this so that it does not cancel the timer created just before it.
		if (ptimer != null && resetParty) {
            if (activator.timer() != null)
                activator.timer().removeListener(ptimer, 0);
            else
            	Logger.error("Timer service not available.", new Exception());
			ptimer = null;
		}

		if (newMode == 17) { // party
			// A party_time of zero starts no timer and no comfort switch, but the party state is
			// still recorded and the method goes on with mode 17.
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
				// Party runs as comfort. The nested call must not reset the party, so its timer
				// stays. partyMode is set again afterwards so the party stays marked once that
				// call returns.
				setCurrentMode(1, true, updateEIB, false);
				partyMode = true;
			}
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
	        // Frost falls through to the off case and is stored as 4 from here on. Later checks
	        // for 7 only matter for callers that reach them without this switch.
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
        	// op_mode_shift 1 skips the three mode bits, and 2 skips the mode status byte. Any
        	// other value sends both.
        	if (op_mode_shift != 1) {
        		// update 3 operation mode bits
    			try {
    				switch (newMode) {
    					// Bits 2, 1 and 0 encode the mode: comfort 001, standby 000, night 010,
    					// off/frost 100. Manual modes send nothing here.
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
        	if (op_mode_shift != 2) {
        		// update operation mode status
    			try {
    				// Status values are comfort 1, standby 2, night 3, off/frost 4. Any other mode
    				// leaves val at 0, and nothing is sent.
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

		// This must run while currentMode still holds the previous mode.
		setBaseSetpointsForSlaves(newMode); // call this before set currentMode!
        
		// switch modes
		if (newMode == 5 || newMode == 6) { // manual mode off -> on
        	// The manual-mode flag on 32 is sent only on a transition, judged against the old
        	// currentMode. That is why this block must come before currentMode is assigned.
        	if (currentMode != 5 && currentMode != 6) {
        		sendIfDifferent(32, Boolean.TRUE);
        	}
        } else if (currentMode == 5 || currentMode == 6) { // manual mode on -> off
        	sendIfDifferent(32, Boolean.FALSE);
        }

        // remember the premanual mode
        if (!(newMode == 5) && !(newMode == 6)) {
        	preManualMode = newMode;
        	if (Logger.isOn())
        		Logger.debug("preManualMode: " + preManualMode, ((DefaultCPConfigurable) this).id);
        }

        // cooling shutoff logic
        if ((real_heat_cool == 2) && ((dewpoint && (dew == 3)) || (condense && (conclt == 3)))) {
        	// This applies only while cooling with a dewpoint or condensation cut-off setting of
        	// 3. Entering off/frost sets output 31, and leaving it sends zero cooling and clears
        	// 31. Each change goes to the bus only when cool_status is set.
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
		// Everything from here on sees the new mode, so all transition checks must stay above this
		// point.
		saveCurrentMode();
        setRanges(newMode);
        setFanCoil(newMode);
		setDeadzone(newMode);
		setSliderValues(newMode);
		if (newMode == 5 || newMode == 6) {
			stateHistory.addState(11); // fan state
			stateHistory.addState(13); // heating / cooling state
			int newFan = fanStageMode;
			if (newMode == 5) {
				status_heat_cool = 1;
				// Switching manual direction toggles the heating/cooling output once. The fan
				// resets to 0 only when the direction actually changes.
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
		
		// In bus master or slave mode, the shown temperature is cleared with the Float.MIN_VALUE
		// marker until a new reading arrives.
		if (temp_dsp_sen == 2 || temp_dsp_sen == 3) // master or slave mode
			setTemperatureDisplay(1.401298464324817e-45); // marker for no temperature

		// set new state of party visibility
		if (resetParty && newMode != 17)
			partyMode = false;        
		if (!partyMode)
			stateHistory.removeState(18);

		if (screenView != null) {
			// set party mode button visible
			boolean pbVisible = false;
			// This is read as (party_time set and mode night, off or party) or party already
			// running. Override always hides the button.
			if (party_time != 0 && (newMode == 3 || newMode == 4 || newMode == 17) || partyMode) 
				pbVisible = true;
			screenView.enableParty(pbVisible && !overrideMode);
			screenView.toggleParty(partyMode);
		}
		
		// set new state of calculator depending on new mode
		invokeAlg();
		stateHistory.addState(getModeState(newMode));
		
		// Off/frost adds an extra state when one applies. Otherwise states 4 and 3 are removed.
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
		// Relative units apply only with base setpoint plus offsets and temp_dsp_adj 2. In that
		// case the standby and night values are offsets, not absolute temperatures.
		boolean relativeUnits = (base_setp_select == 1) && (temp_dsp_adj == 2);
		double heatingTemp = getHeatingTemp(mode, relativeUnits);
		double coolingTemp = getCoolingTemp(mode, relativeUnits);
		if (screenView != null) {
	    	if (setp_range == 0) {
	        	screenView.enableHeatingControl(false);
            	screenView.enableCoolingControl(false);
	        } else {
	        	// set heating range
	        	if (heatingTemp != 1.401298464324817e-45) { // only if heating for this mode is given
		        	double hmin = heatingTemp - setp_range;
		        	// The heating range goes setp_range down and at most setp_max up, with 0
		        	// meaning no limit. For example, 21 with range 3 and max 2 gives 18 to 23.
		        	double hmax = heatingTemp + ((setp_max == 0) ? (int)setp_range : (int) Math.min((int)setp_range, (int)setp_max));
		        	if (Logger.isDebugOn())
		        		debug("HEATING SETP range is " + hmin + " <-> " + hmax);
		        	screenView.setHeatingRange((float)hmin, (float)hmax, 0.5F);
	        	}
	        	// set cooling range
	        	if (coolingTemp != 1.401298464324817e-45) { // only if cooling for this mode is given
		        	// The cooling range goes at most setp_min down and the full setp_range up. For
		        	// example, 24 with range 3 and min 2 gives 22 to 27.
		        	double cmin = coolingTemp - ((setp_min == 0) ? (int)setp_range : (int) Math.min((int)setp_range, (int)setp_min));
		        	double cmax = coolingTemp + setp_range;
		        	if (Logger.isDebugOn())
		        		debug("COOLING SETP range is " + cmin + " <-> " + cmax);
		        	screenView.setCoolingRange((float)cmin, (float)cmax, 0.5F);
	        	}
			}
	        // Only standby and night show relative sliders. The heating preset is negated because
	        // it is a decrease.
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

	/**
	 * Returns the heating setpoint for a mode, or the marker when heating is not available or the
	 * mode has no value. Manual modes only get a value with individual setpoints.
	 */
	private double getHeatingTemp(int mode, boolean relativeUnits) {
		if (cntrl_mode == 2)
			return 1.401298464324817e-45; // only cooling
		if (base_setp_select == 1) { // base setpoint with offsets
	    	if (relativeUnits) {
				switch (mode) { // relative levels -dec_heat_standby, -dec_heat_night for standby / night
					case 1: case 17: 
					    return base_setp_heat;
					// In relative units this is the offset below the base, not a temperature. For
					// example, a decrease of 2 gives -2.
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

	/**
	 * Returns the cooling setpoint for a mode, or the marker when cooling is not available or the
	 * mode has no value.
	 */
	private double getCoolingTemp(int mode, boolean relativeUnits) {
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
    					 // Off/frost cooling uses setp_heat when it is non-zero. Otherwise there
    					 // is no cooling setpoint.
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
				    // With individual setpoints, off/frost falls back to the comfort cooling
				    // setpoint when setp_heat_indvl is 0.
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

}
