package com.zennotec.cp.app.rtc.impl;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.ServiceRegistration;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {

    // ApplicationWrapperCF instance data
    public String title;

    //device parmaters
    public byte temp_dsp_sen; // type of temperature sensor
    public byte temp_dsp_adj; // type of temperature adjustment
    public boolean grp_master; // true: master; false: slave
    public byte cntrl_mode;

    public byte base_setp_select;
    public double base_setp_heat;
    public double base_setp_cool;
    public double inc_cool_standby;
    public byte setp_range;
    //Range Setpoint
    //		Heat slider
    public byte setp_max; // Maximum offset
    //		Cool slider
    public byte setp_min; // Minimum offset

    public boolean heat_cntrl;
    public byte heat_cntrl_type;
    public byte heat_fan_thres1;
    public byte heat_fan_thres2;
    public byte heat_fan_thres3;
    public byte heat_fan_thres4;
    public byte heat_fan_thres5;
    public boolean heat_fan_man_stage;
    public byte heat_fan_man_bhvr;
    public byte heat_fan_man_off;

    public boolean cool_cntrl;
    public byte cool_cntrl_type;
    public byte cool_fan_thres1;
    public byte cool_fan_thres2;
    public byte cool_fan_thres3;
    public byte cool_fan_thres4;
    public byte cool_fan_thres5;
    public boolean cool_fan_man_stage;
    public byte cool_fan_man_bhvr;
    public byte cool_fan_man_off;

    FanCoilTimer fanCoilTimer = null;

    // State
    public int status_heat_cool;
    public int currentMode;
    public int currentFanLevel = 0;

    //setpoints
    public double scomf_cool;
    public double scomf_heat;
    public double sstandby_cool;
    public double sstandby_heat;
    public double snight_cool;
    public double snight_heat;
    public double sfrost_heat;
    public double sheat_cool;

    public RTCFullScreenView screenView;
    private StateHistory stateHistory;
    private Activator activator;
    private int fanStatus = -1;
    private ServiceRegistration sreg;

    // database keys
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

    /**
     * The dependent flag is not read here; only mode, diff and oldPoint shape the result.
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
            // Zero means no change, so callers adding the result leave the setpoint as it was.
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
        // Heating window runs from the mode's heating temperature minus setp_range up to plus the
        // smaller of setp_range and setp_max; setp_max 0 means only setp_range limits the top.
        // Example: temp 21, range 3, max 2 gives 18 to 23.
        double hmin = heatingtemp - setp_range;
        double hmax = heatingtemp + ((setp_max == 0) ? ((int) setp_range)
                : Math.min(setp_range, setp_max));
        // The returned value is the diff clamped so that oldPoint plus it stays inside the window,
        // never the new setpoint itself; callers add it to the old value.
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

    private double validateCoolRange(int mode, double diff, double oldPoint, boolean relative) {
        // getCoolingTemp needs absolute setpoints
        double coolingtemp = getCoolingTemp(mode, false);
        // check if mode does not use setpoints
        if (coolingtemp == Float.MIN_VALUE) {
            if (Logger.isDebugOn()) {
                debug("Cant change cooling setpoint for mode " + mode
                        + ". Range does not allow it.");
            }
            // Zero keeps the cooling setpoint unchanged when the mode has no cooling temperature.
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
        // With base_setp_select 1 one change is applied as a delta to comfort, standby and night
        // together, each clamped on its own. Any other value changes only the setpoint of the
        // given mode.
        if (base_setp_select == 1) {
            double old_base_setp_heat = scomf_heat;
            double old_base_setp_cool = scomf_cool;

            boolean relative = (temp_dsp_adj == 2);
            // In relative adjustment the incoming standby or night value is an offset, so the base
            // setpoint is added to get an absolute value before the diff is taken. Both branches
            // add the same base, so standby and night are treated alike.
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
            // A mode outside 1, 2, 3, 4, 7 and 17 leaves diff at 0, so the clamps below then only
            // pull values back into range.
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
                // Mode 7 is not excluded here, so a change in mode 7 shifts comfort, standby and
                // night, while only mode 4 moves the frost setpoint alone.
                if (mode != 4) {
                    scomf_heat += validateHeatRange(1,
                            diff,
                            scomf_heat, false);
                    // Each setpoint is clamped against its own mode's window, so one shared diff
                    // can move them by different amounts. Example: diff +2 with comfort 1 below
                    // its top moves comfort by only 1.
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

            // The display uses currentMode, not the changed mode. In relative adjustment standby
            // and night are shown as offsets from comfort to match how they are entered.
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

            // The control algorithm only needs to run when the active setpoint moved; 17 counts as
            // comfort and 7 as protection.
            if ((mode == currentMode)
                    || ((mode == 1) && (currentMode == 17))
                    || ((mode == 4) && (currentMode == 7))) {
                // Slaves get the new setpoints before the algorithm runs here, but only on the
                // linked path.
                if (grp_master) {
                    setBaseSetpointsForSlaves(currentMode);
                }
                if (AlgLogger.isDebugOn()) {
                    algdebug("Current mode setpoint changed. Invoking algorythm.");
                }
                invokeAlg();
            }
            if (updateEIB) {
                // Comfort is sent when it changed, and also whenever comfort itself was targeted,
                // so the bus echoes the clamped value even if clamping cancelled the change.
                if (old_base_setp_heat != scomf_heat
                        || (mode == 1 && heat_cool)) {
                    sendRequest(6, new Double(scomf_heat));
                }
                if (old_base_setp_cool != scomf_cool
                        || (mode == 1 && !heat_cool)) {
                    sendRequest(7, new Double(scomf_cool));
                }
            }
            // Only the comfort key is saved here, for the side changed, though standby and night
            // may also have moved in memory.
            saveConfig(1, heat_cool);
        } else {
            // Independent setpoints: each mode has its own bus object, and the clamped value
            // replaces newPoint so the display shows what was actually kept.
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

            // Protection setpoints are clamped and saved but never sent on the bus from here.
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
            // Unlike the linked path this needs an exact match with currentMode, so a change to
            // mode 1 while in 17 does not refresh the display.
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
            // Modes without a database key return inside saveConfig without writing.
            saveConfig(mode, heat_cool);
        }
    }

    private void saveCurrentMode() {
        activator.setValue(DB_MODE, currentMode);
    }

    /**
     * Writes one setpoint under its database key. Modes 1 and 17, and 4 and 7, share a key; any
     * other mode returns without writing.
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
     * Only a master with linked setpoints sends to slaves. Heating goes on object 18 and cooling
     * on 35, each only if that side is enabled and not excluded by cntrl_mode. An unknown mode
     * stops before either is sent.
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
                        // A zero cooling protection value is skipped; heating was already sent by
                        // then.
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
     * The status bar is cleared before the superclass dispose, then timers, the view and the
     * service registration are released.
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
     * DB_ROOT holds only a null element and is handed to delete as the root of this instance's
     * stored values.
     */
    public void deleteDB() {
        super.deleteDB();
        activator.delete(DB_ROOT);
    }

    /**
     * Only acts in manual mode 5 with heating type 4 and manual staging, or mode 6 with cooling
     * type 4 and manual staging; otherwise just the level is stored. Levels 1 to 5 map to their
     * thresholds, and 0 or any other level sends 0.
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
        // The heat or cool output is set before the threshold goes out, so the stage is sent with
        // the matching direction active.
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

        // Behaviour 1 keeps the manual stage with no timeout, 2 and 3 end it after 5 or 10
        // minutes, other values do nothing more.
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
        // Only one timer exists at a time; a level change while it runs does not restart it.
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

    /**
     * The FanCoilTimer is used for automatic fan coil operation where a
     * timeout is required after a stage is selected manually
     */
    class FanCoilTimer implements TimerListener {

        /**
         * On timeout state 10 comes back, states are refreshed, and the mode saved before manual
         * control is restored. fanCoilTimer is not cleared here, so a later manual level will not
         * start a new timer.
         */
        public void timer(int event) {
            // remove manual mode
            if (Logger.isOn()) {
                Logger.debug("FanCoilTimer.triggered.", RTCControl.this.id);
            }
            stateHistory.addState(10);
            // sets update status for substates and alg behaviour
            updateStates(false);
            // removes fan state and resets the mode
            setCurrentMode(preManualMode, true, true);
            // reset the fan status
            fanStatus = 0;
        }

        /**
         * If there is an active fan coil timer stop it.
         */
        public void stop() {
            // Without a timer service nothing was registered, so there is nothing to remove.
            if (activator.timer() != null) {
                activator.timer().removeListener(this, 0);
            }
        }

    }

}
