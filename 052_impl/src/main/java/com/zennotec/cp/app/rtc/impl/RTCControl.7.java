package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;

/**
 * Basis-Applikationsklasse der Room Thermostat Control Applikation.
 */
public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider{

	/** Heizungssteuerung **/
	public byte cntrl_mode;
	public boolean heat_cntrl;
	public boolean heat_status;
	public byte heat_cntrl_type;
	// Zweipunktregelung
	public double heat_2step_hyst;
        @SuppressWarnings("unused")
	public double heat_2step_rdcn;
	public byte heat_2step_cycl;
	public byte heat_2step_mode;
	// PWM-Regelung
	public byte heat_pwm_cntrl;
        @SuppressWarnings("unused")
	public double heat_pwm_prange;
	@SuppressWarnings("unused")
        public int heat_pwm_reatime;
	@SuppressWarnings("unused")
        public byte heat_pwm_cycl;
        @SuppressWarnings("unused")
	public byte heat_pwm_min;
       	@SuppressWarnings("unused")
        public byte heat_pwm_max;
	@SuppressWarnings("unused")
        public byte heat_pwm_mode;
	// Continuous-Regelung
	public byte heat_cont_cntrl;
        @SuppressWarnings("unused")
	public double heat_cont_prange;
	public int heat_cont_reatime;
	public byte heat_cont_min;
	public byte heat_cont_max;
	@SuppressWarnings("unused")
        public byte heat_cont_send;
        public byte heat_cont_cycl;
	public byte heat_cont_mode;
	// FAN-Regelung
	public byte heat_fan_cntrl; 
        @SuppressWarnings("unused")
	public double heat_fan_prange; 
	public int heat_fan_reatime;
	public byte heat_fan_min;
	public byte heat_fan_max; 
	@SuppressWarnings("unused")
        public byte heat_fan_send;
	
	public byte heat_fan_cycl;
	public byte heat_fan_mode;
	// Thresholds
	public byte heat_fan_stages;
        @SuppressWarnings("unused")
	public byte heat_fan_thres1;
	@SuppressWarnings("unused")
        public byte heat_fan_thres2;
	@SuppressWarnings("unused")
        public byte heat_fan_thres3;
	@SuppressWarnings("unused")
        public byte heat_fan_thres4;
	@SuppressWarnings("unused")
        public byte heat_fan_thres5;
	public boolean heat_fan_man_stage; 
	public byte heat_fan_man_bhvr;
	public byte heat_fan_man_off;
	// zus. Heizungstypen
	public boolean add_heat;
	public double add_heat_setp;
	public double add_heat_hyst;
	public byte add_heat_cycl;
	public byte add_heat_type;
	public byte add_heat_mode;
	
        
   @SuppressWarnings("unused")
   private void initHeating(){
		
		// When cntrl_mode is 2 no heating parameter is read, so every heat_* field keeps its
		// previous or default value.
		if(this.cntrl_mode == 2){
			return;
		}
		
		if (this.heat_cntrl) {
			this.heat_status = ((KApplication)this).getBoolean("HEAT_STATUS", true);			
			this.heat_cntrl_type = ((KApplication)this).getByte("HEAT_CNTRL_TYPE", 1, 4, (byte)2);
			
			if (this.heat_cntrl_type == 1)	{
				// The raw setting is an index from 1 to 5, not a temperature; it selects one of
				// the fixed hysteresis steps below. The cases have no default branch, so a value
				// outside 1 to 5 leaves the field unchanged.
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
				// Index 1 to 5 maps to a fixed reduction step; index 1, the default, gives 0.0.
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
				// Index 1 to 4 maps to a cycle value of 0, 20, 30 or 60; the default index 1 gives
				// 0.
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
					// Only when heat_pwm_cntrl is 1 does a preset type fix prange and reatime
					// together; with 2 both come from separate settings, and any other value
					// leaves them unset.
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
					// The raw byte is in tenths; for example the default 15 gives 15 * 0.1F, about
					// 1.5. The float product carries float rounding into the double field.
					this.heat_pwm_prange = ((KApplication)this).getByte("HEAT_PWM_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_pwm_reatime = ((KApplication)this).getInt("HEAT_PWM_REATIME", 0, 255, 100);
				}
				// The cycle, limits and mode are read for both PWM variants. The max range starts
				// at 70, so max stays at or above 70 while min can reach 100.
				this.heat_pwm_cycl = ((KApplication)this).getByte("HEAT_PWM_CYCL", 3, 30, (byte)15);
				this.heat_pwm_min = ((KApplication)this).getByte("HEAT_PWM_MIN", 0, 100, (byte)10);
				this.heat_pwm_max = ((KApplication)this).getByte("HEAT_PWM_MAX", 70, 100, (byte)90);
				this.heat_pwm_mode = ((KApplication)this).getByte("HEAT_PWM_MODE", 1, 2, (byte)1);
			}
			else if (this.heat_cntrl_type == 3) {
				this.heat_cont_cntrl = ((KApplication)this).getByte("HEAT_CONT_CNTRL", 1, 2, (byte)1);
				if (this.heat_cont_cntrl == 1) {
					// Preset types share the same prange and reatime pairs as the PWM and fan
					// presets; a change here should probably be mirrored in those branches.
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
					// As in the PWM branch, the raw byte is in tenths, so the default 15 gives
					// about 1.5.
					this.heat_cont_prange = ((KApplication)this).getByte("HEAT_CONT_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_cont_reatime = ((KApplication)this).getInt("HEAT_CONT_REATIME", 0, 255, 100);
				}
				// Min is capped at 30 and max starts at 70, so min can never exceed max here.
				this.heat_cont_min = ((KApplication)this).getByte("HEAT_CONT_MIN", 0, 30, (byte)0);
				this.heat_cont_max = ((KApplication)this).getByte("HEAT_CONT_MAX", 70, 100, (byte)100);
				this.heat_cont_send = ((KApplication)this).getByte("HEAT_CONT_SEND", 1, 20, (byte)5);
				// Cycle index 1 to 4 maps to 0, 20, 30 or 60, the same table as the two-step
				// cycle.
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
					// As in the PWM branch, the raw byte is in tenths, so the default 15 gives
					// about 1.5.
					this.heat_fan_prange = ((KApplication)this).getByte("HEAT_FAN_PRANGE", 0, 127, (byte)15) * 0.1F;
					this.heat_fan_reatime = ((KApplication)this).getInt("HEAT_FAN_REATIME", 0, 255, 100);
				}
				// Min is capped at 30 and max starts at 70, so min can never exceed max here.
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
				// The stage count from 1 to 5 decides how many of the threshold settings below are
				// read.
				this.heat_fan_stages = ((KApplication)this).getByte("HEAT_FAN_STAGES", 1, 5, (byte)3);
				this.heat_fan_thres1 = ((KApplication)this).getByte("HEAT_FAN_THRES1", 0, 100, (byte)10);
				// Thresholds are read only up to the configured stage count: with 3 stages THRES1
				// to THRES3 are read and THRES4 and THRES5 keep their old values.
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
				this.heat_fan_man_stage = ((KApplication)this).getBoolean("HEAT_FAN_MAN_STAGE", true);
				if (this.heat_fan_man_stage) {
					// HEAT_FAN_MAN_OFF is read only when the behaviour is not 1; with behaviour 1
					// heat_fan_man_off keeps its previous value.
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
		
		// As with the main heating, control mode 2 skips every additional heating setting.
		if(this.cntrl_mode == 2){
			return;
		}
		
		this.add_heat = ((KApplication)this).getBoolean("ADD_HEAT", false);
		if (this.add_heat){
			// The raw byte is in tenths and is scaled right after; the default 30 becomes 3.0 and
			// the maximum 127 becomes 12.7.
			this.add_heat_setp = ((KApplication)this).getByte("ADD_HEAT_SETP", 0, 127, (byte)30);
			this.add_heat_setp /= 10.0;
			// Index 1 to 4 maps to a hysteresis of 0.15, 0.3, 0.5 or 1.0; the default index 4
			// gives 1.0.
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
			// This cycle table differs from the main heating one: index 1 to 4 maps to 0, 5, 15 or
			// 30.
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
   
   }
