package com.zennotec.cp.impl.gui.mielecf;

public interface MieleConstants {

	/** Application property settings */

	public static final String FRAME_SIZE = "FRAME_SIZE";

	/**
	 * Default for FRAME_SIZE.
	 */
	public static final byte DEF_FRAME_SIZE = 1;

	/** Is a prefix for a property key to set a custom button icon for
     * a MieleControlFrame button.
     */
    public static final String BUTTON_ICON_PREFIX = "BUTTON_ICON";

    /** Property key to let the application know whether the states are to be hidden or shown */
    public static final String STATE_TYPE = "STATE_TYPE";

    /** For hiding the states. */
    public static final byte STATE_TYPE_HIDE = 1;
    /** For showing the states. */
    public static final byte STATE_TYPE_SHOW = 2;

    /** Frame states. */
    public static final int STATE_OFF = 1;
    /**
     * Frame states run 1 to 9; NUMBER_OF_STATES is 10, so arrays indexed directly by a state value
     * have room for index 9, with index 0 unused.
     */
    public static final int STATE_ON = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_LAG = 4;
    public static final int STATE_SUPER_COOL = 5;
    public static final int STATE_SUPER_FREEZE = 6;
    public static final int STATE_SUPER_COOL_FREEZE = 7;
    public static final int STATE_FRIDGE_FREEZER_OFF = 8;
    public static final int STATE_FRIDGE_FREEZER_ON = 9;
    public static final int NUMBER_OF_STATES = 10;

    /** Numeric values representing various device states */
    public static final int DEVICE_STATE_UNKNOWN = 0;
    /**
     * Device state codes are not contiguous: values 3, 4 and 6 to 12 have no constant here, so a
     * lookup on them must be ready for unlisted numbers.
     */
    public static final int DEVICE_STATE_OFF = 1;
    public static final int DEVICE_STATE_STAND_BY = 2;
    public static final int DEVICE_STATE_RUNNING = 5;
    public static final int DEVICE_STATE_SUPERFREEZING = 13;
    public static final int DEVICE_STATE_SUPERCOOLING = 14;
    public static final int DEVICE_STATE_SUPERCOOLING_SUPERFREEZING = 15;
    /**
     * Status values are characters, not ints, so compare them with char literals rather than the
     * numeric device states.
     */
    public static final char DEVICE_STATUS_ONLINE = '0';
    public static final char DEVICE_STATUS_INITIALIZING = '1';
    public static final char DEVICE_STATUS_OFFLINE = '2';

    /** Keys used for styles */
    public static final String HEADLINE_FONTSIZE           =  "HEADLINE_FONTSIZE";
    /**
     * Style keys equal their own names, so a key read from configuration must match the constant's
     * spelling exactly.
     */
    public static final String HEADLINE_ALIGNMENT          =  "HEADLINE_ALIGNMENT";
    public static final String HEADLINE_TEXTCOLOR          =  "HEADLINE_TEXTCOLOR";
    public static final String HEADLINE_TEXT               =  "HEADLINE_TEXT";
    public static final String FUNCTIONLINE                =  "FUNCTIONLINE";
    public static final String BACKGROUND_RELEASED         =  "BACKGROUND_RELEASED";
    public static final String BACKGROUND_PRESSED          =  "BACKGROUND_PRESSED";
}
