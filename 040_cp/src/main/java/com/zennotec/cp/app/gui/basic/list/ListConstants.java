package com.zennotec.cp.app.gui.basic.list;

/**
 * Constants shared by the list components.
 */
public interface ListConstants {

	/**
	 * Constant for list type RSS Feeds.
	 */
	public static final int LIST_TYPE_FEED_READER_LEVEL_1 = 6;
	
	/**
	 * Constant for list type RSS Feeds news.
	 */
	public static final int LIST_TYPE_FEED_READER_LEVEL_2 = 7;
	
	/**
	 * Constant for list type camera view.
	 */
	public static final int LIST_TYPE_CAMERA_THUMBNAIL = 18;
	
	/**
	 * Constant for list type camera view (baby minder).
	 */
	public static final int LIST_TYPE_CAMERA_BABY_MINDER = 20;
	
	/**
	 * Constant for list type wake up timer.
	 */
	public static final int LIST_TYPE_SHORT_TIMER = 21;
	
	/**
	 * Constant for list type fault and alarm overview.
	 */
	public static final int LIST_TYPE_FAULT_AND_ALARM_OVERVIEW = 22;
	
	/**
	 * Constant for list type fault and alarm edit.
	 */
	public static final int LIST_TYPE_FAULT_AND_ALARM_SETTINGS = 23;
	
	/**
	 * Constant for list type central unit overview.
	 */
	public static final int LIST_TYPE_ALARM_CU_OVERVIEW = 25;
	
	/**
	 * Constant for list type central unit edit.
	 */
	public static final int LIST_TYPE_ALARM_CU_EDIT = 26;
	
	/**
	 * Constant for list type scene category.
	 */
	public static final int LIST_TYPE_SCENES_CATEGORY = 30;
	
	/**
	 * Constant for list type scene list with an icon, a number and a text (=heart of all list types).
	 */
	public static final int LIST_TYPE_SCENES_SCENE = 31;
	
	/**
	 * Constant for list type scene settings list.
	 */
	public static final int LIST_TYPE_SCENES_SCENE_SETTINGS = 33;
	
	/**
	 * Constant for list type insert function (scene).
	 */
	public static final int LIST_TYPE_SCENES_INSERT_FUNCTION = 34;
	
	/**
	 * Constant for list type alarm clock (short timer).
	 */
	public static final int LIST_TYPE_ALARM_CLOCK = 38;
	
	/**
	 * Constant for list type w timer programs.
	 */
	public static final int LIST_TYPE_WTIMER_PROGRAMS = 39;
	
	/**
	 * Constant for list type w timer trigger times.
	 */
	public static final int LIST_TYPE_WTIMER_TRIGGER_TIME = 40;
	
	/**
	 * Constant for list type w timer validities.
	 */
	public static final int LIST_TYPE_WTIMER_VALIDITIES = 41;
	
	/**
	 * Constant for list type e-mail messages overview.
	 */
	public static final int LIST_TYPE_EMAIL_MESSAGES = 42;
	
	/**
	 * Constant for list type e-mail message text.
	 */
	public static final int LIST_TYPE_MESSAGE_TEXT = 43;
	
	/**
	 * Constant for list type file browser.
	 */
	public static final int LIST_TYPE_FILE_BROWSER = 44;
	
	/**
	 * Constant for list type addressants list.
	 */
	public static final int LIST_TYPE_ADDRESANTS = 45;
	
	/**
	 * Constant for list type selected addressants list.
	 */
	public static final int LIST_TYPE_SELECTED_ADDRESANTS = 46;
	
	/**
	 * Constant for list type memo overview.
	 */
	public static final int LIST_TYPE_MEMO_OVERVIEW = 47;
	
	/**
	 * Constant for list type ir functions.
	 */
	public static final int LIST_TYPE_IR_FUNCTIONS = 48;
	
	/**
	 * Constant for list type intercom panels list.
	 */
	public static final int LIST_TYPE_INTERCOM_PANELS = 49;
	
	/**
	 * Constant for list type intercom groups list.
	 */
	public static final int LIST_TYPE_INTERCOM_GROUPS = 50;
	
	/**
	 * Constant for list type intercom function requests list.
	 */
	public static final int LIST_TYPE_INTERCOM_REQUESTS = 51;
	
	/**
	 * Constant for list type phone history list.
	 */
	public static final int LIST_TYPE_PHONE_HISTORY = 52;
	
	/**
	 * Constant for list type logic settings.
	 */
	public static final int LIST_TYPE_LOGIC_SETTINGS = 53;
	
