package com.zennotec.cp.app.gui;

/**
 * List constants.
 */
public interface KListConstants {

    /**
     * List type ids are not contiguous; gaps (e.g. 19, 24, 27-29) must not be filled without
     * checking for existing users.
     */
    static final int LIST_TYPE_FEED_READER_LEVEL_1 = 6;
    static final int LIST_TYPE_FEED_READER_LEVEL_2 = 7;
    /**
     * Interface fields are implicitly public static final; the modifiers here are redundant.
     */
    static final int LIST_TYPE_CAMERA_THUMBNAIL = 18; // Thumbnail view of
														// cameras
    static final int LIST_TYPE_CAMERA_BABY_MINDER = 20; // Baby Minder
    static final int LIST_TYPE_SHORT_TIMER = 21; // Short Timer
    static final int LIST_TYPE_FAULT_AND_ALARM_OVERVIEW = 22; // Fault & Alarm
																// overview
    static final int LIST_TYPE_FAULT_AND_ALARM_SETTINGS = 23; // Fault & Alarm
																// settngs
    static final int LIST_TYPE_ALARM_CU_OVERVIEW = 25; // Alarm CU overview
    static final int LIST_TYPE_ALARM_CU_EDIT = 26; // Alarm CU edit
    static final int LIST_TYPE_SCENES_CATEGORY = 30; // Scenes overview list
    static final int LIST_TYPE_SCENES_SCENE = 31; // Scenes scene list
    static final int LIST_TYPE_SCENES_SCENE_SETTINGS = 33; // Scenes scene settings
    static final int LIST_TYPE_SCENES_INSERT_FUNCTION = 34; // Scenes insert
															// functions
    static final int LIST_TYPE_ALARM_CLOCK = 38; // Alarm Clock
    static final int LIST_TYPE_WTIMER_PROGRAMS = 39; // wtimer programms
    static final int LIST_TYPE_WTIMER_TRIGGER_TIME = 40; // wtimer trigger time
    static final int LIST_TYPE_WTIMER_VALIDITIES = 41; // wtimer validities
    static final int LIST_TYPE_EMAIL_MESSAGES = 42; // email messages
    static final int LIST_TYPE_MESSAGE_TEXT = 43; // message text
    static final int LIST_TYPE_FILE_BROWSER = 44; // file browser
    static final int LIST_TYPE_ADDRESANTS = 45; // recipients
    static final int LIST_TYPE_SELECTED_ADDRESANTS = 46; // selected
															// recipiants
    static final int LIST_TYPE_MEMO_OVERVIEW = 47; // memo overview
    static final int LIST_TYPE_IR_FUNCTIONS = 48; // IR function
    static final int LIST_TYPE_INTERCOM_PANELS = 49; // intercom panels
    static final int LIST_TYPE_INTERCOM_GROUPS = 50;
    static final int LIST_TYPE_INTERCOM_REQUESTS = 51; // credit requests
    static final int LIST_TYPE_PHONE_HISTORY = 52; // phone history
    static final int LIST_TYPE_LOGIC_SETTINGS = 53; // logic
    static final int LIST_TYPE_LOGIC_GATES = 54; // logic
    static final int LIST_TYPE_LOGIC_STATISTICS = 55; // logic
    static final int LIST_TYPE_RADIO_TV_PLAYLISTS = 56;
    
	static final int LIST_TYPE_MIELE_SETTINGS_OVERVIEW = 57;
	static final int LIST_TYPE_MIELE_SETTINGS_LINK = 58;
	
	static final int LIST_TYPE_ENERGY_SETTINGS_OVERVIEW = 59;
	
	static final int LIST_TYPE_WEB_FAVOURITES = 60;
	static final int LIST_TYPE_DES_HISTORY = 61;
	
    // new type 100
    static final int LIST_TYPE_ONE_COLUMN = 100;;

    // new normalized type list **********
    static final int SIMPLE_LIST_TYPE_SIZE_1_COLUMN = 1;
    static final int SIMPLE_LIST_TYPE_SIZE_2_COLUMNS = 2;
    static final int SIMPLE_LIST_TYPE_SIZE_3_COLUMNS = 3;

    // private properties
    static final String PROPERTY_BI_DIRECTIONAL = "Bidirectional";

    // new list **********
    static final int COLUMN_MODE_1 = 1;
    /**
     * 2L and 2M are two different two-column modes, so COLUMN_MODE_3 is 4, not 3.
     */
    static final int COLUMN_MODE_2L = 2;
    static final int COLUMN_MODE_2M = 3;
    static final int COLUMN_MODE_3 = 4;
    /**
     * Equals COLUMN_WIDTH. Each extra column adds 199 px (191 + 8): 191, 390 = 2*191+8, 589 =
     * 3*191+16.
     */
    static final int WIDTH_MODE_1 = 191;
    static final int WIDTH_MODE_2 = 390;
    static final int WIDTH_MODE_3 = 589;
    
    static final int SELECTION_LIST_HEIGHT = 319;
    /**
     * Same value as SELECTION_LIST_HEIGHT (319) but used as a width.
     */
    static final int LIST_TYPE_SCENES_SCENE_SETTINGS_WIDTH = 319; 
    static final int COLUMN_WIDTH = 191; 
    static final int COLUMN_HEIGHT = 24; 
    static final int COLUMN_MIN_WIDTH = 21;
    static final int ROW_HEIGHT = 49;
    /**
     * Horizontal gaps: with 6 px at both ends and 15 px between columns, three columns use
     * 6+15+15+6 = 42 px of insets.
     */
    static final int INSETS_BEFORE_SCROLLBAR = 3;
    static final int INSETS_FISRT_COLUMN_LEFT = 6;
    static final int INSETS_LAST_COLUMN_RIGHT = 6;
    static final int INSETS_BETWEEN_COLUMNS = 15;
    static final int INSETS_COLUMN_ICONS = 12;
}
