/*
 * Declares the string keys the GUI uses to name its images, in commented blocks for room view,
 * control frame, lists, navigation and status bars, scenes, browser, door station, dialogs, VoIP
 * and cameras. Keys take two forms: three-digit codes, and names joining a CP prefix with a group
 * tag such as CF, LIST, SB or SD2. Many values repeat under different names, so constants with
 * equal values are interchangeable wherever only the string is passed on. Interface fields are
 * implicitly public, static and final. These compile-time constants are copied into each class
 * that reads them, so a changed value needs those classes recompiled.
 */
package com.zennotec.cp.app.gui;

/**
 * Image reference constant.
 */
public interface KImages {
    // RoomView control frame images
    static final String CF_LIGHT = "001"; // dimmer symbol image in circle

    static final String CF_GLOW = "005"; // on/off symbol image

    static final String CF_SLIDER_HANDLE = "006"; // dim slider handle image

    static final String CF_BLIND = "021"; // blind symbol image

    static final String CF_SEQ = "030"; // seq symbol image

    static final String CF_SEQ_PAUSE = "031"; // seq pause symbol image

    static final String CF_SEQ_STATE = "032"; // seq paused symbol image

    static final String CF_SEQ_ANIM = "033"; // seq running symbol image



    /**
     * The six codes 050 to 055 here reappear with the same values in the camera control block at
     * the end: zoom in, zoom out, up, down, left and right, in that order. The browser bar also
     * reuses 050, 053 and 054.
     */
    static final String CF_PLUS = "050"; // "+" button anim image

    static final String CF_MINUS = "051"; // "-" button anim image

    static final String CF_UP = "052"; // up view anim image

    static final String CF_DOWN = "053"; // down view anim image

    static final String CF_LEFT = "054"; // left dim anim image

    static final String CF_RIGHT = "055"; // right dim anim image

    // RoomView image animation images
    static final String CF_EXPAND = "070"; // expand room view page anim
    // image
    static final String CF_CLOSE = "071"; // close room view page anim image
    /**
     * The down and up variants have their own codes, 072 and 073, rather than sharing 070 and 071
     * with the plain expand and close keys.
     */
    static final String CF_EXPAND_DOWN = "072"; // expand room view page anim
    // image
    static final String CF_CLOSE_UP = "073"; // close room view page anim
    // image

    static final String CF_FAN_ANIM = "080"; // fan image

    static final String CF_INSIDE = "091"; // inside pump image

    static final String CF_OUTSIDE = "092";
    /**
     * CF_SCENE and CF_SAVE hold 100 and 101, the same strings as BROWSER_BACKWARD and
     * BROWSER_FORWARD further down.
     */
    static final String CF_SCENE = "100";
    static final String CF_SAVE = "101";
	
	/**
	 * CF_SCENE_2 and CF_SAVE_2 are separate keys, 063 and 064, not tied to the 100 and 101 above;
	 * neither value appears elsewhere in this interface.
	 */
	static final String CF_SCENE_2 = "063";
	
	static final String CF_SAVE_2 = "064";
	
	 static final String CF_WIND_ALARM = "056";
	 /**
	  * CF_WIND_ARROW shares 112 with PANEL_OUT in the VoIP block.
	  */
	 static final String CF_WIND_ARROW = "112";

	/**
	 * 001 is also held by CF_LIGHT, RTC_STATUS_STANDBY and DIALOG_ERROR, so the string alone
	 * cannot tell these four constants apart.
	 */
	static final String LINK_TO_FULL_APP = "001";
	
