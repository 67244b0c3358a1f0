/*
 * Builds and runs a web form for system-wide preferences. initComponents creates every widget,
 * giving each an id offset from startIndex, and binds it to a configuration property with a
 * default, a range or a validator. updateDependentComponents brings the NTP checks, the date
 * pattern and the enabled states in line with stored configuration. stateChanged handles
 * date-format changes itself by rewriting the entered date from the old pattern to the new one,
 * and passes every other change to the superclass. dateValidator and oldDateFormat are shared
 * between these methods and are only ready after initComponents has run.
 */
package com.zennotec.cp.impl.app.web.sysprefs;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.DateValidator;
import com.zennotec.cp.app.web.IPValidator;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.TimeValidator;
import com.zennotec.cp.app.web.Utils;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.TimeZones;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class SysprefsCPWebApplication extends BaseWebApplication {

    private WCheckBox noAutomaticReturnCheckbox;
    private WTextField returnStartTimeTextField;
    private WComboBox systemLanguageStartComboBox;
    private WComboBox userLanguageComboBox;
    private WTextField defaultVolumeTextField;
    private WCheckBox buttonClickCheckBox;
    private WCheckBox infoDialogCheckBox;
    private WCheckBox warnDialogCheckBox;
    private WCheckBox errorDialogCheckBox;
    private WCheckBox autoHideCheckBox;
    private WTextField infoDialogTimoutTextField;
    private WComboBox fracSeparatorComboBox;
    private WComboBox thousandsSeparatorComboBox;
    private WComboBox firstDayOfWeekComboBox;
    private WComboBox tempUnitComboBox;
    private WCheckBox filePreviewCheckbox;
    private WCheckBox ippAccountActiveCheckbox;
    private WComboBox timeFormatComboBox;
    private WComboBox dateFormatComboBox;
    private WComboBox timeZoneComboBox;
    private WTextField ntpServerURL1TextField;
    private WTextField ntpServerURL2TextField;
    private WTextField ntpServerSyncIntervalTextField;
    private WTextField toleratedDeviationTextField;
    private WTextField dateTextField;
    private WTextField timeTextField;
    private WTextField showTempIntervalTextField;
    private WTextField msmOffsetTextField;
    private WTextField msmEmphTextField;

    /**
     * Null until initComponents creates it. After that it is kept, and only its pattern is
     * switched when the date format changes.
     */
    private DateValidator dateValidator = null;
    /**
     * Format code (1..3) that the text in the date field is currently written in. updateDateField
     * uses it as the source pattern.
     */
    private byte oldDateFormat;

    /**
     * Each widget id is startIndex plus a fixed offset. With the activator's 34000, the
     * return-time field gets 34002. Combo items use their own bases (101, 401, 50, ...). A
     * ValidationException from any step is logged, and the remaining widgets are then not created.
     */
    public void initComponents (String appType, String webInstanceId) {
        try {
            // Return with Start code 
            noAutomaticReturnCheckbox  = new WCheckBox(super.startIndex + 1, webInstanceId);
            WebProperty noAutomaticReturnCheckWeb = initTextComponent("RETURN_START_TIMEOUT_CHECK", Boolean.FALSE, noAutomaticReturnCheckbox);
            noAutomaticReturnCheckWeb.setControlCheckBox (true);

            returnStartTimeTextField  = new WTextField(super.startIndex + 2, webInstanceId);
            returnStartTimeTextField.setTooltip("[" + 10 + ".." + 3600 + "]");
            // Accepts 10..3600, which matches the tooltip built just above. The default is 60.
            WebProperty returnStartTimeWeb = initIntegerComponent("RETURN_START_TIMEOUT", ConfigUtils.fromPool (new Integer(60)), 10, 3600, returnStartTimeTextField);
            returnStartTimeWeb.setControlInput (true);

            systemLanguageStartComboBox = new WComboBox(super.startIndex + 3, webInstanceId);
            // Items are numbered 1..22, take their labels from keys prefixed "$SYSTEM_LANGUAGE.",
            // and get ids from startIndex+101. The default is 5.
            createComboboxItems (systemLanguageStartComboBox, "CP-SYS-PREFS", super.startIndex + 101, webInstanceId, "$SYSTEM_LANGUAGE.", 1, 22);
            initIntegerComponent("SYSTEM_LANGUAGE", ConfigUtils.fromPool (new Byte((byte)5)), 1, 22, systemLanguageStartComboBox);

            // Reads a comma-separated list of codes. For example, "en,fr,nl" gives three entries.
            // StringTokenizer skips empty tokens, so countTokens sizes the array exactly. With no
            // config value, the list falls back to en and de.
            String availableLanguages = getConfigStringValue("$AVAILABLE_LANGUAGES", null);
            String[] list = null;
            if(availableLanguages != null) {
                StringTokenizer st = new StringTokenizer(availableLanguages, ",");
                list = new String[st.countTokens()];
                int k = 0;
                while(st.hasMoreElements()) {
                    list[k] = st.nextToken();
                    k++;
                }
            } else {
                list = new String[] {"en", "de"};
            } 

            userLanguageComboBox = new WComboBox (super.startIndex + 4, webInstanceId);
            // The same array is passed as both item values and labels, so each language code is
            // shown as-is.
            createComboboxItems (userLanguageComboBox, "CP-SYS-PREFS", super.startIndex + 401, webInstanceId, "$USER_LANGUAGE.", list, list);
            // A string property with default "en" is bound directly, because the value is a code
            // rather than a number range.
            WebProperty userLanguageWeb = new WebProperty("USER_LANGUAGE", "en");
            addComponent(userLanguageComboBox, userLanguageWeb);

            defaultVolumeTextField = new WTextField(super.startIndex + 5, webInstanceId);
            defaultVolumeTextField.setTooltip("[0..100]");
            initIntegerComponent("DEFAULT_VOL", ConfigUtils.fromPool (new Byte((byte)50)), 0, 100, defaultVolumeTextField);

            buttonClickCheckBox  = new WCheckBox(super.startIndex + 6, webInstanceId);
            initComponent("BUTTON_CLICK", Boolean.TRUE, buttonClickCheckBox);

            fracSeparatorComboBox = new WComboBox(super.startIndex + 7, webInstanceId);
            // The fraction and thousands separator combos share the "$option_separator_" labels
            // with values 1..2. Their defaults differ (1 here, 2 below), so they start on
            // different characters.
            createComboboxItems (fracSeparatorComboBox, "sysprefs", super.startIndex + 50, webInstanceId, "$option_separator_", 1, 2);
            initIntegerComponent("FRAC_SEPARATOR", ConfigUtils.fromPool (new Byte((byte)1)), 1, 2, fracSeparatorComboBox);

            thousandsSeparatorComboBox  = new WComboBox(super.startIndex + 8, webInstanceId);
            createComboboxItems (thousandsSeparatorComboBox, "sysprefs", super.startIndex + 53, webInstanceId, "$option_separator_", 1, 2);
            initIntegerComponent("1000_SEPARATOR", ConfigUtils.fromPool (new Byte((byte)2)), 1, 2, thousandsSeparatorComboBox);

            firstDayOfWeekComboBox  = new WComboBox(super.startIndex + 9, webInstanceId);
            createComboboxItems (firstDayOfWeekComboBox, "sysprefs", super.startIndex + 55,  webInstanceId, "$option_starting_day_", 1, 7);
            initIntegerComponent("STARTING_DAY_OF_WEEK", ConfigUtils.fromPool (new Byte((byte)1)), 1, 7, firstDayOfWeekComboBox);

            tempUnitComboBox  = new WComboBox(super.startIndex + 10, webInstanceId);
            createComboboxItems (tempUnitComboBox, "sysprefs", super.startIndex + 62,  webInstanceId, "$temp_unit_option_", 1, 2);
            initIntegerComponent("TEMP_UNIT", ConfigUtils.fromPool (new Byte((byte)1)), 1, 2, tempUnitComboBox);

            // The dialog sound and auto-hide widgets use offsets 373..377, well apart from the low
            // offsets used by the other fields.
            infoDialogCheckBox  = new WCheckBox(super.startIndex + 373, webInstanceId);
            initComponent("INFO_DIALOG_SOUND", Boolean.FALSE, infoDialogCheckBox);

            warnDialogCheckBox  = new WCheckBox(super.startIndex + 374, webInstanceId);
            initComponent("WARNING_DIALOG_SOUND", Boolean.TRUE, warnDialogCheckBox);

            errorDialogCheckBox  = new WCheckBox(super.startIndex + 375, webInstanceId);
            initComponent("ERROR_DIALOG_SOUND", Boolean.TRUE, errorDialogCheckBox);

            autoHideCheckBox  = new WCheckBox(super.startIndex + 376, webInstanceId);
            initComponent("AUTO_HIDE_INFO_DIALOGS", Boolean.TRUE, autoHideCheckBox);

            infoDialogTimoutTextField = new WTextField(super.startIndex + 377, webInstanceId);
            infoDialogTimoutTextField.setTooltip("[1..3600]");
            // Accepts 1..3600 with default 10. Whether this field is enabled follows
            // AUTO_HIDE_INFO_DIALOGS (see updateDependentComponents and stateChanged).
            initIntegerComponent("INFO_DIALOG_TIMEOUT", new Integer(10), 1, 3600, infoDialogTimoutTextField);

            filePreviewCheckbox  = new WCheckBox(super.startIndex + 11, webInstanceId);
            initComponent("FILE_PREVIEW", Boolean.TRUE, filePreviewCheckbox);

            ippAccountActiveCheckbox  = new WCheckBox(super.startIndex + 12, webInstanceId);
            initComponent("IPP_ACCOUNT_ACTIVE", Boolean.TRUE, ippAccountActiveCheckbox);

            timeFormatComboBox = new WComboBox(super.startIndex + 13, webInstanceId);
            createComboboxItems (timeFormatComboBox, "sysprefs", super.startIndex + 64, webInstanceId, "$time_format_", 1, 3);
            initIntegerComponent("TIME_FORMAT", ConfigUtils.fromPool (new Byte((byte)1)), 1, 3, timeFormatComboBox);

            dateFormatComboBox = new WComboBox(super.startIndex + 14, webInstanceId);
            createComboboxItems (dateFormatComboBox, "sysprefs", super.startIndex + 67, webInstanceId, "$date_format_", 1, 3);
            initIntegerComponent("DATE_FORMAT", ConfigUtils.fromPool (new Byte((byte)1)), 1, 3, dateFormatComboBox);
            // Auto update is switched off for this combo. stateChanged sets its value itself and
            // then rewrites the date field to the new pattern.
            dateFormatComboBox.setAutoUpdate(false);

            // Collects the ids for indexes 0..count-1 and uses them as both values and labels. The
            // default is set below as "Europe/Amsterdam".
            String[] ids = new String[TimeZones.getCount()];
            for (int i = 0; i < TimeZones.getCount(); i++)
                ids[i] = TimeZones.getTimeZoneId(i);

            timeZoneComboBox = new WComboBox (super.startIndex + 15, webInstanceId);
            createComboboxItems (timeZoneComboBox, "CP-SYS-PREFS", super.startIndex + 701, webInstanceId, "$TIMEZONE.", ids, ids);
            WebProperty timeZoneWeb = new WebProperty("TIMEZONE", "Europe/Amsterdam");
            addComponent(timeZoneComboBox, timeZoneWeb);

            // allowed min/max per octet
            int[] ipAllowed = new int[]{1, 223, 0, 255, 0, 255, 0, 255};
            IPValidator ipValidator = new IPValidator(ipAllowed);

            ntpServerURL1TextField  = new WTextField(super.startIndex + 16, webInstanceId);
            ntpServerURL1TextField.setTooltip("<" + ipAllowed[0] + "-" + ipAllowed[1] + ">.<" + ipAllowed[2] + "-" + ipAllowed[3] + ">.<" + ipAllowed[4] + "-" + ipAllowed[5] + ">.<" + ipAllowed[6] + "-" + ipAllowed[7] + ">");
            WebProperty ntpServerURL1Web = initComponent("NTPSERVER_URL1", "", ntpServerURL1TextField, ipValidator);
            // The default is empty, and empty input is allowed, so no NTP server has to be given.
            ntpServerURL1Web.setAllowEmpty(true);

            ntpServerURL2TextField  = new WTextField(super.startIndex + 17, webInstanceId);
            ntpServerURL2TextField.setTooltip("<" + ipAllowed[0] + "-" + ipAllowed[1] + ">.<" + ipAllowed[2] + "-" + ipAllowed[3] + ">.<" + ipAllowed[4] + "-" + ipAllowed[5] + ">.<" + ipAllowed[6] + "-" + ipAllowed[7] + ">");
            WebProperty ntpServerURL2Web = initComponent("NTPSERVER_URL2", "", ntpServerURL2TextField, ipValidator);
            ntpServerURL2Web.setAllowEmpty(true);

            ntpServerSyncIntervalTextField  = new WTextField(super.startIndex + 18, webInstanceId);
            ntpServerSyncIntervalTextField.setTooltip("[60..1440]");
            // Accepts 60..1440. The default sits at the top of the range.
            initIntegerComponent("NTPSERVER_SYNC_INTVL", ConfigUtils.fromPool (new Integer(1440)), 60, 1440, ntpServerSyncIntervalTextField);

            toleratedDeviationTextField  = new WTextField(super.startIndex + 19, webInstanceId);
            toleratedDeviationTextField.setTooltip("[60..300]");
            initIntegerComponent("TOLERATED_DEVIATION", ConfigUtils.fromPool (new Integer(60)), 60, 300, toleratedDeviationTextField);

            // No tooltip is set here. updateDateFieldTooltip chooses one from the current date
            // format.
            dateValidator = new DateValidator();
            dateTextField = new WTextField(super.startIndex + 20, webInstanceId);
            initComponent("DATE_VALUE", "", dateTextField, dateValidator);

            TimeValidator timeValidator = new TimeValidator(TimeValidator.HHMMSS_TIME_FORMAT);
            timeTextField  = new WTextField(super.startIndex + 21, webInstanceId);
            timeTextField.setTooltip("HH:MM:SS");
            WebProperty timeWeb = initComponent("TIME_VALUE", "", timeTextField, timeValidator);
            // Marked formatable. formatPropertyValue below has a TIME_VALUE branch that puts the
            // value into HH:MM:SS form.
            timeWeb.setFormatable(true);

            showTempIntervalTextField  = new WTextField(super.startIndex + 70, webInstanceId);
            showTempIntervalTextField.setTooltip("[3..10]");
            initIntegerComponent("SHOW_TEMP_INTERVAL", ConfigUtils.fromPool (new Byte((byte)5)), 3, 10, showTempIntervalTextField);

            msmOffsetTextField  = new WTextField(super.startIndex + 71, webInstanceId);
            msmOffsetTextField.setTooltip("[" + -128 + ".." + 127 + "]");
            // -128..127 is the full signed byte range. The default is 0.
            initIntegerComponent("MSM_OFFSET", (ConfigUtils.fromPool (new Byte((byte)0))), -128, 127, msmOffsetTextField);

            msmEmphTextField  = new WTextField(super.startIndex + 72, webInstanceId);
            msmEmphTextField.setTooltip("[0..100]");
            initIntegerComponent("MSM_EMPH", (ConfigUtils.fromPool (new Byte((byte)100))), 0, 100, msmEmphTextField);

            // userLevelComboBox is not declared in this class. Its items start from offset 24.
            userLevelComboBox = new WComboBox(super.startIndex +22, webInstanceId); 
            initUserLevelComboBox(userLevelComboBox, super.startIndex + 24);    

            WebAppActivator.notifyChannel();
        } catch (ValidationException e) {
            Logger.error("Error in initComponents!", e);
        }
    }

    protected void releaseComponents() {
        super.releaseComponents();
    }

    /**
     * Clears per-session tooltips on the date field and revalidates both NTP fields with no
     * session. It then syncs the date pattern with the stored DATE_FORMAT. The MSM fields are
     * enabled only when SHOW_TEMP_INDOOR is true and TEMP_INDOOR is not 2. For example, true and 1
     * enables them, while true and 2 disables them.
     */
    protected void updateDependentComponents() {
        dateTextField.removeTooltipSessionValues();
        validate("NTPSERVER_URL1", null);
        validate("NTPSERVER_URL2", null);

        byte dateFormatValue = getWebByteValue("DATE_FORMAT");
        // Resets the reference format so that a later stateChanged converts from the stored
        // format.
        oldDateFormat = dateFormatValue;
        dateValidator.setPattern(getPattern(dateFormatValue));
        // A null session means getCurrentDataFormat reads the form value with no session id.
        updateDateFieldTooltip(null);

        boolean showTempIndoor = getConfigBooleanValue("SHOW_TEMP_INDOOR", true);
        byte tempIndoor = getConfigByteValue("TEMP_INDOOR", (byte) 1);
        setEnabled(msmOffsetTextField, showTempIndoor && tempIndoor != 2);
        setEnabled(msmEmphTextField, showTempIndoor && tempIndoor != 2);

        boolean autoHideInfoDialogs = getConfigBooleanValue("AUTO_HIDE_INFO_DIALOGS", true);
        setEnabled(infoDialogTimoutTextField, autoHideInfoDialogs);
    }

    public void stateChanged(ChangeEvent event) {
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();
        String value = event.getValue();

        if(cmp == dateFormatComboBox) {
            // The old format must be read from the form before the combo takes the new value, so
            // the date converts old to new. For example, with the form on 1 and the user picking
            // 2, "31-12-24" becomes "12/31/24".
            oldDateFormat = getCurrentDataFormat(sessionId);
            // Parsed before setValue. A non-numeric value throws here, and nothing else in this
            // branch runs.
            byte newDateFormatValue = Byte.parseByte(value);
            try {
                // A failure in setValue is ignored, and the pattern, tooltip and date are still
                // switched to the new format.
                dateFormatComboBox.setValue(value, sessionId);
            } catch (Exception e) {           
            }

            dateValidator.setPattern(getPattern(newDateFormatValue));
            updateDateFieldTooltip(sessionId);
            updateDateField(sessionId);
        } else {
            super.stateChanged(event);
        }

        // Runs after the superclass has handled the checkbox. It enables the timeout field only
        // for this session, and only when the value is "true".
        if (cmp == autoHideCheckBox) {
            setEnabled(infoDialogTimoutTextField, "true".equals(value), sessionId);
        }

        WebAppActivator.notifyChannel();
    } 

    /**
     * Subscribes to CP_PIN_CONFIG in addition to the application's own topic.
     */
    protected String[] getAdditionalConfigTopic () {
        return new String[]{CP_PIN_CONFIG};
    }

   /**
    * An empty TIME_VALUE stays empty instead of going to the formatter. Every other property is
    * formatted by the superclass.
    */
   protected String formatPropertyValue(String property, String propertyValue) {
        if (property.equals("TIME_VALUE")) {
            if ("".equals(propertyValue))
                return "";
            return Utils.formatTimeHHMMSS(propertyValue);
        } else {
            return super.formatPropertyValue(property, propertyValue);
        }
    }

    /**
     * Returns early on an empty date and leaves oldDateFormat unchanged. If parsing fails, an
     * error is shown, the field keeps its text, and oldDateFormat keeps the old code.
     */
    private void updateDateField(String sessionId) {
        byte dateFormatValue = getCurrentDataFormat(sessionId);
        String dateValue = getFormValue(dateTextField, sessionId);        
        if ("".equals(dateValue)) return;

        String oldPattern = getPattern(oldDateFormat);
        String newPattern = getPattern(dateFormatValue);
        try {
            String newDateValue  = convertDate(dateValue, oldPattern, newPattern);
            dateTextField.setValue(newDateValue, sessionId);
                        
            // The reference format moves to the new code only after conversion succeeds, so the
            // stored text and oldDateFormat stay consistent.
            oldDateFormat = dateFormatValue;            
            WebAppActivator.notifyChannel();
        } catch (Exception e) {
            showErrorMsg("Invalid date.");
            Logger.error("Error in parse date!", e);
        }
    }

    /**
     * Parses with the old pattern and formats with the new one. For example, "31-12-24" with
     * dd-MM-yy to dd.MM.yy gives "31.12.24". SimpleDateFormat throws ParseException when the text
     * does not match the old pattern.
     */
    private String convertDate(String dateValue, String oldPattern, String newPattern) throws Exception {
        SimpleDateFormat sf = new SimpleDateFormat(oldPattern);
        Date parsedDate = sf.parse(dateValue);
                        
        sf = new SimpleDateFormat(newPattern);
        return sf.format(parsedDate);
    }

    /**
     * Reads the combo's form value for the session and parses it as a byte. A non-numeric value
     * throws NumberFormatException.
     */
    private byte getCurrentDataFormat(String sessionId) {   
        String dateFormat = getFormValue(dateFormatComboBox, sessionId);
        return Byte.parseByte(dateFormat);
    }

    /**
     * Code 1 gives DD-MM-YY, 2 gives MM/DD/YY and 3 gives DD.MM.YY. Any other code falls back to
     * DD-MM-YY. The tooltip is set for the given session only.
     */
    private void updateDateFieldTooltip(String sessionId) {
        byte dateFormatValue = getCurrentDataFormat(sessionId);
        String tooltip = "DD-MM-YY";

        if (dateFormatValue == 1)
            tooltip = "DD-MM-YY";
        if (dateFormatValue == 2)
            tooltip = "MM/DD/YY";
        if (dateFormatValue == 3) 
            tooltip = "DD.MM.YY";

        dateTextField.setTooltip(tooltip, sessionId);
        WebAppActivator.notifyChannel();
    }

    /**
     * Uses the same code mapping as updateDateFieldTooltip, written in SimpleDateFormat letters.
     * Codes outside 1..3 give dd-MM-yy. When adding a format, change both methods together.
     */
    private String getPattern(byte dateFormatValue) {
        String pattern = "dd-MM-yy";
        if (dateFormatValue == 1)
            pattern = "dd-MM-yy";
        if (dateFormatValue == 2)
            pattern = "MM/dd/yy";
        if (dateFormatValue == 3) 
            pattern = "dd.MM.yy";

        return pattern;
    }

}
