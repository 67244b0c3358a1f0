/*
 * Stand-in for the maker's XML helpers (com.zalnoren.util.xml.XMLUtil): decodes the character
 * references of element text and finds attribute values in a start tag's attribute text.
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

  /**
   * Finds name="value" (or name='value') in the attribute text, from the index on; the name must
   * stand alone, not as the end of a longer name.
   *
   * @return the value, or null when the attribute is not there
   */
  public static String getAttributeValue(String attributes, String name, int from) {
    int i = attributes.indexOf(name, from);
    while (i != -1) {
      int eq = i + name.length();
      while (eq < attributes.length() && attributes.charAt(eq) == ' ') {
        eq++;
      }
      boolean alone = i == 0 || Character.isWhitespace(attributes.charAt(i - 1));
      if (alone && eq < attributes.length() && attributes.charAt(eq) == '=') {
        int q = eq + 1;
        while (q < attributes.length() && attributes.charAt(q) == ' ') {
          q++;
        }
        if (q < attributes.length() && (attributes.charAt(q) == '"' || attributes.charAt(q) == '\'')) {
          int end = attributes.indexOf(attributes.charAt(q), q + 1);
          if (end != -1) {
            return attributes.substring(q + 1, end);
          }
        }
      }
      i = attributes.indexOf(name, i + 1);
    }
    return null;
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
