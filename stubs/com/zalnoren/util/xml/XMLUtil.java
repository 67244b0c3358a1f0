/*
 * Stand-in for the maker's XML helpers (com.zalnoren.util.xml.XMLUtil): decodes the character
 * references of element text.
 */
package com.zalnoren.util.xml;

public class XMLUtil {

  /**
   * Replaces the five predefined entities and the numeric character references; an unknown or
   * unterminated reference stays as it is.
   *
   * @return the decoded text, or null for null
   */
  public static String getDecoded(String text) {
    if (text == null || text.indexOf('&') == -1) {
      return text;
    }
    StringBuilder sb = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int end = c == '&' ? text.indexOf(';', i) : -1;
      String ch = end == -1 ? null : decode(text.substring(i + 1, end));
      if (ch == null) {
        sb.append(c);
        i++;
      } else {
        sb.append(ch);
        i = end + 1;
      }
    }
    return sb.toString();
  }

  private static String decode(String ref) {
    if (ref.equals("lt")) {
      return "<";
    } else if (ref.equals("gt")) {
      return ">";
    } else if (ref.equals("amp")) {
      return "&";
    } else if (ref.equals("quot")) {
      return "\"";
    } else if (ref.equals("apos")) {
      return "'";
    } else if (ref.startsWith("#")) {
      try {
        int cp = ref.startsWith("#x") || ref.startsWith("#X")
            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
        return new String(Character.toChars(cp));
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }
}
