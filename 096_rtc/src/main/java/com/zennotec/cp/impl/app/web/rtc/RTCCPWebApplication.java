/*
 * Builds and manages a web form of configuration controls. initComponents creates each combo box,
 * text field and check box at a fixed offset from startIndex and registers it with a config key, a
 * default value and, for numeric entries, an inclusive range that its tooltip repeats.
 * updateDependentComponents reads stored config values and enables or disables controls, chiefly
 * by SUBSTATION, CNTRL_MODE and the heat and cool type keys. stateChanged reacts to three check
 * boxes as they change, switching their dependent fields for the sending session. The fields
 * assigned in initComponents are the state the other two methods act on, so they depend on it
 * having run first.
 */
package com.zennotec.cp.impl.app.web.rtc;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Extends BaseWebApplication, whose hierarchy supplies startIndex, resourceType, userLevelComboBox
 * and the init, config-reading and setEnabled helpers used below.
 */
public class RTCCPWebApplication extends BaseWebApplication {

    /**
     * Controls for the general settings; each is assigned in initComponents and enabled or
     * disabled in updateDependentComponents, mostly by SUBSTATION and CNTRL_MODE.
     */
    private WComboBox mode_resetComboBox;
    private WComboBox tempDysplayUnitComboBox;
    private WComboBox heatCool_resetComboBox;
    private WTextField single_setp_hystTextField;
    private WTextField single_setp_modeTextField;
    private WTextField base_setp_heatTextField;
    private WTextField dec_heat_standbyTextField;
    private WTextField dec_heat_ecoTextField;
    private WTextField setp_frostTextField;
    private WTextField base_setp_coolTextField;
    private WTextField inc_cool_standbyTextField;
    private WTextField inc_cool_ecoTextField;
    private WTextField setp_heatTextField;
    private WComboBox send_setpComboBox;
    private WTextField setp_cycleTimeTextField;
    private WTextField setp_heat_maxTextField;
    private WTextField setp_heat_minTextField;
    private WTextField setp_cool_maxTextField;
    private WTextField setp_cool_minTextField;
    private WCheckBox setp_bhvCheckBox;
    private WCheckBox reset_on_modeCheckBox;
    private WCheckBox reset_on_objectCheckBox;
    private WCheckBox save_man_stepCheckBox;
    private WTextField cur_tempwdTextField;
    private WTextField fault_valueTextField;
    private WComboBox faultMode_resetComboBox;


    /**
     * Heat-side fan controls, enabled only when HEAT_CNTRL_TYPE or ADD_HEAT_TYPE is 5.
     */
    private WTextField heat_fan_thres1TextField;
    private WTextField heat_fan_thres2TextField;
    private WTextField heat_fan_thres3TextField;
    private WTextField heat_fan_thres4TextField;
    private WTextField heat_fan_thres5TextField;
    private WCheckBox heat_fan_limit_availCheckBox;
    private WTextField heat_fan_limitTextField;

    /**
     * Cool-side fan controls, the mirror of the heat group, gated by COOL_CNTRL_TYPE or
     * ADD_COOL_TYPE being 5.
     */
    private WTextField cool_fan_thres1TextField;
    private WTextField cool_fan_thres2TextField;
    private WTextField cool_fan_thres3TextField;
    private WTextField cool_fan_thres4TextField;
    private WTextField cool_fan_thres5TextField;
    private WCheckBox cool_fan_limit_availCheckBox;
    private WTextField cool_fan_limitTextField;

    /**
     * The SETP_CRT check box and the four fields it switches on and off.
     */
    private WCheckBox setp_crtCheckBox;
    private WTextField ext_tempminTextField;
    private WTextField ext_offsetEntryTextField;
    private WTextField ext_offsetMaxTextField;
    private WTextField ext_offsetExitTextField;