	/**
	 * Same value as BROWSER_CLOSE, both 102.
	 */
	static final String DIALOG_CLOSE = "102";
    // Control Frame
    static final String CONTROL_FRAME_IMAGE = "CP_CF4.4.1";
    /**
     * Control frame keys are kept verbatim, dots and hyphens included; the swap key is the base
     * key with one more dotted segment appended.
     */
    static final String CONTROL_FRAME_IMAGE_SWAP = "CP_CF4.4.1.5";
    static final String PUSH_BUTTON_APPLICATIONS = "CP_CF6.4.1-app";
    /**
     * The red variant is the applications key with a _red suffix.
     */
    static final String PUSH_BUTTON_RED_APPLICATIONS = "CP_CF6.4.1-app_red";
    static final String PUSH_BUTTON_DIALOGS = "CP_CF6.4.1-dia";
    static final String PUSH_BUTTON_SPIN = "CP_CF6.4.2-app";
    static final String CS_VIEW_NAVIGATION = "CP_CF4.4.4";
    static final String WEEK_CONTROL = "CP_CF6.4.3-app";
    static final String PIN_CONTROL = "CP_CF6.4.4-dia";
    static final String SELECTION_LIST_BG_IMAGE = "CP_CF6.4.6-app";
    static final String ROOM_VIEW_BUBBLE = "CP_CF_bubble";
    static final String ROOM_VIEW_BUBBLE_HIGLIGHT = "CP_CF_bubble_hili";
    static final String VALUE_WINDROSE = "CP_CF_windrose";
    static final String VALUE_GAUGE_BACK = "CP_CF_gauge-bg";
    static final String VALUE_GAUGE_ARROW = "CP_CF_gauge-arrow";
    
    static final String PIN_ENTRY = "CP_APP_PIN_entry";
    /**
     * PLAY_IMAGE and STOP_IMAGE hold the same strings as CF_BUTTON_START and CF_BUTTON_STOP below.
     */
    static final String PLAY_IMAGE = "CP_CF_HCF_play";
    static final String STOP_IMAGE = "CP_CF_HCF_stop";
    static final String PLUS_IMAGE = "CP_CF_HCF_plus";
    static final String MINUS_IMAGE = "CP_CF_HCF_minus";
    static final String UP_IMAGE = "CP_CF_HCF_up";
    static final String DOWN_IMAGE = "CP_CF_HCF_down";
    static final String LEFT_IMAGE = "CP_CF_HCF_left";
    static final String RIGHT_IMAGE = "CP_CF_HCF_right";

    static final String SELECT_DOWN_IMAGE = "CP_CF_APP_select-down";
    static final String MUTE_IMAGE = "CP_CF_APP_mute";
    static final String VOLUME_IMAGE = "CP_CF_APP_volume";
    static final String MICROPHONE_IMAGE = "CP_CF_APP_mic";
    static final String MICROPHONE_IMAGE_MUTE = "CP_CF_APP_mic-mute";

    // Control Frame
    static final String DIMMER_IMAGE = "CP_CF_HCF_open-dim";

    /**
     * The slider keys come as a thumb plus left, middle and right body parts.
     */
    static final String SLIDER_ANCHOR_IMAGE = "CP_CF_APP_slider_thumb";
    static final String SLIDER_BODY_CENTER_IMAGE = "CP_CF_APP_slider_middle";
    static final String SLIDER_BODY_LEFT_IMAGE = "CP_CF_APP_slider_left";
    static final String SLIDER_BODY_RIGHT_IMAGE = "CP_CF_APP_slider_right";


    static final String PEAK_DISPLAY_ANCHOR_IMAGE = "CP-MC_peak_triangle";
    /**
     * The progress keys follow the same left, middle and right pattern with an extra fill key;
     * this group uses a hyphen after CP rather than the underscore used elsewhere.
     */
    static final String PROGRESS_MIDDLE_IMAGE = "CP-MC_progress_multimedia_body_middle";
    static final String PROGRESS_LEFT_IMAGE = "CP-MC_progress_multimedia_body_left";
    static final String PROGRESS_RIGHT_IMAGE = "CP-MC_progress_multimedia_body_right";
    static final String PROGRESS_FILL_IMAGE = "CP-MC_progress_multimedia_fill";
    /**
     * Scrollbar keys give a page step and a line step in each direction, plus a thumb split into
     * top, middle and bottom.
     */
    static final String SCROLLBAR_UP_SCREEN_IMAGE = "CP_LIST_page-up";
    static final String SCROLLBAR_UP_ROW_IMAGE = "CP_LIST_line-up";
    static final String SCROLLBAR_DOWN_ROW_IMAGE = "CP_LIST_line-down";
    static final String SCROLLBAR_DOWN_SCREEN_IMAGE = "CP_LIST_page-down";
    static final String SCROLLBAR_THUMB_TOP_IMAGE = "CP_LIST_scroll-thumb_top"; // top part of the bar
    static final String SCROLLBAR_THUMB_MIDDLE_IMAGE = "CP_LIST_scroll-thumb_middle"; // mid part of the bar
    static final String SCROLLBAR_THUMB_BOTTOM_IMAGE = "CP_LIST_scroll-thumb_bottom"; // bottom part of the bar

