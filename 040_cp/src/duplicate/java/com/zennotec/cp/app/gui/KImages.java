/*
 * Collects the string keys that name the GUI's images, as constants of an interface so any class
 * can refer to an image by symbol instead of by literal. Each field is implicitly public, static
 * and final and holds a compile-time constant, so the compiler copies its value into every class
 * that uses it. A changed value reaches those classes only after they are recompiled. The
 * constants are grouped by screen element, and most groups share a value prefix, such as CP_LIST_
 * for list icons and CP_SB_ for status-bar icons. Several groups repeat the same string, so one
 * image can be reached under more than one name.
 */
package com.zennotec.cp.app.gui;

/**
 * Images.
 */
public interface KImages {
	// WMImages
	public static final String CONTROL_FRAME_IMAGE = "CP_CF4.4.1";
	/**
	 * The swap key is the base control-frame key with one more dotted segment, but the two are
	 * separate literals, so editing the base value does not carry over to this one.
	 */
	public static final String CONTROL_FRAME_IMAGE_SWAP = "CP_CF4.4.1.5";
	// Dialog images
	public static final String DIALOG_NOTICE_IMAGE = "CP-MC_DIA_info";
	/**
	 * The dialog keys start with the hyphenated CP-MC_ rather than CP_. The hyphen is part of the
	 * key and must be kept exactly as written.
	 */
	public static final String DIALOG_WARNING_IMAGE = "CP-MC_DIA_warn";
	public static final String DIALOG_ALARM_IMAGE = "CP-MC_DIA_alarm";
	public static final String DIALOG_ALARM_CLOCK_IMAGE = "CP-MC_DIA_alarm-clock";
	public static final String DIALOG_SHORT_TIMER_IMAGE = "CP-MC_DIA_timer";
	public static final String DIALOG_CLEAN_LOCK_IMAGE = "CP-MC_DIA_clean";
	// push button
	public static final String PUSH_BUTTON_APPLICATIONS = "CP_CF6.4.1-app";
	/**
	 * This key is the applications key with _red appended, written out as its own literal, so the
	 * two must be kept in step by hand.
	 */
	public static final String PUSH_BUTTON_RED_APPLICATIONS =
			"CP_CF6.4.1-app_red";
	public static final String PUSH_BUTTON_DIALOGS = "CP_CF6.4.1-dia";
	public static final String PUSH_BUTTON_SPIN = "CP_CF6.4.2-app";
	// Control Frame
	public static final String CS_VIEW_NAVIGATION = "CP_CF4.4.4";
	// week and pin control
	public static final String WEEK_CONTROL = "CP_CF6.4.3-app";
	public static final String PIN_CONTROL = "CP_CF6.4.4-dia";
	// selection list
	public static final String SELECTION_LIST_BG_IMAGE = "CP_CF6.4.6-app";
	// value display
	public static final String ROOM_VIEW_BUBBLE = "CP_CF_bubble";
	public static final String ROOM_VIEW_BUBBLE_HIGLIGHT = "CP_CF_bubble_hili";
	public static final String VALUE_WINDROSE = "CP_CF_windrose";
	public static final String VALUE_GAUGE_BACK = "CP_CF_gauge-bg";
	public static final String VALUE_GAUGE_ARROW = "CP_CF_gauge-arrow";
	// PIN entry
	public static final String PIN_ENTRY = "CP_APP_PIN_entry";
	// HCF
	public static final String PLAY_IMAGE = "CP_CF_HCF_play";
	public static final String STOP_IMAGE = "CP_CF_HCF_stop";
	// HCF Spin Detail
	public static final String PLUS_IMAGE = "CP_CF_HCF_plus";
	public static final String MINUS_IMAGE = "CP_CF_HCF_minus";
	public static final String UP_IMAGE = "CP_CF_HCF_up";
	public static final String DOWN_IMAGE = "CP_CF_HCF_down";
	public static final String LEFT_IMAGE = "CP_CF_HCF_left";
	public static final String RIGHT_IMAGE = "CP_CF_HCF_right";
	// Mediabox
	public static final String SELECT_DOWN_IMAGE = "CP_CF_APP_select-down";
	public static final String MUTE_IMAGE = "CP_CF_APP_mute";
	public static final String VOLUME_IMAGE = "CP_CF_APP_volume";
	public static final String MICROPHONE_IMAGE = "CP_CF_APP_mic";
	public static final String MICROPHONE_IMAGE_MUTE = "CP_CF_APP_mic-mute";
	// Dimmer
	public static final String DIMMER_IMAGE = "CP_CF_HCF_open-dim";
	// Slider
	public static final String SLIDER_ANCHOR_IMAGE = "CP_CF_APP_slider_thumb";
	/**
	 * The slider body comes as separate left, middle and right keys, and the thumb as a fourth, so
	 * all four must exist for the set to be complete.
	 */
	public static final String SLIDER_BODY_CENTER_IMAGE =
			"CP_CF_APP_slider_middle";
	public static final String SLIDER_BODY_LEFT_IMAGE =
			"CP_CF_APP_slider_left";
	public static final String SLIDER_BODY_RIGHT_IMAGE =
			"CP_CF_APP_slider_right";
	// Peak display
	public static final String PEAK_DISPLAY_ANCHOR_IMAGE =
			"CP-MC_peak_triangle";
	/**
	 * The progress keys follow the same left, middle and right split as the slider, plus a
	 * separate fill key, all under the CP-MC_ prefix.
	 */
	public static final String PROGRESS_MIDDLE_IMAGE =
			"CP-MC_progress_multimedia_body_middle";
	public static final String PROGRESS_LEFT_IMAGE =
			"CP-MC_progress_multimedia_body_left";
	public static final String PROGRESS_RIGHT_IMAGE =
			"CP-MC_progress_multimedia_body_right";
	public static final String PROGRESS_FILL_IMAGE =
			"CP-MC_progress_multimedia_fill";
	// Items for the css options
	public static final String SCROLLBAR_UP_SCREEN_IMAGE = "CP_LIST_page-up";
	public static final String SCROLLBAR_UP_ROW_IMAGE = "CP_LIST_line-up";
	public static final String SCROLLBAR_DOWN_ROW_IMAGE = "CP_LIST_line-down";
	public static final String SCROLLBAR_DOWN_SCREEN_IMAGE =
			"CP_LIST_page-down";
	public static final String SCROLLBAR_THUMB_TOP_IMAGE =
			"CP_LIST_scroll-thumb_top";
	public static final String SCROLLBAR_THUMB_MIDDLE_IMAGE =
			"CP_LIST_scroll-thumb_middle";
	public static final String SCROLLBAR_THUMB_BOTTOM_IMAGE =
			"CP_LIST_scroll-thumb_bottom";
	public static final String ASCENDING_SORT_ARROW = "CP_LIST_sort-up";
	public static final String DESCENDING_SORT_ARROW = "CP_LIST_sort-down";
	// list header images
	public static final String LIST_HEADER_INCLUSION = "CP_LIST_include";
	public static final String LIST_HEADER_EXCLUSION = "CP_LIST_exclude";
	public static final String LIST_HEADER_ALWAYS = "CP_LIST_always";
	public static final String LIST_HEADER_ATTACH = "CP_LIST_attach_header";
	// list item images
	public static final String LIST_NEW = "CP_LIST_new";
	public static final String LIST_ATTACH = "CP_LIST_attach";
	public static final String LIST_FILE = "CP_LIST_file";
	public static final String LIST_FOLDER = "CP_LIST_folder";
	/**
	 * WTIMER_INTERVAL_IMAGE and FAULT_ALARM_ACKNOWLEDGE_IMAGE refer to this constant instead of
	 * repeating its literal, so changing this value changes theirs too, once their users are
	 * recompiled.
	 */
	public static final String LIST_CHECK = "CP_LIST_act";
	// radio button icons
	public static final String RADIO_ICON_CHECKED = "CP_LIST_radio_act";
	public static final String RADIO_ICON_UNCHECKED = "CP_LIST_radio_inact";
	// checkbox icons
	public static final String CHECKBOX_ICON_CHECKED = "CP_LIST_check_act";
	public static final String CHECKBOX_ICON_UNCHECKED = "CP_LIST_check_inact";
	// Nav bar images
	public static final String PIN_LOCKED = "CP_NB_pin-locked";
	public static final String PIN_UNLOCKED = "CP_NB_pin-unlocked";
	public static final String NAVBAR_START = "CP_NB_start";
	public static final String NAVBAR_PREVIOUS = "CP_NB_navi_left";
	public static final String NAVBAR_NEXT = "CP_NB_navi_right";
	public static final String NAVBAR_IMAGE_END = "CP_NB_end";
	public static final String NAVBAR_IMAGE_MID = "CP_NB_mid";
	// status bar images
	public static final String STATUSBAR_VOLUME = "CP_SB_volume";
	public static final String STATUSBAR_MUTING = "CP_SB_muting";
	public static final String STATUSBAR_SIM_PLAY = "CP_SB_simulate_act";
	public static final String STATUSBAR_SIM_RECORD = "CP_SB_simulate_record";
	public static final String STATUSBAR_ALARM_CONTROL_ACT =
			"CP_SB_alarm-control_act";
	public static final String STATUSBAR_ALARM_CONTROL_INACT =
			"CP_SB_alarm-control_inact";
	/**
	 * The disabled key is the inactive alarm-control key with _dis appended. It is a separate
	 * literal, so a rename of the inactive key does not reach it.
	 */
	public static final String STATUSBAR_ALARM_CONTROL_DISABLED =
			"CP_SB_alarm-control_inact_dis";
	public static final String STATUSBAR_FAULT = "CP_SB_fault";
	public static final String STATUSBAR_MESSAGE = "CP_SB_message";
	public static final String STATUSBAR_MULTIMEDIA = "CP_SB_multimedia";
	public static final String STATUSBAR_PIN_ON_TOP_DEF = "CP_SB_pin_def";
	public static final String STATUSBAR_PIN_ON_TOP_ACT = "CP_SB_pin_act";
	public static final String STATUSBAR_LOGIN = "CP_SB_login";
	public static final String STATUSBAR_INFO = "CP_SB_info";
	public static final String STATUSBAR_INFO_IR = "CP_SB_info-IR";
	public static final String STATUSBAR_INFO_REMOTE_PC = "CP_SB_remote";
	public static final String STATUSBAR_BABY_RUNNING = "CP_SB_baby";
	public static final String STATUSBAR_BABY_NOT_RUNNING =
			"CP_SB_baby_inactive";
	/* statusbar v2.0 */
	public static final String STATUSBAR_20_ALARM_CLOCK = "CP_SB_alarm-clock";
	public static final String STATUSBAR_20_TIMER = "CP_SB_timer";
	// RTC
	public static final String RTC_LIST_COMFORT = "CP_LIST_RTC_comfort";
	public static final String RTC_LIST_STANDBY = "CP_LIST_RTC_standby";
	public static final String RTC_LIST_NIGHT = "CP_LIST_RTC_night";
	public static final String RTC_LIST_OFF = "CP_LIST_RTC_off";
	public static final String RTC_LIST_MANUAL_HEATING = "CP_LIST_RTC_man-heat";
	public static final String RTC_LIST_MANUAL_COOLING = "CP_LIST_RTC_man-cool";
	// RTC
	public static final String RTC_CF_COMFORT = "CP_CF_HCF_RTC_comfort";
	public static final String RTC_CF_STANDBY = "CP_CF_HCF_RTC_standby";
	public static final String RTC_CF_NIGHT = "CP_CF_HCF_RTC_night";
	public static final String RTC_CF_OFF = "CP_CF_HCF_RTC_off";
	public static final String RTC_CF_MANUAL_HEATING = "CP_CF_HCF_RTC_man_heat";
	public static final String RTC_CF_MANUAL_COOLING = "CP_CF_HCF_RTC_man_cool";
	/**
	 * Condensation and dew-point keys exist in the control-frame and status-bar sets but have no
	 * list-icon counterpart.
	 */
	public static final String RTC_CF_CONDENS = "CP_CF_HCF_RTC_condens";
	public static final String RTC_CF_DEWPOINT = "CP_CF_HCF_RTC_dewpoint";
	// RTC status bar
	public static final String RTC_STATUS_COMFORT = "CP_SB_RTC_comfort";
	public static final String RTC_STATUS_STANDBY = "CP_SB_RTC_standby";
	public static final String RTC_STATUS_NIGHT = "CP_SB_RTC_night";
	public static final String RTC_STATUS_ANTIFREEZE = "CP_SB_RTC_antifreeze";
	public static final String RTC_STATUS_ANTIHEAT = "CP_SB_RTC_antiheat";
	public static final String RTC_STATUS_CONDENSED_WATER = "CP_SB_RTC_condens";
	public static final String RTC_STATUS_EXTENSION = "CP_SB_RTC_exten";
	public static final String RTC_STATUS_MANUAL = "CP_SB_RTC_manual";
	public static final String RTC_STATUS_HEAT = "CP_SB_RTC_heat";
	public static final String RTC_STATUS_COOLING = "CP_SB_RTC_cool";
	public static final String RTC_STATUS_DEWPOINT = "CP_SB_RTC_dewpoint";
	/**
	 * The fan-error and forced-fan keys join RTC to the rest with a hyphen, while the
	 * automatic-fan key and the other keys in this group use an underscore.
	 */
	public static final String RTC_STATUS_FAN_ERROR = "CP_SB_RTC-fan-error";
	public static final String RTC_STATUS_FAN_AUTOMATIC = "CP_SB_RTC_fan";
	public static final String RTC_STATUS_FAN_MANUAL = "CP_SB_RTC-fan-forced";
	public static final String RTC_STATUS_OFF = "CP_SB_RTC_off";
	/**
	 * The room and outdoor temperature keys come in pairs ending _c and _f. The choice between the
	 * two members of a pair is left to the code that uses them.
	 */
	public static final String STATUS_INDOOR_C = "CP_SB_RTC_roomtemp_c";
	public static final String STATUS_INDOOR_F = "CP_SB_RTC_roomtemp_f";
	public static final String STATUS_OUTDOOR_C = "CP_SB_RTC_outtemp_c";
	public static final String STATUS_OUTDOOR_F = "CP_SB_RTC_outtemp_f";
	// widget manager
	public static final String WM_COMPACT_FEED = "CP_WM_COMPACT_feed";
	public static final String WM_FLOORPLAN_VIEW = "CP_WM_COMPACT_floorpl";
	// screensaver
	public static final String SCREENSAVER_CLOCK = "CP_screensaver_clock";
	// simple display form
	public static final String LIGHT_ON = "CP_SDF_light";
	public static final String WINDOW_OPEN = "CP_SDF_window";
	public static final String LIGHT_OFF = "CP_SDF_unconnect";
	/**
	 * This value also appears as SCENE_EDITOR_SCENE_INACTIVE and CF_STATE_INACTIVE, written as
	 * three separate literals, so all three must change together to keep pointing at one image.
	 */
	public static final String WTIMER_SCENE_IMAGE = "CP_SD2_scene-inact";
	/**
	 * This and the next constant refer to LIST_CHECK instead of a literal, so both follow it. The
	 * reference is still a constant expression and is inlined into callers just like a literal.
	 */
	public static final String WTIMER_INTERVAL_IMAGE = KImages.LIST_CHECK;
	public static final String FAULT_ALARM_ACKNOWLEDGE_IMAGE = KImages.LIST_CHECK;
	public static final String SCENE_EDITOR_PB4_IMAGE = "CP_SD2_running_1";
	public static final String SCENE_EDITOR_SCENE_INACTIVE =
			"CP_SD2_scene-inact";
	public static final String SCENE_EDITOR_SCENE_ACTIVE = "CP_SD2_scene-act";
	/**
	 * These three values equal CF_STATE_STARTED, CF_STATE_PAUSED and CF_STATE_STOPPED. Equal
	 * string literals are interned by Java, so == between the twins is currently true, but only
	 * equals keeps working if one of them is later edited.
	 */
	public static final String SCENE_EDITOR_STATE_STARTED = "CP_SD2_sequ-act";
	public static final String SCENE_EDITOR_STATE_PAUSED = "CP_SD2_sequ-pause";
	public static final String SCENE_EDITOR_STATE_STOPPED =
			"CP_SD2_sequ-inact";
	public static final String SCENE_EDITOR_SCENE_UP = "CP_CF_APP_scene-up";
	public static final String SCENE_EDITOR_SCENE_DOWN =
			"CP_CF_APP_scene-down";
	/**
	 * The CF_ prefix of the constant names does not fix the value prefix: the light keys use
	 * CP_SD2_, while CF_PLUS to CF_JUMP use CP_CF_HCF_ and CF_OFF2 to CF_REDIAL use CP_CF_APP_.
	 */
	public static final String CF_LIGHT_OFF = "CP_SD2_light-off";
	public static final String CF_LIGHT_ON = "CP_SD2_light-on";
	public static final String CF_LIGHT_DIM = "CP_SD2_light-dim";
	public static final String CF_PLUS = "CP_CF_HCF_plus";
	public static final String CF_MINUS = "CP_CF_HCF_minus";
	public static final String CF_UP = "CP_CF_HCF_up";
	public static final String CF_DOWN = "CP_CF_HCF_down";
	public static final String CF_SWITCH_OFF = "CP_CF_HCF_switch-off";
	public static final String CF_SWITCH_ON = "CP_CF_HCF_switch-on";
	public static final String CF_JUMP = "CP_CF_HCF_jump-to";
	public static final String CF_OFF2 = "CP_CF_APP_off";
	public static final String CF_OK = "CP_CF_APP_ok";
	public static final String CF_REDIAL = "CP_CF_APP_redial";
	/**
	 * CF_BUTTON_START holds the same string as PLAY_IMAGE, even though the names differ, and
	 * CF_BUTTON_STOP matches STOP_IMAGE.
	 */
	public static final String CF_BUTTON_START = "CP_CF_HCF_play";
	public static final String CF_BUTTON_SAVE = "CP_CF_HCF_save";
	public static final String CF_BUTTON_PAUSE = "CP_CF_HCF_pause";
	public static final String CF_BUTTON_STOP = "CP_CF_HCF_stop";
	/**
	 * The CF_STATE_ started, paused, stopped, active and inactive keys duplicate the scene-editor
	 * keys above literal for literal.
	 */
	public static final String CF_STATE_STARTED = "CP_SD2_sequ-act";
	public static final String CF_STATE_SAVED = "CP_SD2_save";
	public static final String CF_STATE_PAUSED = "CP_SD2_sequ-pause";
	public static final String CF_STATE_STOPPED = "CP_SD2_sequ-inact";
	public static final String CF_STATE_ACTIVE = "CP_SD2_scene-act";
	public static final String CF_STATE_INACTIVE = "CP_SD2_scene-inact";
	public static final String CF_STATE_STEP_OFF = "CP_SD2_step-off";
	public static final String CF_STATE_STEP_DIM = "CP_SD2_step-dim";
	public static final String CF_STATE_STEP_ON = "CP_SD2_step-on";
	public static final String CF_STATE_CONTACT_OPEN = "CP_SD2_contact-open";
	public static final String CF_STATE_CONTACT_CLOSED =
			"CP_SD2_contact-closed";
	/**
	 * The freezer and super-cool keys form one set of five fridge states, each a separate literal
	 * under CP_SD2_.
	 */
	public static final String CF_STATE_FRIDGE_FREEZE_OFF =
			"CP_SD2_fridge-freeze-off";
	public static final String CF_STATE_FRIDGE_FREEZE_ON =
			"CP_SD2_fridge-freeze-on";
	public static final String CF_STATE_SUPER_COOL_FREEZE =
			"CP_SD2_super-cool-freeze";
	public static final String CF_STATE_SUPER_COOL = "CP_SD2_super-cool";
	public static final String CF_STATE_SUPER_FREEZE = "CP_SD2_super-freeze";
	public static final String CF_BLIND_OPEN = "CP_SD2_blind-open";
	public static final String CF_BLIND_HALF = "CP_SD2_blind-half";
	public static final String CF_BLIND_CLOSED = "CP_SD2_blind-closed";
	public static final String CF_BLIND_WIND_ALARM = "CP_SD2_wind";
	// multimedia state images - metainformation display
	public static final String MULTIMEDIA_ALBUM = "CP_META_album";
	public static final String MULTIMEDIA_ARTIS = "CP_META_artis";
	public static final String MULTIMEDIA_GENRE = "CP_META_genre";
	public static final String MULTIMEDIA_SONG = "CP_META_song";
	/**
	 * Although it is listed with the multimedia keys, WM_WEATHER uses the CP_WM_ prefix like the
	 * widget-manager keys.
	 */
	public static final String WM_WEATHER = "CP_WM_meteorlogic";
	// energy rate state images - Energy image display
	public static final String ENERGY_RATE_INCREASE = "CP_CF_increase";
	public static final String ENERGY_RATE_DECREASE = "CP_CF_decrease";
	public static final String ENERGY_RATE_CONSTANT = "CP_CF_constant";
	public static final String ENERGY_RATE_FIX = "CP_CF_fix";
	/**
	 * The browser toolbar keys share the CP_CF_APP_ prefix, and their value words do not always
	 * echo the constant names: BROWSER_FIT maps to width and BROWSER_100P to 100. Look a key up by
	 * its value, not by its name.
	 */
	public static final String BROWSER_FULLSCREEN = "CP_CF_APP_fullscreen";
	public static final String BROWSER_INITIAL = "CP_CF_APP_initial";
	public static final String BROWSER_FIT = "CP_CF_APP_width";
	public static final String BROWSER_100P = "CP_CF_APP_100";
	public static final String BROWSER_BACKWARD = "CP_CF_APP_forth";
	public static final String BROWSER_FORWARD = "CP_CF_APP_backward";
	public static final String BROWSER_HOME = "CP_CF_APP_home";
	public static final String BROWSER_REFRESH = "CP_CF_APP_refresh";
	public static final String BROWSER_STATE_DISPLAY = "CP-MC_SD2_web";
	/**
	 * The DES_SB_ status keys all end in _dis, while the DES_WM_ keys below use the widget-manager
	 * CP_WM_ prefix without that suffix.
	 */
	public static final String DES_SB_UNLOCKED_DOOR = "CP_SB_Unlocked_dis";
	public static final String DES_SB_LINE_BUSY = "CP_SB_Busy_dis";
	public static final String DES_SB_BLOCKED = "CP_SB_Hold_dis";
	public static final String DES_SB_DISMISSED_CALL = "CP_SB_Mute_dis";
	public static final String DES_SB_LEVELBUTTON = "CP_SB_doorbell_apart_dis";
	public static final String DES_WM_CONNECTION = "CP_WM_connection";
	public static final String DES_WM_DOORBELL = "CP_WM_doorbell";
	public static final String DES_WM_DOORBELL_APART = "CP_WM_doorbell_apart";
}
