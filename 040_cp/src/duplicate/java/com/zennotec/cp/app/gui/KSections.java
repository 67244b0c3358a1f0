/*
 * Names the sections of the style sheet from which each kind of screen element takes its settings,
 * so callers ask for a section by symbol rather than by a typed-out string. Each field is
 * implicitly public, static and final with a compile-time constant value that is copied into the
 * classes that use it, so a changed value needs those classes recompiled.
 */
package com.zennotec.cp.app.gui;

/**
 * Contains constants to map sections in the CSS file to specific element types.
 */
public interface KSections {
	public static final String DEFAULTS = "Defaults";
	public static final String STATUSBAR = "StatusBar";
	public static final String IMAGES = "Images";
	public static final String PAGE_TITLE = "PageTitle";
	public static final String EDIT_FIELD = "EditField";
	public static final String RADIO_BUTTON = "RadioButton";
	public static final String CHECKBOX = "CheckBox";
	public static final String SELECTBOX = "SelectBox";
	public static final String PUSH_BUTTON = "PushButton";
	public static final String TOGGLE_BUTTON = "ToggleButton";
	public static final String SCROLL_BAR = "ScrollBar";
	public static final String SELECTION_LIST = "SelectionList";
	public static final String SIMPLE_LIST = "SimpleList";
	public static final String TEXTBOX = "TextBox";
	/**
	 * Several values differ from their constant names, for example NAVIGATION_BAR is Navbar and
	 * RTC is RoomTemperatureControl. Search the style file by the value, not by the constant name.
	 */
	public static final String NAVIGATION_BAR = "Navbar";
	public static final String CONTROL_FRAME = "ControlFrame";
	/**
	 * PushButton1 to PushButton4 are distinct section names beside plain PushButton, and Dimmer1
	 * to Dimmer3 stand alone in the same way. Nothing here derives them from a base section.
	 */
	public static final String PUSH_BUTTON_1 = "PushButton1";
	public static final String PUSH_BUTTON_2 = "PushButton2";
	public static final String PUSH_BUTTON_3 = "PushButton3";
	public static final String PUSH_BUTTON_4 = "PushButton4";
	public static final String RTC = "RoomTemperatureControl";
	public static final String SPIN_BUTTON = "SpinButton";
	public static final String PIN_CONTROL = "PINControl";
	public static final String STEP_SWITCH_1 = "StepSwitch1";
	public static final String SLIDER = "Slider";
	public static final String PEAK_DISPLAY = "PeakDisplay";
	public static final String DIMMER_1 = "Dimmer1";
	public static final String DIMMER_2 = "Dimmer2";
	public static final String DIMMER_3 = "Dimmer3";
	public static final String BLIND_CONTROL = "BlindControl";
	public static final String VALUE_DISPLAY = "ValueDisplay";
	public static final String METAINFORMATION = "Metainformation";
	public static final String DIALOG = "Dialog";
	public static final String SWAP_ELEMENT = "SwapElement";
	public static final String DIALOG_PUSH_BUTTON = "DialogPushButton";
	public static final String DIALOG_NOTICE_SECTION = "DialogNotice";
	public static final String DIALOG_WARNING_SECTION = "DialogWarning";
	public static final String DIALOG_ALARM_SECTION = "DialogAlarm";
	public static final String DIALOG_ALARM_CLOCK_SECTION = "DialogAlarmClock";
	public static final String DIALOG_KEYLOCK_SECTION = "DialogKeylock";
	public static final String DIALOG_TIMER_SECTION = "DialogTimer";
	public static final String DIALOG_PIN = "DialogPIN";
	public static final String ALARM_CLOCK_APPLICATION = "AlarmClockApplication";
	public static final String RSS_COMPACT_APPLICATION = "RSSCompactApplication";
	/**
	 * Unlike every other value in this interface, these two contain a space, and the space is part
	 * of the section name.
	 */
	public static final String FLOORPLAN_VIEW = "Floorplan View";
	public static final String SCREEN_SAVER = "Screen Saver";
	public static final String CAMERA_NAV = "CameraNavigation";
	public static final String CAMERA_APPLICATION = "CameraApplication";
	public static final String DATA_LOGGER = "DataLogger";
	public static final String ANNUAL_VIEW = "AnnualView";
	public static final String MONTH_VIEW = "MonthView";
	public static final String VOIP_APPLICATION = "VoIPApplication";
}
