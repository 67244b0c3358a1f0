/*
 * Stand-in for the maker's localized resource service (com.zalnoren.util.resprovider
 * .ResourceProvider): texts by resource type (an application type, "SYSTEM" ...) and key.
 * The implementation is FileResourceProvider, registered by this package's Activator.
 */
package com.zalnoren.util.resprovider;

import java.util.Locale;

public interface ResourceProvider {

  /**
   * Looks the key up in each resource type in turn, in the default locale.
   *
   * @return the text, or the key itself (the same object) when no type holds it
   */
  String getString(String[] resourceTypes, String key);

  /**
   * Like getString(String[], String), with the {0}, {1} ... placeholders of the text replaced by
   * the parameters.
   */
  String getString(String[] resourceTypes, String key, Object[] params);

  /**
   * Like getString(String[], String, Object[]) for the given locale.
   */
  String getString(String[] resourceTypes, String key, Locale locale, Object[] params);

  /**
   * Like getString(String[], String) for the given locale.
   */
  String getString(String[] resourceTypes, String key, Locale locale);

  /**
   * Sets the locale of the texts looked up without one (null: the default locale) and reads the
   * files again.
   */
  void setLocale(Locale locale);

  /**
   * Takes the texts of the resource type from the files basePath.properties,
   * basePath_<language>.properties and basePath_<language>_<country>.properties.
   */
  void setResources(String resourceType, String basePath);

  /**
   * Forgets the texts of the resource type.
   */
  void removeResources(String resourceType);
}
