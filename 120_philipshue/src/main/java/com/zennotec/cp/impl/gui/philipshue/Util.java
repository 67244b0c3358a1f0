/*
 * Formats a bridge for display as its name followed by its IP address in parentheses, or as the
 * bare name when the address is null.
 */
package com.zennotec.cp.impl.gui.philipshue;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;

/**
 * The utility class
 */
public class Util {

    public static String bridge2String(PhilipsHueBridge bridge) {
        if (bridge.getIPAddress() != null) {
            return new StringBuffer().append(bridge.getName()).append(" (").append(bridge.getIPAddress()).append(")").toString();
        } else {
            return bridge.getName();
        }
    }
    
}
