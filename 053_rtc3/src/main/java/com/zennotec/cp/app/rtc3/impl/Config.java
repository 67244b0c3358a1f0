package com.zennotec.cp.app.rtc3.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class Config
{ 
    
    /**
     * Each field below is filled by init from the configuration key spelled as the field name in
     * upper case.
     */
    byte substation;
    byte cntrl_mode;
    byte mode_reset;
    byte ui_temp_unit;
    int delay_after_reset;
    int heart_beat; 
    boolean show_current_temp; 
    /**
     * Controller type for the main heating stage: types 3, 4 and 5 send heat_pamount in
     * generateConfig, other types send heat_hyst instead, and only type 4 sends the PWM cycle in
     * place of the valve cycle.
     */
    byte heat_cntrl_type; 
    byte heat_type_pi;    
    byte heat_type_fancoil; 
    byte heat_pamount; 
    int heat_ivalue_time;
    boolean heat_status;
    byte heat_cntrl_mode; 
    int heat_hyst;
    byte heat_pi_diff_sending; 
    byte heat_pwm_cycl; 
    byte heat_val_cycl; 
    int heat_val_max; 
    int heat_val_min; 
    byte add_heat_type; 
    byte add_heat_type_pi;    
    byte add_heat_type_fancoil;
    byte add_heat_pamount;
    int add_heat_ivalue_time;
    int add_heat_setp;
    byte add_heat_mode;
    int add_heat_hyst;          
    byte add_heat_act_val_diff;
    byte add_heat_pwm_cycl;
    byte add_heat_val_cycl;
    int add_heat_val_max;
    int add_heat_val_min;
    /**
     * Plays the same role as heat_cntrl_type for cooling, but its preset check keeps the
     * configured values when cool_type_pi is 2, not 3.
     */
    byte cool_cntrl_type; 
    byte cool_type_pi;    
    byte cool_type_fancoil;
    byte cool_pamount; 
    int cool_ivalue_time;
    boolean cool_status;
    byte cool_cntrl_mode;
    int cool_hyst;
    byte cool_pi_diff_sending;
    byte cool_pwm_cycl;
    byte cool_val_cycl;
    int cool_val_max;
    int cool_val_min;
    byte add_cool_type; 
    byte add_cool_type_pi;    
    byte add_cool_type_fancoil;
    byte add_cool_pamount;
    int add_cool_ivalue_time;
    int add_cool_setp;
    byte add_cool_mode;
    int add_cool_hyst;          
    byte add_cool_act_val_diff;
    byte add_cool_pwm_cycl;
    byte add_cool_val_cycl;
    int add_cool_val_max;
    int add_cool_val_min;
    byte base_load;
    byte toggle_heat_cool;
    byte heat_cool_reset;
    byte cntrl_outputs;
    byte cntrl_outputs_add;
    boolean base_setp_mode;
    byte  single_setp_hyst;
    byte single_setp_mode;                
    /**
     * From base_setp_heat through setp_heat these are whole numbers that generateConfig multiplies
     * by 100, so 21 becomes 2100.
     */
    byte base_setp_heat;
    byte dec_heat_standby;
    byte dec_heat_eco;
    byte setp_frost;
    byte base_setp_cool; 
    byte inc_cool_standby;
    byte inc_cool_eco;
    byte setp_heat; 
    byte setp_value; 
    byte send_setp; 
    int setp_cyl_time; 
    byte base_setp_distribution; 
    byte setp_heat_max;
    byte setp_heat_min; 
    byte setp_cool_max; 
    byte setp_cool_min; 
    boolean setp_bhv; 
    boolean reset_on_mode; 
    boolean reset_on_object; 
    boolean save_man_setp; 
    byte msm_temp; 
    byte weight_temp; 
    /**
     * The three weights are copied unchanged into consecutive slots; the defaults give the
     * internal sensor 100 and both external ones 0.
     */
    byte weight_int_temp; 
    byte weight_ext_temp1; 
    byte weight_ext_temp2; 
    int send_temp_cycle_time; 
    byte send_temp_diff; 
    byte match_indoor_temp; 
    byte cur_temp_wd; 
    byte fault_mode; 
    int fault_value; 
    boolean conclt; 
    boolean dew; 
    byte frost_alarm_temp;          
    byte heat_alarm_temp;
    /**
     * Value 1 is encoded as 3 in the fan flag byte, and any other value as 5.
     */
    byte fan_stages; 
    byte fan_level_format; 
    byte fan_level_output; 
    byte min_fan_level; 
    boolean fan_stage_eval; 
    /**
     * The five heating and five cooling thresholds are copied unscaled; the defaults run from 50
     * to 250 in steps of 50.
     */
    int heat_fan_thres1; 
    int heat_fan_thres2; 
    int heat_fan_thres3; 
    int heat_fan_thres4; 
    int heat_fan_thres5; 
    boolean heat_fan_eco_limit_avail; 
    byte heat_fan_eco_limit; 
    int cool_fan_thres1; 
    int cool_fan_thres2; 
    int cool_fan_thres3; 
    int cool_fan_thres4; 
    int cool_fan_thres5; 
    boolean cool_fan_eco_limit_avail; 
    byte cool_fan_eco_limit; 
    boolean setp_crt; 
    byte ext_temp_min; 
    byte ext_offset_entry; 
    byte ext_temp_max; 
    byte ext_offset_exit; 
    boolean ui_toggle_heat_cool;
    boolean ui_fan_cntrl_heat; 
    boolean ui_fan_cntrl_cool; 
    

 /**
  * Packed output of generateConfig. It has 89 slots, and generateConfig writes indices 0 to 86 in
  * order.
  */
 int[] config = new int[89];   
 /**
  * Set by init and cleared by release; setTemperatureUnit needs it to be non-null.
  */
 ApplicationService service;
    
    void init(ApplicationService service)
    {
        this.service = service; 
        
        substation = ((DefaultCPConfigurable) service).getByte("SUBSTATION", (byte) 1);
        cntrl_mode = ((DefaultCPConfigurable) service).getByte("CNTRL_MODE", (byte) 1);
        mode_reset = ((DefaultCPConfigurable) service).getByte("MODE_RESET", (byte) 1);
        ui_temp_unit = ((DefaultCPConfigurable) service).getByte("UI_TEMP_UNIT", (byte) 1);
        delay_after_reset = ((DefaultCPConfigurable) service).getInt("DELAY_AFTER_RESET", 0);
        heart_beat = ((DefaultCPConfigurable) service).getInt("HEART_BEAT", 30); 
        show_current_temp = ((DefaultCPConfigurable) service).getBoolean("SHOW_CURRENT_TEMP", false);
        heat_cntrl_type = ((DefaultCPConfigurable) service).getByte("HEAT_CNTRL_TYPE", (byte) 1); 
        heat_type_pi= ((DefaultCPConfigurable) service).getByte("HEAT_TYPE_PI", (byte) 2);    
        heat_type_fancoil= ((DefaultCPConfigurable) service).getByte("HEAT_TYPE_FANCOIL", (byte) 1);
        heat_pamount = ((DefaultCPConfigurable) service).getByte("HEAT_PAMOUNT", (byte) 15);
        heat_ivalue_time = ((DefaultCPConfigurable) service).getInt("HEAT_IVALUE_TIME", 100);
        // predefined controller types override the configured P amount and I time
        if ( (heat_cntrl_type==3 || heat_cntrl_type==4) && heat_type_pi!=3)
        {
            // Example: type 3 with heat_type_pi 1 gives P 40 and I 200. With the default
            // heat_type_pi 2 it gives 15 and 100, whatever HEAT_PAMOUNT and HEAT_IVALUE_TIME hold.
            heat_pamount=(heat_type_pi==1) ? (byte)40 : (byte)15;
            heat_ivalue_time=(heat_type_pi==1) ? 200 : 100;
        }
        // Type 5 forces 40 and 90 unless heat_type_fancoil is 2. The type ranges here and in the
        // check above don't overlap, so at most one override applies.
        if (heat_cntrl_type==5 && heat_type_fancoil!=2)
        {
            heat_pamount=40;
            heat_ivalue_time=90;
        }        
        
        heat_status = ((DefaultCPConfigurable) service).getBoolean("HEAT_STATUS", false);
        heat_cntrl_mode = ((DefaultCPConfigurable) service).getByte("HEAT_CNTRL_MODE", (byte) 1); 
        heat_hyst = ((DefaultCPConfigurable) service).getInt("HEAT_HYST", 5);
        heat_pi_diff_sending = ((DefaultCPConfigurable) service).getByte("HEAT_PI_DIFF_SENDING", (byte) 1); 
        heat_pwm_cycl = ((DefaultCPConfigurable) service).getByte("HEAT_PWM_CYCL", (byte) 15); 
        heat_val_cycl = ((DefaultCPConfigurable) service).getByte("HEAT_VAL_CYCL", (byte) 15); 
        heat_val_max = ((DefaultCPConfigurable) service).getInt("HEAT_VAL_MAX", 255); 
        heat_val_min = ((DefaultCPConfigurable) service).getInt("HEAT_VAL_MIN", 0); 
        add_heat_type = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_TYPE", (byte) 1); 
        add_heat_type_pi= ((DefaultCPConfigurable) service).getByte("ADD_HEAT_TYPE_PI", (byte) 2);    
        add_heat_type_fancoil= ((DefaultCPConfigurable) service).getByte("ADD_HEAT_TYPE_FANCOIL", (byte) 1);
        add_heat_pamount = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_PAMOUNT", (byte) 15);
        add_heat_ivalue_time = ((DefaultCPConfigurable) service).getInt("ADD_HEAT_IVALUE_TIME", 100);        
        // Additional heating repeats the same preset rules, keyed on add_heat_type,
        // add_heat_type_pi and add_heat_type_fancoil.
        if ( (add_heat_type==3 || add_heat_type==4) && add_heat_type_pi!=3)
        {
            add_heat_pamount=(add_heat_type_pi==1) ? (byte)40 : (byte)15;
            add_heat_ivalue_time=(add_heat_type_pi==1) ? 200 : 100;
        }
        if (add_heat_type==5 && add_heat_type_fancoil!=2)
        {
            add_heat_pamount=40;
            add_heat_ivalue_time=90;
        }        
       add_heat_setp = ((DefaultCPConfigurable) service).getInt("ADD_HEAT_SETP", 20);
       add_heat_mode = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_MODE", (byte) 1);
       add_heat_hyst = ((DefaultCPConfigurable) service).getInt("ADD_HEAT_HYST", 5);          
       add_heat_act_val_diff = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_ACT_VAL_DIFF", (byte) 1);
       add_heat_pwm_cycl = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_PWM_CYCL", (byte) 15);
       add_heat_val_cycl = ((DefaultCPConfigurable) service).getByte("ADD_HEAT_VAL_CYCL", (byte) 15);
       add_heat_val_max = ((DefaultCPConfigurable) service).getInt("ADD_HEAT_VAL_MAX", 255);
       add_heat_val_min = ((DefaultCPConfigurable) service).getInt("ADD_HEAT_VAL_MIN", 0);
       cool_cntrl_type = ((DefaultCPConfigurable) service).getByte("COOL_CNTRL_TYPE", (byte) 1); 
       cool_type_pi= ((DefaultCPConfigurable) service).getByte("COOL_TYPE_PI", (byte) 1);    
       cool_type_fancoil= ((DefaultCPConfigurable) service).getByte("COOL_TYPE_FANCOIL", (byte) 1);
       cool_pamount = ((DefaultCPConfigurable) service).getByte("COOL_PAMOUNT", (byte) 20); 
       cool_ivalue_time = ((DefaultCPConfigurable) service).getInt("COOL_IVALUE_TIME", 100);
       // Cooling has a single preset, 50 and 240, for types 3 and 4 whenever cool_type_pi is not
       // 2. With the default cool_type_pi 1, a type 3 or 4 controller therefore ignores
       // COOL_PAMOUNT and COOL_IVALUE_TIME.
       if ( (cool_cntrl_type==3 || cool_cntrl_type==4) && cool_type_pi!=2)
        {
            cool_pamount=50;
            cool_ivalue_time=240;
        }
        if (cool_cntrl_type==5 && cool_type_fancoil!=2)
        {
            cool_pamount=40;
            cool_ivalue_time=90;
        }        
       cool_status = ((DefaultCPConfigurable) service).getBoolean("COOL_STATUS", false);
       cool_cntrl_mode = ((DefaultCPConfigurable) service).getByte("COOL_CNTRL_MODE", (byte) 1);
       cool_hyst = ((DefaultCPConfigurable) service).getInt("COOL_HYST", 5);
       cool_pi_diff_sending = ((DefaultCPConfigurable) service).getByte("COOL_PI_DIFF_SENDING", (byte) 1);
       cool_pwm_cycl = ((DefaultCPConfigurable) service).getByte("COOL_PWM_CYCL", (byte) 15);
       cool_val_cycl = ((DefaultCPConfigurable) service).getByte("COOL_VAL_CYCL", (byte) 15);
       cool_val_max = ((DefaultCPConfigurable) service).getInt("COOL_VAL_MAX", 255);
       cool_val_min = ((DefaultCPConfigurable) service).getInt("COOL_VAL_MIN", 0);
       add_cool_type = ((DefaultCPConfigurable) service).getByte("ADD_COOL_TYPE", (byte) 1); 
       add_cool_type_pi= ((DefaultCPConfigurable) service).getByte("ADD_COOL_TYPE_PI", (byte) 1);    
       add_cool_type_fancoil= ((DefaultCPConfigurable) service).getByte("ADD_COOL_TYPE_FANCOIL", (byte) 1);
       add_cool_pamount = ((DefaultCPConfigurable) service).getByte("ADD_COOL_PAMOUNT", (byte) 20); 
       add_cool_ivalue_time = ((DefaultCPConfigurable) service).getInt("ADD_COOL_IVALUE_TIME", 100);
       // Additional cooling follows the same rules as cooling, keyed on add_cool_type,
       // add_cool_type_pi and add_cool_type_fancoil.
       if ( (add_cool_type==3 || add_cool_type==4) && add_cool_type_pi!=2)
        {
            add_cool_pamount=50;
            add_cool_ivalue_time=240;
        }
        if (add_cool_type==5 && add_cool_type_fancoil!=2)
        {
            add_cool_pamount=40;
            add_cool_ivalue_time=90;
        }        
       add_cool_setp = ((DefaultCPConfigurable) service).getInt("ADD_COOL_SETP", 20);
       add_cool_mode = ((DefaultCPConfigurable) service).getByte("ADD_COOL_MODE", (byte) 1);
       add_cool_hyst = ((DefaultCPConfigurable) service).getInt("ADD_COOL_HYST", 5);          
       add_cool_act_val_diff = ((DefaultCPConfigurable) service).getByte("ADD_COOL_ACT_VAL_DIFF", (byte) 1);
       add_cool_pwm_cycl = ((DefaultCPConfigurable) service).getByte("ADD_COOL_PWM_CYCL", (byte) 15);
       add_cool_val_cycl = ((DefaultCPConfigurable) service).getByte("ADD_COOL_VAL_CYCL", (byte) 15);
       add_cool_val_max = ((DefaultCPConfigurable) service).getInt("ADD_COOL_VAL_MAX", 255);
       add_cool_val_min = ((DefaultCPConfigurable) service).getInt("ADD_COOL_VAL_MIN", 0);
       base_load = ((DefaultCPConfigurable) service).getByte("BASE_LOAD", (byte) 1);
       toggle_heat_cool = ((DefaultCPConfigurable) service).getByte("TOGGLE_HEAT_COOL", (byte) 1);
       heat_cool_reset = ((DefaultCPConfigurable) service).getByte("HEAT_COOL_RESET", (byte) 1);
       cntrl_outputs = ((DefaultCPConfigurable) service).getByte("CNTRL_OUTPUTS", (byte) 1);
       cntrl_outputs_add = ((DefaultCPConfigurable) service).getByte("CNTRL_OUTPUTS_ADD", (byte) 1);
       base_setp_mode = ((DefaultCPConfigurable) service).getBoolean("BASE_SETP_MODE", true);
       single_setp_hyst = ((DefaultCPConfigurable) service).getByte("SINGLE_SETP_HYST", (byte) 10);
       single_setp_mode = ((DefaultCPConfigurable) service).getByte("SINGLE_SETP_MODE", (byte) 21);
       base_setp_heat = ((DefaultCPConfigurable) service).getByte("BASE_SETP_HEAT", (byte) 21);
       dec_heat_standby = ((DefaultCPConfigurable) service).getByte("DEC_HEAT_STANDBY", (byte) 2);
       dec_heat_eco = ((DefaultCPConfigurable) service).getByte("DEC_HEAT_ECO", (byte) 4);
       setp_frost = ((DefaultCPConfigurable) service).getByte("SETP_FROST", (byte) 7);
       base_setp_cool = ((DefaultCPConfigurable) service).getByte("BASE_SETP_COOL", (byte) 25);
       inc_cool_standby = ((DefaultCPConfigurable) service).getByte("INC_COOL_STANDBY", (byte) 2);
       inc_cool_eco = ((DefaultCPConfigurable) service).getByte("INC_COOL_ECO", (byte) 4);
       setp_heat = ((DefaultCPConfigurable) service).getByte("SETP_HEAT", (byte) 35);
       setp_value = ((DefaultCPConfigurable) service).getByte("SETP_VALUE", (byte) 1);
       send_setp = ((DefaultCPConfigurable) service).getByte("SEND_SETP", (byte) 1);
       setp_cyl_time = ((DefaultCPConfigurable) service).getInt("SETP_CYL_TIME", 15);
       // When send_setp is 2, the cycle time is forced to 0 whatever SETP_CYL_TIME holds;
       // send_setp itself also lands, minus one, in bits 4 and 5 of slot 8.
       if (send_setp==2) setp_cyl_time=0;
       base_setp_distribution = ((DefaultCPConfigurable) service).getByte("BASE_SETP_DISTRIBUTION", (byte) 1);
       setp_heat_max = ((DefaultCPConfigurable) service).getByte("SETP_HEAT_MAX", (byte) 3);
       setp_heat_min = ((DefaultCPConfigurable) service).getByte("SETP_HEAT_MIN", (byte) 3);
       setp_cool_max = ((DefaultCPConfigurable) service).getByte("SETP_COOL_MAX", (byte) 3);
       setp_cool_min = ((DefaultCPConfigurable) service).getByte("SETP_COOL_MIN", (byte) 3);
       setp_bhv = ((DefaultCPConfigurable) service).getBoolean("SETP_BHV", true);
       reset_on_mode = ((DefaultCPConfigurable) service).getBoolean("RESET_ON_MODE", true);
       reset_on_object = ((DefaultCPConfigurable) service).getBoolean("RESET_ON_OBJECT", false);
       save_man_setp = ((DefaultCPConfigurable) service).getBoolean("SAVE_MAN_SETP", false);
       msm_temp = ((DefaultCPConfigurable) service).getByte("MSM_TEMP", (byte) 1);
       weight_temp = ((DefaultCPConfigurable) service).getByte("WEIGHT_TEMP", (byte) 1);
       weight_int_temp = ((DefaultCPConfigurable) service).getByte("WEIGHT_INT_TEMP", (byte) 100);
       weight_ext_temp1 = ((DefaultCPConfigurable) service).getByte("WEIGHT_EXT_TEMP1", (byte) 0);
       weight_ext_temp2 = ((DefaultCPConfigurable) service).getByte("WEIGHT_EXT_TEMP2", (byte) 0);
       send_temp_cycle_time = ((DefaultCPConfigurable) service).getInt("SEND_TEMP_CYCLE_TIME", 15);
       send_temp_diff = ((DefaultCPConfigurable) service).getByte("SEND_TEMP_DIFF", (byte) 5);
       match_indoor_temp = ((DefaultCPConfigurable) service).getByte("MATCH_INDOOR_TEMP", (byte) 0);
       cur_temp_wd = ((DefaultCPConfigurable) service).getByte("CUR_TEMP_WD", (byte) 50);
       fault_mode = ((DefaultCPConfigurable) service).getByte("FAULT_MODE", (byte) 2);
       fault_value = ((DefaultCPConfigurable) service).getInt("FAULT_VALUE", 25);
       conclt = ((DefaultCPConfigurable) service).getBoolean("CONCLT", false);
       dew = ((DefaultCPConfigurable) service).getBoolean("DEW", false);
       frost_alarm_temp= ((DefaultCPConfigurable) service).getByte("FROST_ALARM_TEMP", (byte) 5);          
       heat_alarm_temp= ((DefaultCPConfigurable) service).getByte("HEAT_ALARM_TEMP", (byte) 40);
       fan_stages= ((DefaultCPConfigurable) service).getByte("FAN_STAGES", (byte) 1);
       fan_level_format= ((DefaultCPConfigurable) service).getByte("FAN_LEVEL_FORMAT", (byte) 1);
       fan_level_output= ((DefaultCPConfigurable) service).getByte("FAN_LEVEL_OUTPUT", (byte) 2);
       min_fan_level= ((DefaultCPConfigurable) service).getByte("MIN_FAN_LEVEL", (byte) 2);
       fan_stage_eval= ((DefaultCPConfigurable) service).getBoolean("FAN_STAGE_EVAL", false);
       heat_fan_thres1= ((DefaultCPConfigurable) service).getInt("HEAT_FAN_THRES1", 50);
       heat_fan_thres2= ((DefaultCPConfigurable) service).getInt("HEAT_FAN_THRES2", 100);
       heat_fan_thres3= ((DefaultCPConfigurable) service).getInt("HEAT_FAN_THRES3", 150);
       heat_fan_thres4= ((DefaultCPConfigurable) service).getInt("HEAT_FAN_THRES4", 200);
       heat_fan_thres5= ((DefaultCPConfigurable) service).getInt("HEAT_FAN_THRES5", 250);
       heat_fan_eco_limit_avail= ((DefaultCPConfigurable) service).getBoolean("HEAT_FAN_ECO_LIMIT_AVAIL", false);
       heat_fan_eco_limit= ((DefaultCPConfigurable) service).getByte("HEAT_FAN_ECO_LIMIT", (byte) 5);
       cool_fan_thres1= ((DefaultCPConfigurable) service).getInt("COOL_FAN_THRES1", 50);
       cool_fan_thres2= ((DefaultCPConfigurable) service).getInt("COOL_FAN_THRES2", 100);
       cool_fan_thres3= ((DefaultCPConfigurable) service).getInt("COOL_FAN_THRES3", 150);
       cool_fan_thres4= ((DefaultCPConfigurable) service).getInt("COOL_FAN_THRES4", 200);
       cool_fan_thres5= ((DefaultCPConfigurable) service).getInt("COOL_FAN_THRES5", 250);
       cool_fan_eco_limit_avail= ((DefaultCPConfigurable) service).getBoolean("COOL_FAN_ECO_LIMIT_AVAIL", false);
       cool_fan_eco_limit= ((DefaultCPConfigurable) service).getByte("COOL_FAN_ECO_LIMIT", (byte) 5);
       setp_crt= ((DefaultCPConfigurable) service).getBoolean("SETP_CRT", false);
       ext_temp_min= ((DefaultCPConfigurable) service).getByte("EXT_TEMP_MIN", (byte) 21);
       ext_offset_entry= ((DefaultCPConfigurable) service).getByte("EXT_OFFSET_ENTRY", (byte) 00);
       ext_temp_max= ((DefaultCPConfigurable) service).getByte("EXT_TEMP_MAX", (byte) 32);
       ext_offset_exit= ((DefaultCPConfigurable) service).getByte("EXT_OFFSET_EXIT", (byte) 60);
       ui_toggle_heat_cool= ((DefaultCPConfigurable) service).getBoolean("UI_TOGGLE_HEAT_COOL", true);
       ui_fan_cntrl_heat= ((DefaultCPConfigurable) service).getBoolean("UI_FAN_CNTRL_HEAT", true);
       ui_fan_cntrl_cool= ((DefaultCPConfigurable) service).getBoolean("UI_FAN_CNTRL_COOL", true);
  
       // Called last so that config sees the preset overrides and the send_setp adjustment made
       // above.
       generateConfig();
      
    }
    
    // packs the loaded settings into the config array, partly as bit fields
    void generateConfig()
    {
        // res holds each packed value before it is stored, and ind is the next slot. Both start at
        // 0 on each call, so a repeated call overwrites the same slots.
        int res=0;
        int ind=0;
        // Slot 0: integer division maps cntrl_mode 1 and 2 to 1, 3 and 4 to 2, and 5 and 6 to 3 in
        // the low bits. Bit 3 flags cntrl_outputs 1, bit 5 is always set and bit 7 flags
        // cntrl_outputs_add 1, so the defaults give 1 | 8 | 32 | 128 = 169.
        res = (((cntrl_mode + 1) / 2) |
               (cntrl_outputs==1 ? 1 : 0) << 3 |
               1 << 5 |
               (cntrl_outputs_add==1 ? 1 : 0) << 7
           );
        config[ind++]=res;
        
        // Slot 1: base_setp_distribution 1 sets bit 2 (2 << 1 is 4) and any other value sets bit 1
        // (1 << 1 is 2). The defaults, with setp_bhv and base_setp_mode true and dew and conclt
        // false, give 1 | 4 | 128 = 133.
        res = (setp_bhv ? 1 : 0) |
               (base_setp_distribution==1 ? 2 : 1) << 1 |
               (dew ? 1 : 0) << 4 |
               (conclt ? 1 : 0) << 6 |
               (base_setp_mode ? 1 : 0) << 7;
        config[ind++]=res;

       // Slot 2: toggle_heat_cool minus one starts at bit 5, so 1 adds nothing and 3 adds 64. The
       // defaults give 1 | 0 | 0 | 0 | 128 = 129.
       res =(  (heat_cool_reset==1 ? 1 : 0)  |
               (setp_crt ? 1 : 0) << 1 |
               (save_man_setp ? 1 : 0) << 2 |
               (toggle_heat_cool-1)  << 5 |
               (base_load==1 ? 1 : 0) << 7);
       config[ind++]=res;
    
       // Slot 3 takes mode_reset as is, and slot 4 is written as 0.
       res=mode_reset;
       config[ind++]=res;
    
       res=0;
       config[ind++]=res;
    
       // Slots 5 and 6 carry the raw heating and cooling controller types.
       res=heat_cntrl_type;
       config[ind++]=res;
       
       res=cool_cntrl_type;
       config[ind++]=res;
       
       // Slot 7: each of the four modes minus one lands in bits 0 to 3, so mode 2 sets its bit.
       // Bit 4 is set when cntrl_mode is 2 or 6, and bit 6 when it is 4 or 6; for example,
       // cntrl_mode 6 with all four modes at 1 gives 16 | 64 = 80.
       res=(heat_cntrl_mode-1) |
          (cool_cntrl_mode-1) << 1 |
          (add_heat_mode-1) << 2 |
          (add_cool_mode-1) << 3 |
          (((cntrl_mode==2?1:0)|(cntrl_mode==6?1:0)) != 0 ? 1:0) << 4 |
          (((cntrl_mode==4?1:0)|(cntrl_mode==6?1:0)) != 0 ? 1:0) << 6;
       config[ind++]=res;
        
       // Slot 8 holds four values minus one, spaced two bits apart from bit 0. The defaults (1, 1,
       // 1 and fault_mode 2) give 1 << 6 = 64.
       res=(heat_pi_diff_sending-1) | (cool_pi_diff_sending-1) << 2 |
           (send_setp-1) << 4 |
           (fault_mode-1) << 6;
       config[ind++]=res;
        
       // Slot 9: setp_value minus one goes in the low bits, bit 5 is always set and bit 6 flags
       // reset_on_object, so the defaults give 32.
       res=(setp_value-1) | 1 << 5 |
           (reset_on_object ? 1 : 0) << 6;
       config[ind++]=res;
        
       // Slots 10 and 11 put the maximum in the low four bits and the minimum in the upper four,
       // cooling before heating; the default 3 and 3 gives 3 | 48 = 51.
       res=setp_cool_max | (setp_cool_min << 4);
       config[ind++]=res;
        
       res=setp_heat_max | (setp_heat_min << 4);
       config[ind++]=res;
       
       // Slot 12: fan_stages puts 3 or 5 at bit 2, min_fan_level minus one starts at bit 6, and
       // bit 7 is always set. The defaults give 0 | 12 | 64 | 128 = 204.
       res= (fan_stage_eval ? 1 : 0)  |
            (fan_stages==1 ? 3:5) << 2 |
            (min_fan_level-1) << 6 |
            1 << 7;
       config[ind++]=res;        
   
       // Slots 13 to 16 hold fault_value, the constant 60, cur_temp_wd and setp_cyl_time, none of
       // them scaled.
       config[ind++]=fault_value;
       config[ind++]=60;
       config[ind++]=cur_temp_wd;
       config[ind++]=setp_cyl_time;
        
       // Slot 17 multiplies the cycle time by 60, so the default 15 becomes 900.
       config[ind++]=send_temp_cycle_time*60;
       // Slots 18 and 19 scale by 100: the default heating setpoint 21 becomes 2100 and the
       // cooling setpoint 25 becomes 2500.
       config[ind++]=base_setp_heat*100;
       config[ind++]=base_setp_cool*100;
    
       // Slots 20 to 25 use the same scaling for the standby and eco decrements, the frost
       // setpoint, the cooling increments and setp_heat.
       config[ind++]=dec_heat_standby*100;    
       config[ind++]=dec_heat_eco*100;
    
       config[ind++]=setp_frost*100;
       config[ind++]=inc_cool_standby*100;
       config[ind++]=inc_cool_eco*100;
       config[ind++]=setp_heat*100;
       
       // Slot 26: types 3, 4 and 5 send the P amount and any other type sends heat_hyst. The
       // default type 1 gives 5, and type 5 with the default fancoil setting gives 40 after the
       // init override.
       config[ind++]=(((heat_cntrl_type==3?1:0)|(heat_cntrl_type==4?1:0)|
                       (heat_cntrl_type==5?1:0))!= 0 ? (int)heat_pamount : heat_hyst);
       config[ind++]=heat_ivalue_time;
       // Slot 28: only type 4 takes the PWM cycle; every other type takes the valve cycle, and
       // both default to 15.
       config[ind++]=(heat_cntrl_type==4 ? (int)heat_pwm_cycl : (int)heat_val_cycl);
    
       // Slots 29 to 33 hold the valve limits, the additional-heating setpoint, the temperature
       // send difference and heart_beat, all unscaled.
       config[ind++]=heat_val_max;
       config[ind++]=heat_val_min;
       config[ind++]=add_heat_setp;
       config[ind++]=send_temp_diff;
       
       config[ind++]=heart_beat;    
        
       // Slots 34 to 39 repeat the heating pattern for cooling, with the same
       // P-amount-or-hysteresis and PWM-or-valve choices.
       config[ind++]=(((cool_cntrl_type==3?1:0)|(cool_cntrl_type==4?1:0)|
                       (cool_cntrl_type==5?1:0))!= 0 ? (int)cool_pamount : cool_hyst);
       config[ind++]=cool_ivalue_time;
       config[ind++]=(cool_cntrl_type==4 ? (int)cool_pwm_cycl : (int)cool_val_cycl);
    
       config[ind++]=cool_val_max;
       config[ind++]=cool_val_min;
       config[ind++]=add_cool_setp;
    
       // Slots 40 to 43 hold match_indoor_temp, the constant 3, delay_after_reset and 0.
       config[ind++]=match_indoor_temp;
       config[ind++]=3;
    
       config[ind++]=delay_after_reset;
    
       config[ind++]=0;
    
       // Slot 44 scales the hysteresis by 10 (the default 10 gives 100), slot 45 scales
       // single_setp_mode by 100 (21 gives 2100), and slot 46 is 0.
       config[ind++]=single_setp_hyst*10;
       config[ind++]=single_setp_mode*100;
       config[ind++]=0;
    
       // Slots 47 to 56 hold the five heating thresholds and then the five cooling thresholds.
       config[ind++]=heat_fan_thres1;
       config[ind++]=heat_fan_thres2;
       config[ind++]=heat_fan_thres3;
       config[ind++]=heat_fan_thres4;
       config[ind++]=heat_fan_thres5;
    
       config[ind++]=cool_fan_thres1;
       config[ind++]=cool_fan_thres2;
       config[ind++]=cool_fan_thres3;
       config[ind++]=cool_fan_thres4;
       config[ind++]=cool_fan_thres5;
       
       // Slot 57 puts fan_level_format minus one in the low four bits and fan_level_output minus
       // one from bit 4, so the defaults give 0 | 16 = 16.
       res= (fan_level_format-1)| (fan_level_output-1) << 4;
       config[ind++]=res;
       
       // Slots 58 and 59 hold the eco fan limits, copied unscaled.
       config[ind++]=heat_fan_eco_limit;
       config[ind++]=cool_fan_eco_limit;
       
       // Slots 60 and 61 are both the constant 60.
       config[ind++]=60;
       config[ind++]=60;
    
       // Slots 62 to 66 store minimum, maximum, entry offset and exit offset, in an order that
       // differs from the field declarations, followed by 0.
       config[ind++]=ext_temp_min;
       config[ind++]=ext_temp_max;
       config[ind++]=ext_offset_entry;
       config[ind++]=ext_offset_exit;
       config[ind++]=0;
       
       // Slot 67 carries substation unchanged.
       config[ind++]=substation;
       
       // Bit 0 is the reset-on-mode flag. Bit 3 is set for measurement mode 1, or for mode 3 with
       // weighting 1 or 3. Bit 4 is set for modes 2 and 3. Bit 5 is set for mode 3 with weighting
       // 2 or 3. The heat status flag goes to bit 6 and the cool status flag to bit 7.
       res=(reset_on_mode ? 1:0) | 
           (((msm_temp==1 || (msm_temp==3 && (weight_temp==1 || weight_temp==3))) ? 1:0) << 3)|
           (((msm_temp==2 || msm_temp==3) ? 1:0) << 4) |
           (((msm_temp==3 && (weight_temp==2 || weight_temp==3)) ? 1:0) << 5) |
           ( (heat_status ? 1:0) << 6 ) |
           ( (cool_status ? 1:0) << 7 ) |
           0;
       // Slot 68. Example: the defaults (reset_on_mode true, msm_temp 1, both status flags false)
       // give 1 | 8 = 9, while msm_temp 3 with weight_temp 3 gives 1 | 8 | 16 | 32 = 57.
       config[ind++]=res;
    
       // Slots 69 to 71 copy the three sensor weights.
       config[ind++]=weight_int_temp;
       config[ind++]=weight_ext_temp1;
       config[ind++]=weight_ext_temp2;
       
       // Slot 72 holds add_heat_act_val_diff and add_cool_act_val_diff, each minus one and two
       // bits apart; the defaults give 0.
       res=(add_heat_act_val_diff-1) | (add_cool_act_val_diff-1) << 2;
       config[ind++]=res;
       
       config[ind++]=add_heat_type;
       config[ind++]=((add_heat_type==3?1:0) | (add_heat_type==4?1:0) | 
                       (add_heat_type==5?1:0))!=0?(int) add_heat_pamount :
                                                      add_heat_hyst ;
       config[ind++]=add_heat_ivalue_time;
       config[ind++]=add_heat_type==4?(int)add_heat_pwm_cycl:(int)add_heat_val_cycl;
       config[ind++]=add_heat_val_max;
       config[ind++]=add_heat_val_min;
       // Slots 79 to 84 repeat the same pattern for additional cooling.
       config[ind++]=add_cool_type;
       config[ind++]=((add_cool_type==3?1:0) | (add_cool_type==4?1:0) | 
                       (add_cool_type==5?1:0))!=0?(int) add_cool_pamount :
                                                    add_cool_hyst ;
       config[ind++]=add_cool_ivalue_time;
       config[ind++]=add_cool_type==4?(int)add_cool_pwm_cycl:(int)add_cool_val_cycl;
       config[ind++]=add_cool_val_max;
       config[ind++]=add_cool_val_min;
       // Slots 85 and 86 hold the alarm temperatures times 100, so the defaults 5 and 40 give 500
       // and 4000.
       config[ind++]=frost_alarm_temp*100;
       config[ind++]=heat_alarm_temp*100;
    }
    
    /**
     * Sets ui_temp_unit to 2 for Fahrenheit and 1 otherwise, and persists it through service under
     * RTCApplication.TYPES; config is not rebuilt here. It needs init to have set service and
     * release not yet to have run, or the call dereferences null.
     */
    void setTemperatureUnit(boolean isFahrenheit)
    {
        ui_temp_unit = isFahrenheit ? (byte) 2 : (byte) 1;
        service.saveConfigProperty(RTCApplication.TYPES, 
                                                             "UI_TEMP_UNIT", new Byte(ui_temp_unit));
    }
    
    /**
     * Drops the service reference only; the fields and config keep their values, but
     * setTemperatureUnit cannot be used again until init runs.
     */
    void release()
    {
     service = null;   
    }
    
}