    //PageTitle
    static final String ASCENDING_SORT_ARROW = "CP_LIST_sort-up"; // sort up arrow
    static final String DESCENDING_SORT_ARROW = "CP_LIST_sort-down"; // sort down arrow
    static final String LIST_HEADER_INCLUSION = "CP_LIST_include"; // + sign button
    static final String LIST_HEADER_EXCLUSION = "CP_LIST_exclude"; // - sign button
    static final String LIST_HEADER_ALWAYS = "CP_LIST_always"; // always apper button
    static final String LIST_HEADER_ATTACH = "CP_LIST_attach_header"; // header attach picture

    
    //SelectionList
    static final String LIST_NEW = "CP_LIST_new"; // new element
    static final String LIST_ATTACH = "CP_LIST_attach"; // attachment of body list
    static final String LIST_FILE = "CP_LIST_file"; // file picture
    static final String LIST_FOLDER = "CP_LIST_folder";// folder

    //ListCtrl
    static final String LIST_CHECK = "CP_LIST_act"; // active element
    /**
     * Radio and checkbox each have a checked and an unchecked key, told apart only by the act and
     * inact suffixes.
     */
    static final String RADIO_ICON_CHECKED = "CP_LIST_radio_act";
    static final String RADIO_ICON_UNCHECKED = "CP_LIST_radio_inact";
    static final String CHECKBOX_ICON_CHECKED = "CP_LIST_check_act";
    static final String CHECKBOX_ICON_UNCHECKED = "CP_LIST_check_inact";
    //Navbar
    static final String PIN_LOCKED = "CP_NB_pin-locked";// pin button
    static final String PIN_UNLOCKED = "CP_NB_pin-unlocked";// pin button
    static final String NAVBAR_START = "CP_NB_start";
    static final String NAVBAR_PREVIOUS = "CP_NB_navi_left";
    static final String NAVBAR_NEXT = "CP_NB_navi_right";
    static final String NAVBAR_IMAGE_END = "CP_NB_end";
    static final String NAVBAR_IMAGE_MID = "CP_NB_mid";

    //Statusbar
    static final String STATUSBAR_SIM_PLAY = "CP_SB_simulate_act"; // button
    // active
    static final String STATUSBAR_SIM_RECORD = "CP_SB_simulate_record"; // record
    // active

    static final String STATUSBAR_ALARM_CONTROL_ACT = "CP_SB_alarm-control_act";
    /**
     * Alarm control has three keys: active, inactive, and a disabled inactive form marked by a
     * trailing _dis.
     */
    static final String STATUSBAR_ALARM_CONTROL_INACT = "CP_SB_alarm-control_inact";
    static final String STATUSBAR_ALARM_CONTROL_DISABLED = "CP_SB_alarm-control_inact_dis";

    static final String STATUSBAR_FAULT = "CP_SB_fault";
    static final String STATUSBAR_MESSAGE = "CP_SB_message";
    static final String STATUSBAR_MULTIMEDIA = "CP_SB_multimedia";

    static final String STATUSBAR_PIN_ON_TOP_DEF = "CP_SB_pin_def";// My PIN
    static final String STATUSBAR_PIN_ON_TOP_ACT = "CP_SB_pin_act";

    static final String STATUSBAR_LOGIN = "CP_SB_login"; // Logedin User
    static final String STATUSBAR_INFO = "CP_SB_info"; // Info pic

    /**
     * Unlike its neighbours, this status bar key is a three-digit code, 068, which no other
     * constant here uses.
     */
    static final String STATUSBAR_INFO_IR = "068"; // IR symbol
    static final String STATUSBAR_INFO_REMOTE_PC = "CP_SB_remote"; // remote PC
    // symbol

