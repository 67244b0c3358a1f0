/*
 * Stand-in for the maker's INI file (com.zalnoren.util.ini.IniFile): named sections of
 * "key=value" lines, "[Section]" headers, kept in file order; loaded from and saved to a file
 * (UTF-8). Lines starting with ';' or '#' are comments and are not kept.
 */
package com.zalnoren.util.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IniFile {

  private final List<IniSection> sections = new ArrayList<IniSection>();

  /**
   * Replaces the content with the sections of the file. Lines before the first header are
   * skipped.
   */
  public synchronized void load(File file) throws IOException {
    List<IniSection> read = new ArrayList<IniSection>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      IniSection section = null;
      String line;
      while ((line = in.readLine()) != null) {
        String text = line.trim();
        if (text.length() == 0 || text.startsWith(";") || text.startsWith("#")) {
          continue;
        }
        if (text.startsWith("[") && text.endsWith("]")) {
          section = new IniSection(text.substring(1, text.length() - 1).trim());
          read.add(section);
        } else if (section != null) {
          int eq = text.indexOf('=');
          if (eq > 0) {
            section.setValue(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
          }
        }
      }
    }
    sections.clear();
    sections.addAll(read);
  }

  /**
   * Writes all sections to the file, replacing it.
   */
  public synchronized void save(File file) throws IOException {
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      for (IniSection section : sections) {
        section.write(out);
      }
    }
  }

  /**
   * The section with the name, or null when there is none; with create set, a missing section is
   * added first.
   */
  public synchronized IniSection getSection(String name, boolean create) {
    for (IniSection section : sections) {
      if (section.getName().equals(name)) {
        return section;
      }
    }
    if (create) {
      IniSection section = new IniSection(name);
      sections.add(section);
      return section;
    }
    return null;
  }

  /**
   * Adds the section at the end, replacing a section of the same name.
   */
  public synchronized void addSection(IniSection section) {
    for (int i = 0; i < sections.size(); i++) {
      if (sections.get(i).getName().equals(section.getName())) {
        sections.set(i, section);
        return;
      }
    }
    sections.add(section);
  }
}
