/*
 * Collects the localization resource keys used for the screen titles, column headers, buttons and
 * settings headers. CURRENT_RES and NOT_CURRENT_RES have the same values as FAMApplication's
 * PROPERTY_DEFAULT_KEY_CURRENT and PROPERTY_DEFAULT_KEY_NOT_CURRENT, so both names resolve to the
 * same localized text.
 */
package com.zennotec.cp.app.faultalarm;

public interface LocalizationConstants
{
    // header strings
    public static final String TITLE_RES = "TITLE";
    public static final String SETTINGS_RES = "Title.Settings";

    public static final String LATEST_MESSAGE_RES = "Overview.Header.LatestMsgs";
    public static final String OLD_MESSAGES_RES = "Overview.Header.OldMsgs";

    public static final String TIME_RES = "Overview.Header.Time";
    public static final String DATE_RES = "Overview.Header.Date";
    public static final String STATE_RES = "Overview.Header.State";
    public static final String ACK_RES = "Overview.Header.Acknowledged";
    public static final String CURRENT_RES = "Default.Current";
    public static final String NOT_CURRENT_RES = "Default.NotCurrent";
    public static final String EXPORT_RES = "Button.Export";
    public static final String DELETE_ALL_RES = "Button.DeleteAll";
    public static final String OK_RES = "Dialog.Button.OK";
    public static final String EMAIL_RECIPIENT_RES = "Email.Recipient";
    public static final String SETTINGS_SENSOR_RES = "Settings.Header.Sensor";
    public static final String SETTINGS_LEVEL_RES = "Settings.Header.Level";
    public static final String SETTINGS_EMAIL_RES = "Settings.Header.Email";
    public static final String SETTINGS_SCENE_RES = "Settings.Header.Scene";
    /**
     * Key text says "Display" although the constant is named for sound headers; use the key string
     * as written.
     */
    public static final String SETTINGS_SOUND_RES = "Settings.Header.Display";
}