    static final String STATUSBAR_BABY_RUNNING = "CP_SB_baby"; // Baby phone is
																// running
    static final String STATUSBAR_BABY_NOT_RUNNING = "CP_SB_baby_inactive"; // Baby
																			// phone
																			// is
																			// not
																			// running

    static final String STATUSBAR_20_ALARM_CLOCK = "CP_SB_alarm-clock";
    static final String STATUSBAR_20_TIMER = "CP_SB_timer";

    // RTC 2.0 status bar
    static final String RTC_CF_OFF = "058";
    /**
     * The RTC control frame codes run from 058 to 062 but are declared out of numeric order, with
     * MANUAL at 059; COMFORT and NIGHT share 061 and 062 with the status bar volume keys.
     */
    static final String RTC_CF_STANDBY = "060";
    static final String RTC_CF_COMFORT = "061";
    static final String RTC_CF_NIGHT = "062";
    static final String RTC_CF_MANUAL = "059";


    /**
     * Several RTC status codes equal dialog codes: 002 to 004 match warning, notice and confirm,
     * and 010 and 011 match alarm clock and timer.
     */
    static final String RTC_STATUS_STANDBY = "001";
    static final String RTC_STATUS_COMFORT = "002";
    static final String RTC_STATUS_NIGHT = "003";
    static final String RTC_STATUS_MANUAL = "004";
    static final String RTC_STATUS_HEAT = "005";
    static final String RTC_STATUS_ANTIHEAT = "006";
    static final String RTC_STATUS_COOLING = "007";
    static final String RTC_STATUS_ANTIFREEZE = "008";
    /**
     * The fan codes run backwards against their declaration order: automatic 011, error 010,
     * manual 009; dew point 018 and condensed water 017 do the same.
     */
    static final String RTC_STATUS_FAN_AUTOMATIC = "011";
    static final String RTC_STATUS_FAN_ERROR = "010";
    static final String RTC_STATUS_FAN_MANUAL = "009";
    static final String RTC_STATUS_DEWPOINT = "018";
    static final String RTC_STATUS_CONDENSED_WATER = "017";
    static final String RTC_STATUS_OFF = "019";

    static final String RTC_STATUS_EXTENSION = "CP_SB_RTC_exten";
    /**
     * Indoor and outdoor temperature each come as a _c key and an _f key, one for each unit.
     */
    static final String STATUS_INDOOR_C = "CP_SB_RTC_roomtemp_c";
    static final String STATUS_INDOOR_F = "CP_SB_RTC_roomtemp_f";
    static final String STATUS_OUTDOOR_C = "CP_SB_RTC_outtemp_c";
    static final String STATUS_OUTDOOR_F = "CP_SB_RTC_outtemp_f";
	
	
    // Weatherview
    static final String WM_COMPACT_FEED = "CP_WM_COMPACT_feed";
    static final String WM_FLOORPLAN_VIEW = "CP_WM_COMPACT_floorpl";

	// Screen Saver
	static final String SCREENSAVER_CLOCK = "CP_screensaver_clock";
	
	    // Statistics View
    static final String LIGHT_ON = "CP_SDF_light";
    static final String WINDOW_OPEN = "CP_SDF_window";
	static final String LIGHT_OFF = "CP_SDF_unconnect";
	
	
	//WTimer
	static final String WTIMER_SCENE_IMAGE = "CP_SD2_scene-inact";
	/**
	 * CP_LIST_act is shared by this key, FAULT_ALARM_ACKNOWLEDGE_IMAGE and LIST_CHECK;
	 * WTIMER_SCENE_IMAGE likewise reuses the scene editor's inactive scene string.
	 */
	static final String WTIMER_INTERVAL_IMAGE = "CP_LIST_act";

	//Fault and Alarms
	static final String FAULT_ALARM_ACKNOWLEDGE_IMAGE = "CP_LIST_act";