    /**
     * Init all web controls.
     */
    @Override
    public void initComponents(String appType, String webInstanceId) {
        try {
            // Each combo box takes one index and its items follow it: this box is at +1 and its
            // four items are numbered from +2, so the next free index is +6, which is where the
            // next control starts.
            mode_resetComboBox = new WComboBox(startIndex + 1, webInstanceId);
            createComboboxItems(mode_resetComboBox, resourceType, startIndex + 2, webInstanceId, "$mode_reset_option", 1, 4);
            // The range 1..4 given here matches the item numbers passed to createComboboxItems
            // just above, and the default 1 is the first of them.
            initIntegerComponent("MODE_RESET", new Byte((byte) 1), 1, 4, mode_resetComboBox);

            // This box at +6 has two items based at +7, so the next control starts at +9.
            tempDysplayUnitComboBox = new WComboBox(startIndex + 6, webInstanceId);
            createComboboxItems(tempDysplayUnitComboBox, resourceType, startIndex + 7, webInstanceId, "$temp_dysp_unit_option", 1, 2);
            initIntegerComponent("UI_TEMP_UNIT", new Byte((byte) 1), 1, 2, tempDysplayUnitComboBox);

            heatCool_resetComboBox = new WComboBox(startIndex + 9, webInstanceId);
            createComboboxItems(heatCool_resetComboBox, resourceType, startIndex + 10, webInstanceId, "$heatCool_reset_option", 1, 2);
            initIntegerComponent("HEAT_COOL_RESET", new Byte((byte) 1), 1, 2, heatCool_resetComboBox);

            // Text fields take no items and use one index each. The tooltip repeats the range
            // given to initIntegerComponent, so the two must be kept in step by hand whenever a
            // bound changes.
            single_setp_hystTextField = new WTextField(startIndex + 12, webInstanceId);
            single_setp_hystTextField.setTooltip("[5..100]");
            initIntegerComponent("SINGLE_SETP_HYST", new Byte((byte) 10), 5, 100, single_setp_hystTextField);

            single_setp_modeTextField = new WTextField(startIndex + 13, webInstanceId);
            single_setp_modeTextField.setTooltip("[10..40]");
            initIntegerComponent("SINGLE_SETP_MODE", new Byte((byte) 21), 10, 40, single_setp_modeTextField);

            base_setp_heatTextField = new WTextField(startIndex + 14, webInstanceId);
            base_setp_heatTextField.setTooltip("[10..40]");
            initIntegerComponent("BASE_SETP_HEAT", new Byte((byte) 21), 10, 40, base_setp_heatTextField);

            dec_heat_standbyTextField = new WTextField(startIndex + 15, webInstanceId);
            dec_heat_standbyTextField.setTooltip("[0..15]");
            initIntegerComponent("DEC_HEAT_STANDBY", new Byte((byte) 2), 0, 15, dec_heat_standbyTextField);

            dec_heat_ecoTextField = new WTextField(startIndex + 16, webInstanceId);
            dec_heat_ecoTextField.setTooltip("[0..15]");
            initIntegerComponent("DEC_HEAT_ECO", new Byte((byte) 4), 0, 15, dec_heat_ecoTextField);

            setp_frostTextField = new WTextField(startIndex + 17, webInstanceId);
            setp_frostTextField.setTooltip("[5..15]");
            initIntegerComponent("SETP_FROST", new Byte((byte) 7), 5, 15, setp_frostTextField);

            base_setp_coolTextField = new WTextField(startIndex + 18, webInstanceId);
            base_setp_coolTextField.setTooltip("[10..40]");
            initIntegerComponent("BASE_SETP_COOL", new Byte((byte) 25), 10, 40, base_setp_coolTextField);

            inc_cool_standbyTextField = new WTextField(startIndex + 19, webInstanceId);
            inc_cool_standbyTextField.setTooltip("[0..15]");
            initIntegerComponent("INC_COOL_STANDBY", new Byte((byte) 2), 0, 15, inc_cool_standbyTextField);

            inc_cool_ecoTextField = new WTextField(startIndex + 20, webInstanceId);
            inc_cool_ecoTextField.setTooltip("[0..15]");
            initIntegerComponent("INC_COOL_ECO", new Byte((byte) 4), 0, 15, inc_cool_ecoTextField);

            setp_heatTextField = new WTextField(startIndex + 21, webInstanceId);
            setp_heatTextField.setTooltip("[27..45]");
            initIntegerComponent("SETP_HEAT", new Byte((byte) 35), 27, 45, setp_heatTextField);

            // At +22, with two items based at +23, so the next control starts at +25.
            send_setpComboBox = new WComboBox(startIndex + 22, webInstanceId);
            createComboboxItems(send_setpComboBox, resourceType, startIndex + 23, webInstanceId, "$send_setp_option", 1, 2);
            initIntegerComponent("SEND_SETP", new Byte((byte) 1), 1, 2, send_setpComboBox);

            setp_cycleTimeTextField = new WTextField(startIndex + 25, webInstanceId);
            setp_cycleTimeTextField.setTooltip("[5..240]");
            // Defaults are boxed as Byte for most keys, but as Integer wherever the range goes
            // above a byte's maximum of 127, as with 5..240 here and the 0..255 fields below.
            initIntegerComponent("SETP_CYL_TIME", new Integer(15), 5, 240, setp_cycleTimeTextField);

            setp_heat_maxTextField = new WTextField(startIndex + 26, webInstanceId);
            setp_heat_maxTextField.setTooltip("[0..9]");
            // SETP_HEAT_MAX, SETP_HEAT_MIN and the two cool counterparts share the range 0..9 and
            // the default 3.
            initIntegerComponent("SETP_HEAT_MAX", new Byte((byte) 3), 0, 9, setp_heat_maxTextField);

            setp_heat_minTextField = new WTextField(startIndex + 27, webInstanceId);
            setp_heat_minTextField.setTooltip("[0..9]");
            initIntegerComponent("SETP_HEAT_MIN", new Byte((byte) 3), 0, 9, setp_heat_minTextField);

            setp_cool_maxTextField = new WTextField(startIndex + 28, webInstanceId);
            setp_cool_maxTextField.setTooltip("[0..9]");
            initIntegerComponent("SETP_COOL_MAX", new Byte((byte) 3), 0, 9, setp_cool_maxTextField);

            setp_cool_minTextField = new WTextField(startIndex + 29, webInstanceId);
            setp_cool_minTextField.setTooltip("[0..9]");
            initIntegerComponent("SETP_COOL_MIN", new Byte((byte) 3), 0, 9, setp_cool_minTextField);

            // Check boxes go through initComponent with a Boolean default and no range.
            setp_bhvCheckBox = new WCheckBox(startIndex + 30, webInstanceId);
            initComponent("SETP_BHV", Boolean.TRUE, setp_bhvCheckBox);

            reset_on_modeCheckBox = new WCheckBox(startIndex + 31, webInstanceId);
            initComponent("RESET_ON_MODE", Boolean.TRUE, reset_on_modeCheckBox);

            reset_on_objectCheckBox = new WCheckBox(startIndex + 32, webInstanceId);
            initComponent("RESET_ON_OBJECT", Boolean.FALSE, reset_on_objectCheckBox);

            save_man_stepCheckBox = new WCheckBox(startIndex + 33, webInstanceId);
            initComponent("SAVE_MAN_SETP", Boolean.FALSE, save_man_stepCheckBox);

            cur_tempwdTextField = new WTextField(startIndex + 34, webInstanceId);
            cur_tempwdTextField.setTooltip("[0..120]");
            initIntegerComponent("CUR_TEMP_WD", new Byte((byte) 50), 0, 120, cur_tempwdTextField);

            // The combo is at +35 and its two items are based at +36, so the fault value field
            // takes +38.
            faultMode_resetComboBox = new WComboBox(startIndex + 35, webInstanceId);
            createComboboxItems(faultMode_resetComboBox, resourceType, startIndex + 36, webInstanceId, "$fault_mode_option", 1, 2);
            initIntegerComponent("FAULT_MODE", new Byte((byte) 2), 1, 2, faultMode_resetComboBox);

            fault_valueTextField = new WTextField(startIndex + 38, webInstanceId);
            fault_valueTextField.setTooltip("[0..255]");
            initIntegerComponent("FAULT_VALUE", new Integer(25), 0, 255, fault_valueTextField);

            // The five heat thresholds default to 50, 100, 150, 200 and 250, which ascend within
            // 0..255; the cool thresholds below use the same values.
            heat_fan_thres1TextField = new WTextField(startIndex + 39, webInstanceId);
            heat_fan_thres1TextField.setTooltip("[0..255]");
            initIntegerComponent("HEAT_FAN_THRES1", new Integer(50), 0, 255, heat_fan_thres1TextField);

            heat_fan_thres2TextField = new WTextField(startIndex + 40, webInstanceId);
            heat_fan_thres2TextField.setTooltip("[0..255]");
            initIntegerComponent("HEAT_FAN_THRES2", new Integer(100), 0, 255, heat_fan_thres2TextField);

            heat_fan_thres3TextField = new WTextField(startIndex + 41, webInstanceId);
            heat_fan_thres3TextField.setTooltip("[0..255]");
            initIntegerComponent("HEAT_FAN_THRES3", new Integer(150), 0, 255, heat_fan_thres3TextField);

            heat_fan_thres4TextField = new WTextField(startIndex + 42, webInstanceId);
            heat_fan_thres4TextField.setTooltip("[0..255]");
            initIntegerComponent("HEAT_FAN_THRES4", new Integer(200), 0, 255, heat_fan_thres4TextField);

            heat_fan_thres5TextField = new WTextField(startIndex + 43, webInstanceId);
            heat_fan_thres5TextField.setTooltip("[0..255]");
            initIntegerComponent("HEAT_FAN_THRES5", new Integer(250), 0, 255, heat_fan_thres5TextField);

            // Its key HEAT_FAN_ECO_LIMIT_AVAIL is the same key updateDependentComponents reads
            // back to decide whether heat_fan_limitTextField is enabled.
            heat_fan_limit_availCheckBox = new WCheckBox(startIndex + 44, webInstanceId);
            initComponent("HEAT_FAN_ECO_LIMIT_AVAIL", Boolean.FALSE, heat_fan_limit_availCheckBox);

	    heat_fan_limitTextField = new WTextField(startIndex + 45, webInstanceId);
            heat_fan_limitTextField.setTooltip("[0..5]");
            // The range 0..5 and the default 5 put the default limit at the top of the range.
            initIntegerComponent("HEAT_FAN_ECO_LIMIT", new Byte((byte) 5), 0, 5, heat_fan_limitTextField);

            cool_fan_thres1TextField = new WTextField(startIndex + 46, webInstanceId);
            cool_fan_thres1TextField.setTooltip("[0..255]");
            initIntegerComponent("COOL_FAN_THRES1", new Integer(50), 0, 255, cool_fan_thres1TextField);

            cool_fan_thres2TextField = new WTextField(startIndex + 47, webInstanceId);
            cool_fan_thres2TextField.setTooltip("[0..255]");
            initIntegerComponent("COOL_FAN_THRES2", new Integer(100), 0, 255, cool_fan_thres2TextField);

            cool_fan_thres3TextField = new WTextField(startIndex + 48, webInstanceId);
            cool_fan_thres3TextField.setTooltip("[0..255]");
            initIntegerComponent("COOL_FAN_THRES3", new Integer(150), 0, 255, cool_fan_thres3TextField);

            cool_fan_thres4TextField = new WTextField(startIndex + 49, webInstanceId);
            cool_fan_thres4TextField.setTooltip("[0..255]");
            initIntegerComponent("COOL_FAN_THRES4", new Integer(200), 0, 255, cool_fan_thres4TextField);

            cool_fan_thres5TextField = new WTextField(startIndex + 50, webInstanceId);
            cool_fan_thres5TextField.setTooltip("[0..255]");
            initIntegerComponent("COOL_FAN_THRES5", new Integer(250), 0, 255, cool_fan_thres5TextField);

            // Its key COOL_FAN_ECO_LIMIT_AVAIL is read back in updateDependentComponents to decide
            // whether cool_fan_limitTextField is enabled.
            cool_fan_limit_availCheckBox = new WCheckBox(startIndex + 51, webInstanceId);
            initComponent("COOL_FAN_ECO_LIMIT_AVAIL", Boolean.FALSE, cool_fan_limit_availCheckBox);

	    cool_fan_limitTextField = new WTextField(startIndex + 52, webInstanceId);
            cool_fan_limitTextField.setTooltip("[0..5]");
            initIntegerComponent("COOL_FAN_ECO_LIMIT", new Byte((byte) 5), 0, 5, cool_fan_limitTextField);

            // SETP_CRT is the key that updateDependentComponents reads to enable the four ext
            // fields below.
            setp_crtCheckBox = new WCheckBox(startIndex + 53, webInstanceId);
            initComponent("SETP_CRT", Boolean.FALSE, setp_crtCheckBox);

	    ext_tempminTextField = new WTextField(startIndex + 54, webInstanceId);
            ext_tempminTextField.setTooltip("[21..32]");
            // EXT_TEMP_MIN and the field at +56 share the range 21..32, with defaults at its two
            // ends, 21 and 32.
            initIntegerComponent("EXT_TEMP_MIN", new Byte((byte) 21), 21, 32, ext_tempminTextField);

            ext_offsetEntryTextField = new WTextField(startIndex + 55, webInstanceId);
            ext_offsetEntryTextField.setTooltip("[-127..127]");
            // The offset ranges of -127..127 are symmetric and fit in a signed byte, matching
            // their Byte defaults.
            initIntegerComponent("EXT_OFFSET_ENTRY", new Byte((byte) 0), -127, 127, ext_offsetEntryTextField);

            ext_offsetMaxTextField = new WTextField(startIndex + 56, webInstanceId);
            ext_offsetMaxTextField.setTooltip("[21..32]");
            // This field is bound to the EXT_TEMP_MAX key, not to an offset key, despite its name.
            initIntegerComponent("EXT_TEMP_MAX", new Byte((byte) 32), 21, 32, ext_offsetMaxTextField);

            ext_offsetExitTextField = new WTextField(startIndex + 57, webInstanceId);
            ext_offsetExitTextField.setTooltip("[-127..127]");
            initIntegerComponent("EXT_OFFSET_EXIT", new Byte((byte) 60), -127, 127, ext_offsetExitTextField);


            // The user-level box sits at +112, well past the last control here at +57, and its
            // items are based at +132.
            userLevelComboBox = new WComboBox(startIndex + 112, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 132);

            // Reached only when every control above was created without a ValidationException,
            // because an exception jumps straight to the catch.
            WebAppActivator.notifyChannel();
        } catch (ValidationException e) {
            // The exception is logged and not rethrown, so any control after the one that failed
            // keeps its null field value, and notifyChannel is not called.
            Logger.error("Error in initComponents!", e);
        }
    }

