/*
 * Validates a wireless key for a chosen security type and returns it in the form to store: WEP
 * keys always come back as lowercase hex, WPA and WPA2 keys as lowercase hex when 64 digits long
 * or as the unchanged passphrase otherwise. checkKey picks the checker from the type constant, and
 * each failure throws a plain Exception whose message names the problem.
 */
package com.zennotec.cp.impl.gui.settings.network.panels;

public class KeyUtils {

    public static final int WEP = 1;
    public static final int WPA = 2;
    public static final int WPA2 = 3;

    /**
     * Checks key lengths. A WEP key can be HEX with 10/26 digits or ASCII
     * (prefixed with "s:") with 5/13 characters. A WPA key can be HEX - must
     * be 64 digits - or ASCII - minimum 8 characters, maximum 63 characters
     */
    public static String checkKey(String key, int securityType) throws Exception {
        // WPA and WPA2 share one check; any other value, such as 0, throws "Unknown algorithm".
        switch (securityType) {
            case WEP:
                return checkWEPKey(key);
            case WPA:
            case WPA2:
                return checkWPAKey(key);
            default:
                throw new Exception("Unknown algorithm");
        }
    }

    private static String checkWEPKey(String key) throws Exception {
        if (key.startsWith("s:")) {
            // ASCII key
            key = key.substring(2, key.length());
            if (key.length() != 5 && key.length() != 13) {
                throw new Exception("Incorrect key length");
            }
            // Each ASCII character becomes two hex digits, so "s:abcde" turns into "6162636465",
            // ten digits, the same form as a 10-digit hex key; the buffer is sized for exactly
            // that.
            StringBuffer newKey = new StringBuffer(key.length() * 2);
            for (int i = 0; i < key.length(); i++) {
                int ch = key.charAt(i);
                // ASCII WEP keys allow characters from space up to 0xff, a wider range than the
                // 0x20..0x7e allowed in WPA passphrases.
                if (ch < 0x20 || ch > 0xff) {
                    throw new Exception("Illegal character in key: "
                            + (char) ch);
                }
                String hex = Integer.toHexString(ch);
                if (hex.length() == 1) {
                    newKey.append('0');
                }
                newKey.append(hex);
            }
            key = newKey.toString();
        } else {
            // Hex key
            if (key.length() != 10 && key.length() != 26) {
                throw new Exception("Incorrect key length");
            }
            for (int i = 0; i < key.length(); i++) {
                if (!isHEX(key.charAt(i))) {
                    throw new Exception("Illegal character in key: "
                            + key.charAt(i));
                }
            }
            // Lowercasing gives hex keys typed in either case the same stored form as keys
            // converted from ASCII.
            key = key.toLowerCase();
        }

        return key;
    }

    private static boolean isHEX(char c) {
        c = Character.toUpperCase(c);
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    private static String checkWPAKey(String key) throws Exception {
        // Any 64-character key is taken as hex, so a 64-character passphrase with a non-hex
        // character fails as an illegal character rather than as a bad length.
        if (key.length() == 64) {
            for (int i = 0; i < key.length(); i++) {
                if (!isHEX(key.charAt(i))) {
                    throw new Exception("Illegal character in key: "
                            + key.charAt(i));
                }
            }
            key = key.toLowerCase();
        } else if (key.length() >= 8 && key.length() <= 63) {
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c < 0x20 || c > 0x7e) {
                    throw new Exception("Illegal character in key: " + c);
                }
            }
        } else {
            throw new Exception("Incorrect key length");
        }
        return key;
    }

}