	/**
	 * Constant for list type logic gates.
	 */
	public static final int LIST_TYPE_LOGIC_GATES = 54;
	
	/**
	 * Constant for list type logic statistics.
	 */
	public static final int LIST_TYPE_LOGIC_STATISTICS = 55;
	
	/**
	 * Constant for list type radio / tv playlists.
	 */
	public static final int LIST_TYPE_RADIO_TV_PLAYLISTS = 56;
	
	/**
	 * Constant for list type miele settings.
	 */
	public static final int LIST_TYPE_MIELE_SETTINGS_OVERVIEW = 57;
	
	/**
	 * Constant for list type miele settings link.
	 */
	public static final int LIST_TYPE_MIELE_SETTINGS_LINK = 58;
	
	/**
	 * Constant for list type energy consumption settings.
	 */
	public static final int LIST_TYPE_ENERGY_SETTINGS_OVERVIEW = 59;
	
	/**
	 * Constant for list type web favourites.
	 */
	public static final int LIST_TYPE_WEB_FAVOURITES = 60;
	
	/**
	 * Constant for list type DES History.
	 */
	public static final int LIST_TYPE_DES_HISTORY = 61;
	
	/**
	 * Constant for list type only one column visible
	 */
	public static final int LIST_TYPE_ONE_COLUMN = 100;

	/**
	 * Column counts passed to KSimpleList.
	 */
	public static final int SIMPLE_LIST_TYPE_SIZE_1_COLUMN = 1;
	
	public static final int SIMPLE_LIST_TYPE_SIZE_2_COLUMNS = 2;
	
	public static final int SIMPLE_LIST_TYPE_SIZE_3_COLUMNS = 3;
	
	/**
	 * Property name for bidirectional mode.
	 */
	public static final String PROPERTY_BI_DIRECTIONAL = "Bidirectional";
	
	/**
	 * For lists with 1 column. 
	 */
	public static final int COLUMN_MODE_1 = 1;
	
	/**
	 * For lists with 2 columns. 
	 * The left column (big) and the right column (small) have equal height (normal lists).
	 * The left column (small) and the right column (big) have equal height (selected lists).
	 */
	public static final int COLUMN_MODE_2L = 2;
	
	/**
	 * For lists with 2 columns. 
	 * Both columns have equal height (used in lists with valence columns).
	 * The scrollbar component is not taken into account.
	 */
	public static final int COLUMN_MODE_2M = 3;
	
	/**
	 * For lists with 3 columns.
	 */
    public static final int COLUMN_MODE_3 = 4;
	
	/**
	 * The width of the whole list (comprising insets and scrollbar) in case of {@link #COLUMN_MODE_1 COLUMN_MODE_1}.
	 */
	public static final int WIDTH_MODE_1 = 191; 
	
	/**
	 * The width of the whole list (comprising insets and scrollbar) in case of {@link #COLUMN_MODE_2L COLUMN_MODE_2L} or {@link #COLUMN_MODE_2M COLUMN_MODE_2M}.
	 */
	public static final int WIDTH_MODE_2 = 390; 
	
	/**
	 * The width of the whole list (comprising insets and scrollbar) in case of {@link #COLUMN_MODE_3 COLUMN_MODE_3}.
	 */
	public static final int WIDTH_MODE_3 = 589; 
	
	/**
	 * The height of the whole list (comprising insets).
	 */
	public static final int SELECTION_LIST_HEIGHT = 319; 

	/**
	 * Same value as SELECTION_LIST_HEIGHT, but used as a width.
	 */
	public static final int LIST_TYPE_SCENES_SCENE_SETTINGS_WIDTH = 319; 
	
	/**
	 * The width of the first (simple list) or all (complex list) columns (without insets and scrollbar).
	 */
	public static final int COLUMN_WIDTH = 191; //pixels
	
	/**
	 * Gap between the content and the scrollbar, taken out of the viewport width by the scroll
	 * pane in right to left layout.
	 */
	public static final int INSETS_BEFORE_SCROLLBAR = 3; //pixels
	
	/**
	 * The left inset of the first column.
	 */
	public static final int INSETS_FISRT_COLUMN_LEFT = 6; //pixels
	
	/**
	 * The right inset of the last column.
	 */
	public static final int INSETS_LAST_COLUMN_RIGHT = 6; //pixels
	
	/**
	 * The insets between (right inset of left column / left inset of right column) in case of two columns having equal width.
	 */
	public static final int INSETS_BETWEEN_COLUMNS = 15; //pixels
	
	/**
	 * The horizontal insets of the column icons.
	 */
	public static final int INSETS_COLUMN_ICONS = 12; //pixels
	
}
