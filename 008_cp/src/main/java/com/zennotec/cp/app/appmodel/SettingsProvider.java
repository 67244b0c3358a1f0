package com.zennotec.cp.app.appmodel;

/**
 * A settings category offered to the "app settings" dialog. Providers register themselves as
 * services under this interface name; the settings application lists them by category name.
 */
public interface SettingsProvider {
  /**
   * @return the localized name of the category shown in the settings list
   */
  public String getCategoryName();
}
