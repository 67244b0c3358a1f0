/*
 * Stand-in implementation of the maker's ResourceProvider (com.zalnoren.util.resprovider): reads
 * the texts of resource type T from properties files in the resources folder, first
 * T_<language>_<country>.properties, then T_<language>.properties, then T.properties. The folder
 * is the system property cp.resources.dir, by default "resources" in the run folder
 * (system property cp.run.dir, default "run"). Files are read once and kept.
 */
package com.zalnoren.util.resprovider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class FileResourceProvider implements ResourceProvider {

  private final File dir;
  private final Map<String, Properties> files = new HashMap<String, Properties>();

  public FileResourceProvider() {
    this(new File(System.getProperty("cp.resources.dir",
        new File(System.getProperty("cp.run.dir", "run"), "resources").getPath())));
  }

  public FileResourceProvider(File dir) {
    this.dir = dir;
  }

  public String getString(String[] resourceTypes, String key) {
    return getString(resourceTypes, key, Locale.getDefault(), null);
  }

  public String getString(String[] resourceTypes, String key, Object[] params) {
    return getString(resourceTypes, key, Locale.getDefault(), params);
  }

  public String getString(String[] resourceTypes, String key, Locale locale) {
    return getString(resourceTypes, key, locale, null);
  }

  public String getString(String[] resourceTypes, String key, Locale locale, Object[] params) {
    if (resourceTypes == null || key == null) {
      return key;
    }
    if (locale == null) {
      locale = Locale.getDefault();
    }
    String[] suffixes = {"_" + locale.getLanguage() + "_" + locale.getCountry(), "_" + locale.getLanguage(), ""};
    for (int i = 0; i < resourceTypes.length; i++) {
      for (int j = 0; j < suffixes.length; j++) {
        String text = load(resourceTypes[i] + suffixes[j]).getProperty(key);
        if (text != null) {
          return params == null || params.length == 0 ? text : new MessageFormat(text, locale).format(params);
        }
      }
    }
    return key;
  }

  private synchronized Properties load(String name) {
    Properties props = files.get(name);
    if (props == null) {
      props = new Properties();
      File file = new File(dir, name + ".properties");
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
          System.out.println("[ERROR] ResourceProvider: cannot read " + file + ": " + e);
        }
      }
      files.put(name, props);
    }
    return props;
  }

  /**
   * Base paths given by setResources, by resource type.
   */
  private final Map<String, String> bases = new HashMap<String, String>();

  public synchronized void setLocale(Locale locale) {
    if (locale != null) {
      Locale.setDefault(locale);
    }
    files.clear();
    for (Map.Entry<String, String> e : bases.entrySet()) {
      readResources(e.getKey(), e.getValue());
    }
  }

  public synchronized void setResources(String resourceType, String basePath) {
    bases.put(resourceType, basePath);
    readResources(resourceType, basePath);
  }

  public synchronized void removeResources(String resourceType) {
    bases.remove(resourceType);
    files.keySet().removeIf(name -> name.equals(resourceType) || name.startsWith(resourceType + "_"));
  }

  /**
   * Reads basePath[_suffix].properties as the files of resourceType[_suffix].
   */
  private void readResources(String resourceType, String basePath) {
    File base = new File(basePath);
    String[] names = base.getAbsoluteFile().getParentFile().list();
    for (int i = 0; names != null && i < names.length; i++) {
      String name = names[i];
      if (name.endsWith(".properties")
          && (name.equals(base.getName() + ".properties") || name.startsWith(base.getName() + "_"))) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(base.getAbsoluteFile().getParentFile(), name))) {
          props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
          System.out.println("[ERROR] ResourceProvider: cannot read " + name + ": " + e);
        }
        files.put(resourceType + name.substring(base.getName().length(), name.length() - ".properties".length()), props);
      }
    }
  }
}
