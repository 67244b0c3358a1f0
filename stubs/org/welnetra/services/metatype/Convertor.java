/*
 * Stand-in for the maker's value convertor (org.welnetra.services.metatype): reads values written
 * as text. "{a, b}" is an array of strings, "[a, b]" a Vector of strings, any other text
 * itself; a dictionary is written "{key=value, key2=value2}".
 */
package org.welnetra.services.metatype;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class Convertor {

  public static Object stringToObject(String s) {
    String t = s.trim();
    if (t.startsWith("{") && t.endsWith("}")) {
      return split(t);
    }
    if (t.startsWith("[") && t.endsWith("]")) {
      String[] items = split(t);
      Vector v = new Vector(items.length);
      for (int i = 0; i < items.length; i++) {
        v.addElement(items[i]);
      }
      return v;
    }
    return s;
  }

  public static Dictionary stringToDictionary(String s) {
    String[] items = split(s.trim());
    Hashtable d = new Hashtable();
    for (int i = 0; i < items.length; i++) {
      int eq = items[i].indexOf('=');
      if (eq < 0) {
        throw new IllegalArgumentException("key=value expected: " + items[i]);
      }
      d.put(items[i].substring(0, eq).trim(), items[i].substring(eq + 1).trim());
    }
    return d;
  }

  /** The comma separated items between the first and the last character. */
  private static String[] split(String t) {
    String inner = t.substring(1, t.length() - 1).trim();
    if (inner.length() == 0) {
      return new String[0];
    }
    String[] items = inner.split(",");
    for (int i = 0; i < items.length; i++) {
      items[i] = items[i].trim();
    }
    return items;
  }
}
