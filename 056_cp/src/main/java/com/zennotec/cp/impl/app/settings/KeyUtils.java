/*
 * Checks and normalizes wireless keys. checkKey dispatches on the algorithm constant to a WEP
 * check or to one shared WPA/WPA2 check. Each returns the normalized key or throws an Exception
 * whose message names the problem, and an unknown algorithm also throws. WEP keys always come back
 * as lowercase hex.
 */
package com.zennotec.cp.impl.app.settings;

public class KeyUtils {

    public static final int WEP = 1;
    public static final int WPA = 2;
    public static final int WPA2 = 3;

    public static String checkKey(String key, int alg) throws Exception {
        switch (alg) {
            case WEP:
                return checkWEPKey(key);
            case WPA:
            case WPA2:
                return checkWPAKey(key);
            default:
                throw new Exception("Unknown algorithm");
        }
    }

    /**
     * An "s:" prefix marks a 5- or 13-character text key, which is turned into hex with two digits
     * per character, so "s:abcde" gives "6162636465". Without the prefix, the key must be 10 or 26
     * hex digits, and it is lowercased.
     */
    private static String checkWEPKey(String key) throws Exception {
        if (key.startsWith("s:")) {
            key = key.substring(2, key.length());

            if (key.length() != 5 && key.length() != 13) {
                throw new Exception("Incorrect key length");
            }

            StringBuffer newKey = new StringBuffer(key.length() * 2);
            for (int i = 0; i < key.length(); i++) {
                int ch = key.charAt(i);
                if (ch < 32 || ch > 255) {
                    throw new Exception("Illegal character in key: " + (char)ch);
                }
                String hex = Integer.toHexString(ch);
                if (hex.length() == 1) {
                    newKey.append('0');
                }
                newKey.append(hex);
            }
            key = newKey.toString();
        } else {
            if (key.length() != 10 && key.length() != 26) {
                throw new Exception("Incorrect key length");
            }

            for (int i = 0; i < key.length(); i++) {
                if (!isHEX(key.charAt(i))) {
                    throw new Exception("Illegal character in key: " + key.charAt(i));
                }
            }

            key = key.toLowerCase();
        }

        return key;
    }

    private static boolean isHEX(char c) {
        c = Character.toUpperCase(c);
        return ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'));
    }

    /**
     * A 64-character key must be all hex and is lowercased. Any other length must be 8 to 63
     * printable ASCII characters, from space through tilde, and is returned unchanged.
     */
    private static String checkWPAKey(String key) throws Exception {
        if (key.length() == 64) {
            for (int i = 0; i < key.length(); i++) {
                if (!isHEX(key.charAt(i))) {
                    throw new Exception("Illegal character in key: " + key.charAt(i));
                }
            }

            key = key.toLowerCase();
        } else {
            if (key.length() < 8 || key.length() > 63) {
                throw new Exception("Incorrect key length");
            }

            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c < ' ' || c > '~') {
                    throw new Exception("Illegal character in key: " + c);
                }
            }
        }

        return key;
    }
}
