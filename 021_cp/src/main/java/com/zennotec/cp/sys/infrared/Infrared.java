package com.zennotec.cp.sys.infrared;

/**
 * The action constants are distinct single bits (1, 2, 4, 8), so they can be tested with a bitwise
 * AND as well as compared for equality.
 */
public interface Infrared {
    /**
     * Constants for infrared event data
     */
    public static final String INFRARED_KEY = "key";
    /**
     * Holds one of the ACTION_* values for the key named under INFRARED_KEY.
     */
    public static final String INFRARED_KEY_ACTION = "action";
    /**
     * Indicate the infrared key was pressed.
     */
    public static final int ACTION_CLICK = 0X01;
    /**
     * Indicate the infrared key was released as quickly as possible.
     */
    public static final int ACTION_RELEASE = 0X02;
    /**
     * Indicate the infrared key has been pressed for a few seconds.
     */
    public static final int ACTION_LONG_PRESS = 0X04;
    /**
     * Indicate the infrared key has been pressed for a long time.
     */
    public static final int ACTION_EXTRA_LONG_PRESS = 0X08;
    /**
     * Topic for indicating infrared key pressed/changed. This is an event.
     */
    public static final String EVENT_TOPIC = "com/zennotec/infrared";
}
