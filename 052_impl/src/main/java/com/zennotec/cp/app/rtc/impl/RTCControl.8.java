package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

    // props
    public byte temp_dsp_sen;
    public byte temp_unit;
    public boolean shade;
    public byte shade_value;
    public double send_act_temp;
    public byte cntrl_mode;
    public byte toggle_head_cool;
    public byte msm_temp;
    public byte msm_offset;
    public byte msm_emph;
    public byte heat_cntrl_type;
    public byte heat_fan_stages;
    public boolean heat_fan_man_stage;
    public boolean cool_cntrl; // true/false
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
    public boolean add_cool;
    public double add_cool_setp;
    public double add_cool_hyst;
    public byte add_cool_cycl;
    public byte add_cool_type;
    public byte add_cool_mode;

    /** use in mode heat_cool */
    public int real_heat_cool = -1;
    /** remember current used mode */
    public int currentMode;
    private boolean recentShading = false;
    private int lastATSent = Integer.MIN_VALUE;
    /** override State Mode **/
    public boolean overrideMode = false;

    /***** Setpoints *****/
    public double scomf_cool;
    public double scomf_heat;
    public double sstandby_cool;
    public double sstandby_heat;
    public double snight_cool;
    public double snight_heat;
    public double sfrost_heat;
    public double sheat_cool;
    /** external temp init flag **/
    public boolean initExternalTemperature = false;
    /** actual measured temperature **/
    public double actualTemperature = Float.MIN_VALUE;
    /** auto send timer **/
    public ATTimer atTimer;

    public RTCFullScreenView screenView;
    public RTCStatusBar rtcStatus;
    private String textTemperature;
    private String textSetpoint;
    private String textRelative;
    private Activator activator;

    /**
     * reads and initializes the Cooling settings
     */
    private void initCooling() {
        // setup internal variables
        if (cntrl_mode == 1) {
            // cntrl_mode 1 reads no cooling settings at all, so the cooling fields, dew and conclt
            // keep their existing values.
            return;
        }

        // The type-specific settings are read only when cooling control is enabled, and only for
        // the selected cool_cntrl_type from 1 to 4.
        if (cool_cntrl) {
            cool_status = ((KApplication) this).getBoolean("COOL_STATUS", true);
            cool_cntrl_type = ((KApplication) this).getByte("COOL_CNTRL_TYPE", 1, 4, (byte) 2);
            // Each of the switches below maps a 1-based option index to a concrete value. An index
            // with no matching case leaves the field unchanged.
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
                // Option 1 takes a preset proportional range and reaction time as a pair; option 2
                // reads both values individually.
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
                    // The stored byte holds tenths of a degree. For example, 15 gives a
                    // proportional range of 1.5.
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
                // Only the thresholds up to cool_fan_stages are read. For example, 3 stages read
                // THRES1 to THRES3, and THRES4 and THRES5 keep their previous values.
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
                    // The off behaviour is read only when the manual behaviour is not option 1.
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
            // Additional cooling is skipped for cntrl_mode 1, the same as initCooling.
            return;
        }

        add_cool = ((KApplication) this).getBoolean("ADD_COOL", false);
        if (add_cool) {
            add_cool_setp = ((KApplication) this).getByte("ADD_COOL_SETP", 0, 127, (byte) 30);
            // add_cool_setp is a double, so this division keeps the fraction. For example, 30
            // becomes 3.0.
            add_cool_setp = add_cool_setp / 10;

            // Hysteresis index 1 to 4 maps to 0.15, 0.3, 0.5 or 1.0; the default index 4 gives
            // 1.0.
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
        // The stored value is read with defValue as its fallback, and it is then range checked. An
        // out-of-range value is logged and replaced with defValue.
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
        if ((value < min) || (value > max)) {
            // A fresh Exception is passed so the log records where the bad value was read.
            Logger.error("Bad property value " + property + "=" + value + ", range[" + min + "," + max + "]", new Exception());
            return false;
        }
        else {
            return true;
        }
    }

    private double getCurrentTemperature() {
        switch (msm_temp) {
            case 1:
                actualTemperature = getInternalTemperature();
                break;
            case 2:
                // Until the external value has been initialised there is no usable reading.
                // Float.MIN_VALUE marks "no temperature" here and elsewhere; it is the smallest
                // positive float, not a negative number.
                if (!initExternalTemperature) {
                    actualTemperature = Float.MIN_VALUE;
                    break;
                }
                actualTemperature = getExternal();
                break;
            case 3:
                // With msm_emph at 100 the external value carries no weight, so a missing external
                // reading does not block the result.
                if (!initExternalTemperature && (msm_emph < 100)) {
                    actualTemperature = Float.MIN_VALUE;
                    break;
                }
                // Weighted mix in which msm_emph is the internal sensor's share in percent. For
                // example, msm_emph 70 with internal 21.0 and external 23.0 gives (70*21.0 +
                // 30*23.0) / 100 = 21.6.
                actualTemperature = ((msm_emph * getInternalTemperature()) + ((100 - msm_emph) * getExternal())) / (double)100;
                break;
        }

        // The display is refreshed with the measured value only when display mode 1 (current
        // temperature) is chosen.
        if (temp_dsp_sen == 1) {
            setTemperatureDisplay(actualTemperature);
        }

        if (actualTemperature != Float.MIN_VALUE) {

            // start auto send timer
            if (atTimer == null) {
                // The auto send timer is created lazily on the first valid reading, so it never
                // runs before a temperature is known.
                resetATTimer();
            }

            // do send
            int actTemp = (int)Math.round(actualTemperature * (double)10);

            // The value is always set locally, but it is only transmitted when the change
            // threshold below is reached.
            setRequest(4, new Double(actualTemperature));
            // send_act_temp is in degrees and is scaled to tenths as well. A value of 0.5 means a
            // change of 5 tenths or more triggers a send; a value of 0 never sends on change.
            // lastATSent starts at Integer.MIN_VALUE, meaning nothing has been sent yet.
            if ((send_act_temp != 0) && (Math.abs(actTemp - lastATSent) >= (int)(send_act_temp * (double)10))) {
                // change of at least send_act_temp degree -> send actual temp
                sendRequest(4, new Double(actualTemperature));
                lastATSent = actTemp;
                // An event-driven send restarts the auto send timer, so a periodic send does not
                // follow right after it.
                resetATTimer();
            }

            // handle shading
            if (shade && !recentShading && (actTemp > shade_value * 10)) {
                // shading activation
                sendRequest(17, Boolean.TRUE);
                recentShading = true;
            }
            // Re-arm 3 degrees below the threshold. For example, with shade_value 28, activation
            // fires above 28.0 and re-arms at 25.0 or below. This prevents repeated sends while
            // the temperature hovers near the threshold.
            if (actTemp <= (shade_value - 3) * 10) {
                // -3 deg hyst for shading
                recentShading = false;
            }
        }
        return actualTemperature;
    }

    private double getExternal() {
        // Data point 19 carries the external temperature. The cast assumes the stored value is a
        // Double.
        Object data = ((KApplication) this).getDataPointValue(19, new Double(0));
        Double dpt = (Double)data;
        return dpt.doubleValue();
    }

    private double getInternalTemperature() {
        double temp = activator.atmelHandler().getRoomTemperature();
        if (msm_offset != 0) {
            // msm_offset is a calibration in tenths of a degree. For example, -5 subtracts 0.5.
            temp += msm_offset * (double)0.1;
        }
        return temp;
    }

    private void setTemperatureDisplay(double currentTemperature) {
        // update screen view and status bar
        double temp = Float.MIN_VALUE;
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
                // In modes 2 and 3 the view shows the offset from the comfort setpoint in K. The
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

        // A relative value keeps its K unit; otherwise temp_unit 1 selects C and any other value
        // selects F.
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
            // Display mode 4 hides the temperature but still pushes the label and value.
            screenView.showCurrentTemperature(temp_dsp_sen != 4);
        }

        if (rtcStatus != null) {
            // For a relative display the status bar gets the absolute setpoint instead of the
            // offset.
            rtcStatus.setCurrentTemperature(relativeSensor ? getCurrentSetpoint(false) : temp, temp_unit == 2);
        }
    }

    /**
     * Picks the setpoint for currentMode and the active heat/cool side given by real_heat_cool.
     * When relative is set, standby and night are returned as the difference from the matching
     * comfort value. Any combination not listed, including real_heat_cool of -1, yields
     * Float.MIN_VALUE.
     */
    private double getCurrentSetpoint(boolean relative) {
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
            // Fan control is enabled only in mode 5 with a heating fan coil (type 4), or mode 6
            // with a cooling fan coil, and only when manual staging is allowed. The range is set
            // to the matching number of stages.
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

            // With toggle_head_cool 3, only the side currently active in real_heat_cool may be
            // controlled manually; the other side is disabled.
            boolean isHeatingDisabled = ((this.toggle_head_cool == 3) && (this.real_heat_cool != 1));
            boolean isCoolingDisabled = ((this.toggle_head_cool == 3) && (this.real_heat_cool != 2));
            if (Logger.isDebugOn()) {
                debug("---  sv!=null ----");
            }
            // Manual heating also requires cntrl_mode not to be 2 and no override to be active.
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
            // Manual cooling is the mirror of the heating rule above, but is blocked when
            // cntrl_mode is 1.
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
        // Maps a state code to its name; any code outside -1 to 20 yields the literal string
        // "null", not a null reference.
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
}
