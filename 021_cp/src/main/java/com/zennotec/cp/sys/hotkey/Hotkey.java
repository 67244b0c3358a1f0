package com.zennotec.cp.sys.hotkey;

/**
 * Topic and event
 *
 */
public interface Hotkey {
    /**
     * Topic for indicating Hotkey was pressed. This is an event
     */
    public static final String EVENT_TOPIC = "com/zennotec/hotkey";
    /**
     * Hotkey property name for Hotkey event
     */
    public static final String HOT_KEY_PROP = "key";
}
