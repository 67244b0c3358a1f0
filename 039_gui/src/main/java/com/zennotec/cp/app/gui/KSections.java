/*
 * Declares the section names for the parameter file, one per GUI element or application, such as
 * status bar, slider or camera application. Each value has to match the file's section header
 * character for character, and two of them contain a space.
 */
package com.zennotec.cp.app.gui;

/**
 * Section name constants.
 */
public interface KSections {

    // constants for parameter file
    static final String DEFAULTS = "Defaults";

    static final String STATUSBAR = "StatusBar";

    static final String NAVIGATION_BAR = "Navbar";

    static final String FLYOUT = "Flyout";

    static final String IMAGES = "Images";

    static final String PAGE_TITLE = "PageTitle";

    static final String EDIT_FIELD = "EditField";

    static final String SELECTBOX = "SelectBox";

    static final String PUSH_BUTTON = "PushButton";

    static final String SCROLL_BAR = "ScrollBar";

    static final String SELECTION_LIST = "SelectionList";

    static final String TEXTBOX = "TextBox";

    static final String SLIDER = "Slider";

    static final String STEP_SLIDER = "StepSlider";

    static final String TEMPERATURE_SLIDER = "TemperatureSlider";

    static final String RGB_SLIDER = "RGBSlider";

    static final String PEAK_DISPLAY = "PeakDisplay";

    static final String CONTROL_FRAME = "ControlFrame";

    static final String METAINFORMATION = "Metainformation";

    static final String DIALOG = "Dialog";

    static final String SWAP_CONTROL = "SwapControl";

    static final String SPIN_BUTTON = "SpinButton";

    /**
     * KImages also declares PIN_CONTROL with a different value, so a class that implements both
     * interfaces cannot use the simple name PIN_CONTROL without qualifying it.
     */
    static final String PIN_CONTROL = "PINControl";

    static final String DIALOG_PUSH_BUTTON = "DialogPushButton";

    /**
     * The notice, warning, alarm, alarm clock, keylock and timer dialog constants carry a SECTION
     * suffix in their names, unlike DIALOG and DIALOG_PIN.
     */
    static final String DIALOG_NOTICE_SECTION = "DialogNotice"; // notice

    static final String DIALOG_WARNING_SECTION = "DialogWarning"; // warning

    static final String DIALOG_ALARM_SECTION = "DialogAlarm";

    static final String DIALOG_ALARM_CLOCK_SECTION = "DialogAlarmClock";

    static final String DIALOG_KEYLOCK_SECTION = "DialogKeylock";

    static final String DIALOG_TIMER_SECTION = "DialogTimer";

    static final String DIALOG_PIN = "DialogPIN";

    static final String ALARM_CLOCK_APPLICATION = "AlarmClockApplication";

    static final String RSS_COMPACT_APPLICATION = "RSSCompactApplication";

    /**
     * This value and SCREEN_SAVER contain a space, unlike the other names here.
     */
    static final String FLOORPLAN_VIEW = "Floorplan View";

    static final String SCREEN_SAVER = "Screen Saver";

    static final String CAMERA_NAV = "CameraNavigation";

    static final String CAMERA_APPLICATION = "CameraApplication";

    static final String DATA_LOGGER = "DataLogger";

    static final String ANNUAL_VIEW = "AnnualView";
    
    static final String MONTH_VIEW = "MonthView";
    
    // VoIP
    static final String VOIP_APPLICATION = "VoIPApplication";
}