    /**
     * Update state of all gui controls that must be updated based on changes of
     * any of the other gui controls.
     */
    @Override
    protected void updateDependentComponents() {

        // The values are read from stored config, with the second argument given to each call as
        // its default. isMaster is true only when SUBSTATION equals 1, and for any other value
        // every control gated on it below is disabled.
        final boolean isMaster = getConfigByteValue("SUBSTATION", (byte) 1) == 1;
        final byte cntrl_mode = getConfigByteValue("CNTRL_MODE", (byte) 1);
	final byte toggle_heat_cool = getConfigByteValue("TOGGLE_HEAT_COOL", (byte) 1);
        final boolean base_setp_mode = getConfigBooleanValue("BASE_SETP_MODE", true);
        final byte heat_cntrl_type = getConfigByteValue("HEAT_CNTRL_TYPE", (byte) 1);
        final byte add_heat_type = getConfigByteValue("ADD_HEAT_TYPE", (byte) 1);
        final byte cool_cntrl_type = getConfigByteValue("COOL_CNTRL_TYPE", (byte) 1);
        final byte add_cool_type = getConfigByteValue("ADD_COOL_TYPE", (byte) 1);
        final byte fan_stages = getConfigByteValue("FAN_STAGES", (byte) 1);
        final boolean heat_fan_eco_limit_avail = getConfigBooleanValue("HEAT_FAN_ECO_LIMIT_AVAIL", false);
        final boolean cool_fan_eco_limit_avail = getConfigBooleanValue("COOL_FAN_ECO_LIMIT_AVAIL", false);
        final boolean setp_crt = getConfigBooleanValue("SETP_CRT", false);

        // The rules below combine isMaster with CNTRL_MODE: modes 1 and 2 enable the heat-named
        // setpoint fields, 3 and 4 the cool-named ones, 5 and 6 both, and any other mode leaves
        // them all disabled.
        setEnabled(mode_resetComboBox, isMaster);

        // The heat/cool reset combo is enabled only in modes 5 and 6.
        setEnabled(heatCool_resetComboBox, isMaster && (cntrl_mode == 5 || cntrl_mode == 6));
        // The single setpoint fields are editable only when BASE_SETP_MODE is true. In the
        // combined modes the separate heat and cool base setpoints below need it to be false, so
        // only one of the two sets is ever enabled.
        setEnabled(single_setp_hystTextField, isMaster && (cntrl_mode == 5 || cntrl_mode == 6) && base_setp_mode);
        setEnabled(single_setp_modeTextField, isMaster && (cntrl_mode == 5 || cntrl_mode == 6) && base_setp_mode);
        // Example with isMaster true, CNTRL_MODE 2 and any BASE_SETP_MODE: the heat base setpoint,
        // the heat decrements and the frost setpoint are enabled, while the cool base setpoint,
        // the cool increments and setp_heatTextField all stay disabled.
        setEnabled(base_setp_heatTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || ((cntrl_mode == 5 || cntrl_mode == 6) && !base_setp_mode)));
        setEnabled(dec_heat_standbyTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(dec_heat_ecoTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(setp_frostTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(base_setp_coolTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || ((cntrl_mode == 5 || cntrl_mode == 6) && !base_setp_mode)));
        setEnabled(inc_cool_standbyTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(inc_cool_ecoTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
        // setp_heatTextField follows the cool-side mode set 3 to 6, not 1 and 2.
        setEnabled(setp_heatTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
        // These settings depend on isMaster alone, whatever the mode.
        setEnabled(send_setpComboBox, isMaster);
        setEnabled(setp_cycleTimeTextField, isMaster);
        // The heat max and min fields follow the heat-side mode set, 1, 2, 5 and 6, and the cool
        // pair below follows 3 to 6.
        setEnabled(setp_heat_maxTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(setp_heat_minTextField, isMaster && (cntrl_mode == 1 || cntrl_mode == 2 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(setp_cool_maxTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(setp_cool_minTextField, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
        setEnabled(setp_bhvCheckBox, isMaster);
        setEnabled(reset_on_modeCheckBox, isMaster);
        setEnabled(reset_on_objectCheckBox, isMaster);
        setEnabled(save_man_stepCheckBox, isMaster);
        setEnabled(cur_tempwdTextField, isMaster);

	// Needs mode 5 or 6 together with TOGGLE_HEAT_COOL 1 or 3. For example, mode 5 with toggle 2
	// disables it, while mode 6 with toggle 3 enables it, provided isMaster is true.
	setEnabled(faultMode_resetComboBox, isMaster && (cntrl_mode == 5 || cntrl_mode == 6) && ((toggle_heat_cool == 1) || (toggle_heat_cool == 3)));
        setEnabled(fault_valueTextField, isMaster);

        // Example: HEAT_CNTRL_TYPE 5 with FAN_STAGES 1 enables thresholds 1 to 3, while 4 and 5
        // stay disabled until FAN_STAGES is 2. If neither heat type is 5, all five are disabled.
        setEnabled(heat_fan_thres1TextField, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5));
        setEnabled(heat_fan_thres2TextField, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5));
        setEnabled(heat_fan_thres3TextField, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5));
        setEnabled(heat_fan_thres4TextField, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5) && (fan_stages == 2));
        setEnabled(heat_fan_thres5TextField, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5) && (fan_stages == 2));
        setEnabled(heat_fan_limit_availCheckBox, isMaster && (heat_cntrl_type == 5 || add_heat_type == 5));
        // Also needs the stored HEAT_FAN_ECO_LIMIT_AVAIL to be true, so it stays disabled when the
        // check box above is off, even if it is enabled.
        setEnabled(heat_fan_limitTextField, isMaster && heat_fan_eco_limit_avail && (heat_cntrl_type == 5 || add_heat_type == 5));

        // Same pattern as the heat group, using the cool control types and
        // COOL_FAN_ECO_LIMIT_AVAIL.
        setEnabled(cool_fan_thres1TextField, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5));
        setEnabled(cool_fan_thres2TextField, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5));
        setEnabled(cool_fan_thres3TextField, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5));
        setEnabled(cool_fan_thres4TextField, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5) && (fan_stages == 2));
        setEnabled(cool_fan_thres5TextField, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5) && (fan_stages == 2));
        setEnabled(cool_fan_limit_availCheckBox, isMaster && (cool_cntrl_type == 5 || add_cool_type == 5));
        setEnabled(cool_fan_limitTextField, isMaster && cool_fan_eco_limit_avail && (cool_cntrl_type == 5 || add_cool_type == 5));

