package com.zennotec.cp.app.settings.impl;

/**
 * Validates Wi-Fi keys and normalizes them to lowercase hex or a plain pass phrase.
 */
public class KeyUtils {

  public static final int WEP = 1;
  public static final int WPA = 2;
  public static final int WPA2 = 3;

  /**
   * Check the key and turn into clean format
   * @param key key
   * @param alg WEP, WPA-PSK, WPA2-PSK
   * @return cleansed key string
   */
  public static String checkKey(String key, int alg) throws Exception {
    // WPA and WPA2 share the same key rules.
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
   * Check validity of WEP Key: must be standard ASCII or hex number
   *
   * ASCII key length is 5 or 13
   * hex key length is 10 or 26
   */
  private static String checkWEPKey(String key) throws Exception {
    // An "s:" prefix marks an ASCII key, which is converted to hex; two hex digits per character,
    // so 13 characters give 26 hex digits.
    if (key.startsWith("s:")) {
      key = key.substring(2, key.length());
      if (key.length() != 5 && key.length() != 13)
        throw new Exception("Incorrect key length");
      // convert ASCII to HEX
      StringBuffer newKey = new StringBuffer(key.length() * 2);
      for (int i = 0; i < key.length(); i++) {
        int ch = key.charAt(i);
        // Characters up to 255 are allowed, so each always fits in two hex digits; single-digit
        // codes are zero-padded, e.g. 'A' (65) becomes "41".
        if (ch < 32 || ch > 255)
          throw new Exception("Illegal character in key: " +(char)ch);
        String hex = Integer.toHexString(ch);
        if (hex.length() == 1)
          newKey.append('0');
        newKey.append(hex);
      }
      key = newKey.toString();
    }
    else {
      // Without the prefix the key must already be 10 or 26 hex digits.
      if (key.length() != 10 && key.length() != 26)
        throw new Exception("Incorrect key length");
      for (int i = 0; i < key.length(); i++) {
        if (!isHEX(key.charAt(i)))
          throw new Exception("Illegal character in key: " +key.charAt(i));
      }
      key = key.toLowerCase();
    }
    return key;
  }

  /**
   * Check if the character is HEX digit
   * @param c a character
   * @return <code>true</code> if c in [0-9a-fA-F]
   */
  private static boolean isHEX(char c) {
    c = Character.toUpperCase(c);
    return c >= '0' && c <= '9' || c >= 'A' && c <= 'F';
  }

  /**
   * Check validity of WPA Key: must be hex number or a pass phrase
   *
   * Hex key length is 64, pass phrase length is 8..63
   */
  private static String checkWPAKey(String key) throws Exception {
    // Exactly 64 characters are treated as a raw hex key; any other length is a pass phrase.
    if (key.length() == 64) {
      for (int i = 0; i < key.length(); i++) {
        if (!isHEX(key.charAt(i)))
          throw new Exception("Illegal character in key: " +key.charAt(i));
      }
      key = key.toLowerCase();
    }
    else {
      if (key.length() < 8 || key.length() > 63)
        throw new Exception("Incorrect key length");
      for (int i = 0; i < key.length(); i++) {
        char c = key.charAt(i);
        // Pass phrase characters must be printable ASCII, from space to '~'.
        if (c < 32 || c > '~')
          throw new Exception("Illegal character in key: " +c);
      }
    }
    return key;
  }
}
