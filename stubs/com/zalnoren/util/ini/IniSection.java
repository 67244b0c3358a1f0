/*
 * Stand-in for the maker's INI file section (com.zalnoren.util.ini.IniSection): a named, ordered
 * set of "key=value" entries.
 */
package com.zalnoren.util.ini;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniSection {

  private final String name;
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public IniSection(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The value of the key, or null when the section has none.
   */
  public synchronized String getValue(String key) {
    return values.get(key);
  }

  /**
   * Sets the value of the key; a null value removes the key.
   */
  public synchronized void setValue(String key, String value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  synchronized void write(Writer out) throws IOException {
    out.write("[" + name + "]\n");
    for (Map.Entry<String, String> e : values.entrySet()) {
      out.write(e.getKey() + "=" + e.getValue() + "\n");
    }
    out.write("\n");
  }
}
