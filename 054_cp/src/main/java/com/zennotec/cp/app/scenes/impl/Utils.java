package com.zennotec.cp.app.scenes.impl;

/**
 * Static utilities
 * 
 */
public class Utils {
    /**
     * Parse the full sequence id of a scene and get the application type
     * @param fullId
     * @return
     */
    public static String getSeqAppType(String fullId) {
        int dolIndex = fullId.indexOf('$');
        if (dolIndex > 0) {
            // When there is no '.', indexOf gives -1 and the substring starts at 0. For example,
            // "app.light$SEQUENCE3" gives "light". A '.' after the '$' makes substring throw.
            int dotIndex = fullId.indexOf('.');
            return fullId.substring(dotIndex + 1, dolIndex);
        }
        return null;
    }

    /**
     * Parse the full sequence id of a scene and get the sequence number
     * @param fullId
     * @return the number, or -1 if it cannot be parsed
     */
    public static int getSeqId(String fullId) {
        // The +8 skips the length of "SEQUENCE". For example, "light$SEQUENCE12" gives "12". When
        // the marker is absent, lastIndexOf returns -1, so parsing starts at index 7 of the
        // string, and a string shorter than 7 characters throws outside the try.
        String seqNumber = fullId.substring(fullId.lastIndexOf("SEQUENCE")+8, fullId.length());
        try {
            return Integer.parseInt(seqNumber);
        } catch (Exception ex) {//not number
            return -1;
        }
    }

    /**
     * Parse the full command id and get the command number
     * @param fullId
     * @return the number, or -1 if it cannot be parsed
     */
    public static int getCommandId(String fullId) {
        // The +7 skips the length of "COMMAND"; a string without the marker behaves as in
        // getSeqId, starting at index 6.
        String commandNumber = fullId.substring(fullId.lastIndexOf("COMMAND") + 7, fullId.length());   
        try {
            return Integer.parseInt(commandNumber);
        } catch (Exception ex) {//not number
            return -1;
        }
    }
}
