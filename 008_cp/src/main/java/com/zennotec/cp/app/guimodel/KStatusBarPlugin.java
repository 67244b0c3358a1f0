/*
 * Contract for status bar plugins: each reports its status bar position, builds its status
 * component, and is told when the locale language changes. The integer constants identify the
 * plugins and events.
 */
package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.gui.basic.KComponent;

public interface KStatusBarPlugin {

  /**
   * The identifiers are plain ints and skip 10 and 11, so any new constant needs a value that is
   * not already in use.
   */
  public final static int PLUGIN_TIME = 1;

  public final static int PLUGIN_DATE = 2;

  public final static int PLUGIN_RTC = 3;

  public final static int PLUGIN_PIN_ON_TOP = 4;

  public final static int PLUGIN_LOGIN_STATUS = 5;

  public final static int PLUGIN_NOTIFICATION = 6;

  public final static int PLUGIN_DES_TIMER = 7;

  public final static int PLUGIN_DES_MAIN = 8;
  
  public final static int PLUGIN_IRDA = 9;

  public final static int EVENT_NOTIFICATION = 12;
  
  public final static int PLUGIN_SIMULATED_PRESENCE = 13;

  public final static int PLUGIN_CENTRAL_VOLUME = 14;

  public int getStatusbarPosition();

  /**
   * @return KComponent
   */
  KComponent createStatusComponent();

  /**
   * Notifies the plugin that the locale LANGUAGE property has changed its value.
   * 
   */
  void onLanguageChanged();
}
