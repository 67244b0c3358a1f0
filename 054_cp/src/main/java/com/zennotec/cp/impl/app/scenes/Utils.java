/*
 * Static helpers that split full sequence and command ids into their parts.
 */
package com.zennotec.cp.impl.app.scenes;

/**
 * Scenes application Utilities
 */
public class Utils {

    /**
     * Returns the text between the first '.' and the first '$', or from the start if there is no
     * '.', so TYPE$SEQUENCE3 gives TYPE; returns null without a '$' after index 0.
     */
    public static String getSeqAppType(String fullId) {
        int dolIndex = fullId.indexOf('$');
        if (dolIndex > 0) {
            int dotIndex = fullId.indexOf('.');
            return fullId.substring(dotIndex + 1, dolIndex);
        }
        return null;
    }

    /**
     * Parses what follows the last SEQUENCE, and a non-integer tail gives -1; getCommandId does
     * the same for COMMAND.
     */
    public static int getSeqId(String fullId) {
        String s = fullId.substring(fullId.lastIndexOf("SEQUENCE") + "SEQUENCE".length(), fullId.length());
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return -1;
    }

    public static int getCommandId(String fullId) {
        String s = fullId.substring(fullId.lastIndexOf("COMMAND") + "COMMAND".length(), fullId.length());
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return -1;
    }
}