	// The check box follows isMaster and modes 3 to 6, but the four ext fields depend only on the
	// stored SETP_CRT value, not on isMaster or on the mode.
	setEnabled(setp_crtCheckBox, isMaster && (cntrl_mode == 3 || cntrl_mode == 4 || cntrl_mode == 5 || cntrl_mode == 6));
	setEnabled(ext_tempminTextField, setp_crt);
	setEnabled(ext_offsetEntryTextField, setp_crt);
	setEnabled(ext_offsetMaxTextField, setp_crt);
	setEnabled(ext_offsetExitTextField, setp_crt);

    }

    /**
     * Handle gui events and set state of dependent web controls.
     */
    @Override
    public void stateChanged(ChangeEvent event) {

        // The base handling runs first, and only then are the dependent controls adjusted.
        super.stateChanged(event);

        // The event is cast to WebEvent to get the source component and the session id, and the
        // new value comes as a string.
        final WComponent cmp = ((WebEvent) event).getWComponent();
        final String sessionId = ((WebEvent) event).getSessionId();
        final String value = event.getValue();

        // References are compared because the fields hold the exact instances created in
        // initComponents. Only these three check boxes are handled here; changes to other controls
        // get no dependent update in this method.
        if (cmp == heat_fan_limit_availCheckBox) {
            // Only the exact string "true" enables the limit field; any other value, including
            // "false", disables it.
            boolean heat_fan_limit_avail = value.equals("true");
            // The session-id overload of setEnabled is given the id of the session that raised the
            // event.
            setEnabled(heat_fan_limitTextField, heat_fan_limit_avail, sessionId);
        } else if (cmp == cool_fan_limit_availCheckBox) {
            boolean cool_fan_limit_avail = value.equals("true");
            setEnabled(cool_fan_limitTextField, cool_fan_limit_avail, sessionId);
	} else if (cmp == setp_crtCheckBox) {
            boolean setp_crt = value.equals("true");
            setEnabled(ext_tempminTextField, setp_crt, sessionId);
            setEnabled(ext_offsetEntryTextField, setp_crt, sessionId);
            setEnabled(ext_offsetMaxTextField, setp_crt, sessionId);
            setEnabled(ext_offsetExitTextField, setp_crt, sessionId);
        }
        // Called after every event, including those from components that match none of the
        // branches above.
        WebAppActivator.notifyChannel();
    }
}
