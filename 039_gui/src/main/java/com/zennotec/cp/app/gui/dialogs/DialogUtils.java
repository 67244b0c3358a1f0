/*
 * Integer codes for dialog types and content kinds, plus helpers that map a type code to a name,
 * to a footer button count, or to a clock test. The type codes leave gaps (6, 8, 9 and 14 to 19
 * are unused). Any code outside this set is treated as unknown.
 */
package com.zennotec.cp.app.gui.dialogs;

public class DialogUtils {
    public static final int TYPE_ALARM_CLOCK = 0;
    public static final int TYPE_SHORT_TIMER = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_NOTICE = 3;
    public static final int TYPE_ERROR = 4;
    public static final int TYPE_CLEAN_LOCK = 5;
    public static final int TYPE_CONFIRMATION = 7;
    public static final int TYPE_PIN_ENTRY = 10;
    public static final int TYPE_NUMPAD = 11;
    public static final int TYPE_IP_ENTRY = 12;
    public static final int TYPE_NETMASK_ENTRY = 13;
    public static final int TYPE_RTC = 20;

    /**
     * A separate code set for content kinds. It is independent of the TYPE_ codes even though the
     * values overlap.
     */
    public static final int CONTENT_NEUTRAL = 0;
    public static final int CONTENT_POSITIVE = 1;
    public static final int CONTENT_NEGATIVE = 2;

    /**
     * Returns "unknown" for any code that has no case, including the unused gaps.
     */
    public static String typeToString(int type) {
        switch(type) {
            case TYPE_ALARM_CLOCK:
                return "AlarmClock";
            case TYPE_SHORT_TIMER:
                return "ShortTimer";
            case TYPE_WARNING:
                return "Warning";
            case TYPE_NOTICE:
                return "Notice";
            case TYPE_ERROR:
                return "Error";
            case TYPE_CLEAN_LOCK:
                return "CleanLock";
            case TYPE_CONFIRMATION:
                return "Confirmation";
            case TYPE_PIN_ENTRY:
                return "PINEntry";
            case TYPE_NUMPAD:
                return "Numpad";
            case TYPE_IP_ENTRY:
                return "IPEntry";
            case TYPE_NETMASK_ENTRY:
                return "NetMaskEntry";
            case TYPE_RTC:
                return "RTC";
            default:
                return "unknown";
        }
    }

    /**
     * Confirmation and alarm clock dialogs get two buttons. Every other code gets one, unknown
     * codes included.
     */
    public static int getButtonsCount(int type) {
        if((type == TYPE_CONFIRMATION) || (type == TYPE_ALARM_CLOCK)) {
            return 2;
        }
        return 1;
    }

    /**
     * True only for the two timer-style types, alarm clock and short timer.
     */
    public static boolean isClock(int type) {
        return ((type == TYPE_ALARM_CLOCK) || (type == TYPE_SHORT_TIMER));
    }
}