    // scenes images
    static final String SCENE_EDITOR_PB4_IMAGE = "CP_SD2_running_1";
    /**
     * Same string as CF_STATE_INACTIVE and WTIMER_SCENE_IMAGE, while SCENE_EDITOR_SCENE_ACTIVE
     * equals CF_STATE_ACTIVE.
     */
    static final String SCENE_EDITOR_SCENE_INACTIVE = "CP_SD2_scene-inact"; // empty
    // scene
    static final String SCENE_EDITOR_SCENE_ACTIVE = "CP_SD2_scene-act"; // active
    // scene
    
    static final String SCENE_EDITOR_STATE_STARTED = "CP_SD2_sequ-act"; // started
    // sequence
    static final String SCENE_EDITOR_STATE_PAUSED = "CP_SD2_sequ-pause"; // paused
    // sequence
    static final String SCENE_EDITOR_STATE_STOPPED = "CP_SD2_sequ-inact"; // stopped
    // sequence
    
    static final String SCENE_EDITOR_SCENE_UP = "CP_CF_APP_scene-up"; // scene
    // up
    static final String SCENE_EDITOR_SCENE_DOWN = "CP_CF_APP_scene-down"; // scene
    // down
    // usual scene function images
    static final String CF_LIGHT_OFF = "CP_SD2_light-off"; // off
    static final String CF_LIGHT_ON = "CP_SD2_light-on"; // full on
    static final String CF_LIGHT_DIM = "CP_SD2_light-dim"; // dimmed
    
    static final String CF_SWITCH_OFF = "CP_CF_HCF_switch-off"; // off
    static final String CF_SWITCH_ON = "CP_CF_HCF_switch-on"; // on
    static final String CF_JUMP = "CP_CF_HCF_jump-to"; // jump to
    
    static final String CF_OFF2 = "CP_CF_APP_off"; //off
    static final String CF_OK = "CP_CF_APP_ok"; // ok
    static final String CF_REDIAL = "CP_CF_APP_redial"; // redial

    static final String CF_BUTTON_START = "CP_CF_HCF_play";
    static final String CF_BUTTON_SAVE = "CP_CF_HCF_save";
    static final String CF_BUTTON_PAUSE = "CP_CF_HCF_pause";
    static final String CF_BUTTON_STOP = "CP_CF_HCF_stop";
    
    /**
     * Three of these four state keys repeat the SCENE_EDITOR_STATE_ strings; only CF_STATE_SAVED
     * has a value of its own.
     */
    static final String CF_STATE_STARTED = "CP_SD2_sequ-act";
    static final String CF_STATE_SAVED = "CP_SD2_save";
    static final String CF_STATE_PAUSED = "CP_SD2_sequ-pause";
    static final String CF_STATE_STOPPED = "CP_SD2_sequ-inact";

    static final String CF_STATE_ACTIVE = "CP_SD2_scene-act"; // active scene
    static final String CF_STATE_INACTIVE = "CP_SD2_scene-inact"; // empty scene
    static final String CF_STATE_STEP_OFF = "CP_SD2_step-off";
    static final String CF_STATE_STEP_DIM = "CP_SD2_step-dim";
    static final String CF_STATE_STEP_ON = "CP_SD2_step-on";

    /**
     * Contact and fridge keys pair opposite states; the three super keys cover cool alone, freeze
     * alone, and both together.
     */
    static final String CF_STATE_CONTACT_OPEN = "CP_SD2_contact-open";
    static final String CF_STATE_CONTACT_CLOSED = "CP_SD2_contact-closed";
    static final String CF_STATE_FRIDGE_FREEZE_OFF = "CP_SD2_fridge-freeze-off";
    static final String CF_STATE_FRIDGE_FREEZE_ON = "CP_SD2_fridge-freeze-on";
    static final String CF_STATE_SUPER_COOL_FREEZE = "CP_SD2_super-cool-freeze";
    static final String CF_STATE_SUPER_COOL = "CP_SD2_super-cool";
    static final String CF_STATE_SUPER_FREEZE = "CP_SD2_super-freeze";

    // blind images
    static final String CF_BLIND_OPEN = "CP_SD2_blind-open"; // open
    static final String CF_BLIND_HALF = "CP_SD2_blind-half"; // half
    static final String CF_BLIND_CLOSED = "CP_SD2_blind-closed"; // closed
    static final String CF_BLIND_WIND_ALARM = "CP_SD2_wind";

