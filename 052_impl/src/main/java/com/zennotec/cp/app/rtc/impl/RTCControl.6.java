package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;

/**
  * The room temperature controller application.
  */
public class RTCControl extends ApplicationWrapperCF implements
                RTCActionListener, SystemSettingsProvider {
    public byte temp_dsp_adj;
	
	public byte cntrl_mode;
	public byte msm_temp;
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
	public boolean cool_cntrl;
	
	// disables the heating and cooling controls in the screen view
	public boolean overrideMode = false;
	// while set, stored setpoints are kept on reset
	boolean boot = true;
	
	// setpoints internal variables
	
	public double scomf_cool;
    public double scomf_heat;
	public double sstandby_cool;
	public double sstandby_heat;
	public double snight_cool;
	public double snight_heat;
	public double sfrost_heat;
	public double sheat_cool;
	
	// set when the setpoint was found in the internal variable database
	public boolean mcomfort_cool = false;
	public boolean mcomfort_heat =  false;
	public boolean mstandby_cool = false;
	public boolean mstandby_heat = false;
	public boolean mnight_cool =  false;
	public boolean mnight_heat =  false;
	public boolean mfrost_heat =  false;
	public boolean mheat_cool = false;
	
	public byte msm_ext_wd = -1;
	
	public ETAlarmTimer etAlarmTimer;
	
    public RTCFullScreenView screenView;

    private Activator activator;

    private final String[] DB_SCOMF_HEAT = {null, "scomf_heat"};
	private final String[] DB_SSTANDBY_HEAT = {null, "sstandby_heat"};
	private final String[] DB_SNIGHT_HEAT = {null, "snight_heat"};
	private final String[] DB_SFROST_HEAT = {null, "sfrost_heat"};
	private final String[] DB_SCOMF_COOL = {null, "scomf_cool"};
	private final String[] DB_SSTANDBY_COOL = {null, "sstandby_cool"};
	private final String[] DB_SNIGHT_COOL = {null, "snight_cool"};
	private final String[] DB_SHEAT_COOL = {null, "sheat_cool"};

    private void resetETAlarmTimer() {
            // This uses a non-short-circuit OR, so both sides are always evaluated. A watchdog
            // period of 0 minutes, or msm_temp == 1, means no timer is registered.
            if(msm_temp == 1 | msm_ext_wd == 0) // no watchdog needed
            	return;
            else {
        		if(etAlarmTimer == null)
        			etAlarmTimer = new ETAlarmTimer();
        		if (activator.timer() != null) {
                    // The listener is removed before it is added again, so repeated resets do not
                    // stack duplicate notifications.
                    activator.timer().removeListener(etAlarmTimer,0);
                    // watchdog period is configured in minutes
                    activator.timer().addNotifyListener(etAlarmTimer, 5, 0, 60000L * msm_ext_wd, 0);
                }
                else Logger.error("Timer service not available.", new Exception());	
            }
    }

    private void setSliderValues(int newMode) {
		// Relative display is used only for reference setpoints (BASE_SETP_SELECT == 1) together
		// with temp_dsp_adj == 2. In that case standby and night presets are shown as offsets from
		// the base. Example: standby 19.0 with base 21 gives -2.0.
		boolean relative = base_setp_select==1 && temp_dsp_adj == 2;
		
		switch(newMode) {
	        // Comfort setpoints
	        case 1:
	        // Comfort presets, also used in mode 17, are always absolute, even in relative
	        // display.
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
	        // Modes 4 and 7 share the frost and heat protection presets.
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
        if(screenView != null)
		{
            if(Logger.isDebugOn()) debug("---  sv!= null ----");
            // cntrl_mode 2 means cooling only, so the heating slider is hidden. Otherwise it is
            // enabled unless overrideMode is set.
            if(cntrl_mode != 2) {
	            if(Logger.isDebugOn()) debug(" 1) " + heat_cntrl);
		    	screenView.enableHeatingControl(!overrideMode);
	    	}
		    else screenView.enableHeatingControl(false);
		    if(Logger.isDebugOn()) debug("cntrl_mode != HEATING --> " + (cntrl_mode != 1));
                // cntrl_mode 1 means heating only, so the cooling slider is hidden.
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
		// Float.MIN_VALUE is the smallest positive float, so a stored setpoint that happens to
		// equal it exactly is read as missing. The flag decides in resetSetpoint whether the
		// stored value or the configured one is applied.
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
			// The cycle time is read only when cyclic sending is enabled; otherwise it keeps its
			// previous value.
			setp_cyl_time = ((KApplication)this).getByte("SETP_CYL_TIME", 1, 60, (byte)3);
		}
		
		base_setp_select = ((KApplication)this).getByte("BASE_SETP_SELECT", 1, 2, (byte)1);
		// reference setpoint using delta values
		if(base_setp_select == 1) {
			boolean relative = temp_dsp_adj == 2;
			// base setpoint for heating values
			if(cntrl_mode != 2) {
				// In reference mode, only the comfort and frost setpoints are reset here. Standby
				// and night are held as values derived from comfort.
				base_setp_heat = ((KApplication)this).getByte("BASE_SETP_HEAT", 15, 35, (byte)21);
				// decrease heat standby compared to comfort
				byte temp = ((KApplication)this).getByte("DEC_HEAT_STANDBY", 1, 9, (byte)3);
				// Codes 1..9 map to 0.5 and then 1.0 to 8.0 in whole steps; code 3 gives 2.0. The
				// range check in getByte keeps other codes out, so the previous value would stay.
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
				// Derived from scomf_heat as it stands before the comfort setpoint is reset below,
				// so it uses the stored or previous comfort value. Example: comfort 21.0 with
				// DEC_HEAT_STANDBY 3 (2.0) gives 19.0.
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
				// Like the heating side, this uses scomf_cool before its reset below. Example:
				// comfort 25.0 with INC_COOL_STANDBY 3 (2.0) gives 27.0.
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
				// Values 1..29 are treated as off; only 30..45 give an active heat protection
				// setpoint.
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
			// The heat/cool dead band is read only when both heating and cooling are active.
			if(cntrl_mode == 3) {
				// BASE_SETP_SELECT == 1 REFERENCE == BASE
				byte temp = ((KApplication)this).getByte("RNG_HEAT_COOL", 1, 10, (byte)6);
				// Code 1 means no gap and code 2 means 0.5; codes 3..10 mean 1.0 to 8.0. The
				// default 6 gives 4.0.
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
					// Zero means heat protection is off. A nonzero value outside 30..45 is also
					// forced to 0, which turns it off.
					if(setp_heat_indvl!=0) {
						// checkRange returns false for values outside 30..45.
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
		// Uses the configured value when it is a reset with RESET_ONS_OP == 1 after boot, or when
		// the database held no stored value; otherwise the stored value wins. Because boot starts
		// true, the first pass always keeps stored values that were found.
		if((reset_ons_op == 1 && !boot) || (!modified))
			// force EIB and UI values 
			setBaseSetpoint(mode, initValue, heat_cool, updateUI, updateEIB);
		else // else force UI values from internal variables
			setBaseSetpoint(mode, mValue, heat_cool, updateUI, updateEIB);	
	}
	
    private void initManualSetpoitns() {
    	// SETP_RANGE codes 1..5 map to 0, 1, 2, 3 and 5; code 4 does not map to 4.
    	byte temp = ((KApplication)this).getByte("SETP_RANGE", 1, 5, (byte)3);
    	switch(temp) {
			case 1: setp_range = 0; break;
			case 2: setp_range = 1; break;
			case 3: setp_range = 2; break;
			case 4: setp_range = 3; break;
			case 5: setp_range = 5; break;
		}
    	// If manual operation is off, setp_max and setp_min keep their previous values.
    	if(setp_range != 0) { // 0 means no manual operation
			// Codes 1..6 map to 0..5, so the default code 4 gives 3 and the SETP_MIN default 3
			// gives 2.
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
		// RESET_ONS_OP takes effect in resetSetpoint. With value 1, a reset after boot overwrites
		// the stored setpoints.
		reset_ons_op = ((KApplication)this).getByte("RESET_ONS_OP", 1, 2, (byte)1);	
    }
}