    /*
     * Meta information images
     */
    static final String MULTIMEDIA_ALBUM = "CP_META_album";
    static final String MULTIMEDIA_ARTIS = "CP_META_artis";
    static final String MULTIMEDIA_GENRE = "CP_META_genre";
    static final String MULTIMEDIA_SONG = "CP_META_song";
    static final String WM_WEATHER = "CP_WM_meteorlogic";

    // Energy Rates
    static final String ENERGY_RATE_INCREASE = "CP_CF_increase"; // increase picture
    static final String ENERGY_RATE_DECREASE = "CP_CF_decrease"; // decrease picture
    static final String ENERGY_RATE_CONSTANT = "CP_CF_constant"; // constant picture
    static final String ENERGY_RATE_FIX = "CP_CF_fix"; // fix picture

    // Browser
    // Top control bar
    static final String BROWSER_BOOKMARKS = "050";

    static final String BROWSER_FIT = "053";

    static final String BROWSER_100P = "054";

    // Bottom navigation bar
    static final String BROWSER_BACKWARD = "100";

    static final String BROWSER_FORWARD = "101";

    static final String BROWSER_CLOSE = "102";

    /**
     * BROWSER_LOADING shares 111 with CAMERA_LOADING.
     */
    static final String BROWSER_LOADING = "111";

    static final String BROWSER_REFRESH = "116";

    static final String BROWSER_STOP = "117";

    // Door Station picture
    static final String DES_SB_UNLOCKED_DOOR = "CP_SB_Unlocked_dis";
    /**
     * The door station status bar keys all end in _dis, while the WM keys below do not.
     */
    static final String DES_SB_LINE_BUSY = "CP_SB_Busy_dis";
    static final String DES_SB_BLOCKED = "CP_SB_Hold_dis";
    static final String DES_SB_DISMISSED_CALL = "CP_SB_Mute_dis";
    static final String DES_SB_LEVELBUTTON = "CP_SB_doorbell_apart_dis";
    static final String DES_WM_CONNECTION = "CP_WM_connection";
    static final String DES_WM_DOORBELL = "CP_WM_doorbell";
    static final String DES_WM_DOORBELL_APART = "CP_WM_doorbell_apart";

    // DialogBox images
    static final String DIALOG_ERROR = "001"; // error image in dialog box
    /**
     * Dialog codes are declared out of numeric order: 001 and 002, then 010 and 011, then 003 and
     * 004.
     */
    static final String DIALOG_WARNING = "002"; // warning image in dialog box
    static final String DIALOG_ALARM_CLOCK = "010"; // alarm clock image in
													// dialog box
    static final String DIALOG_TIMER = "011"; // timer image in dialog box
    static final String DIALOG_NOTICE = "003"; // notice image in dialog box    
    static final String DIALOG_CONFIRM = "004"; // confirm image in dialog box
    
    static final String STATUSBAR_VOLUME_ON = "061"; // volume on
    
    static final String STATUSBAR_VOLUME_OFF = "062"; // volume off

    // VoIP
    static final String PANEL_OUT = "112";
    /**
     * PANEL_OUT and LINE_OUT take the consecutive codes 112 and 113.
     */
    static final String LINE_OUT = "113";

    // Cameras
    static final String CAMERA_ARCHIVE = "096";
    static final String CAMERA_NOT_AVAILABLE = "097";
    static final String CAMERA_LOADING = "111";
    /**
     * At 135, CAMERA_LOADING_MASK is the highest three-digit code here and is used only once.
     */
    static final String CAMERA_LOADING_MASK = "135";

    /**
     * The camera direction and zoom keys hold the same values as CF_PLUS through CF_RIGHT at the
     * top.
     */
    static final String CAMERA_CTRL_LEFT = "054";
    static final String CAMERA_CTRL_RIGHT = "055";
    static final String CAMERA_CTRL_UP = "052";
    static final String CAMERA_CTRL_DOWN = "053";
    static final String CAMERA_CTRL_ZOOM_IN = "050";
    static final String CAMERA_CTRL_ZOOM_OUT = "051";
}
