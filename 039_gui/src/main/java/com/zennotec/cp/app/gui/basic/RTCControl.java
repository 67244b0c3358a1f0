/*
 * Declares the operations a temperature control view offers: headline and temperature texts, an
 * item list with a selection, manual, cooling and heating flags, fan text and icon, a state icon,
 * an enable state, and registration of change and action listeners.
 */
package com.zennotec.cp.app.gui.basic;

import com.trolltech.qt.gui.QPixmap;

public interface RTCControl {
  
  /**
   * Read once, when the interface is initialised, from the system property named here;
   * Integer.getInteger falls back to 2000 if the property is absent or not a valid integer.
   */
  int TARGET_TEMPERATURE_SHOW_TIME = Integer.getInteger("cp.rtc.target.temperature.show.time", 2000);  
  /**
   * Same lookup as above with its own property and a default of 3000; changing the property after
   * class load has no effect.
   */
  int CURRENT_TEMPERATURE_SHOW_TIME = Integer.getInteger("cp.rtc.current.temperature.show.time", 3000);

  void setHeadlineText(String text);
  
  void setCurrentMode(int positionCurrentMode, boolean b);

  void setItems(int[] items);
  
  void setSelected(int item);
  
  int getItemsCount();
  
  int getSelectedItemType();
  
  boolean isManualSwitch();
  
  void setManualSwitch(boolean manual);

  void setManualSwitchEnabled(boolean enabled);

  boolean setManualCooling(boolean manual);
  
  void setActiveCooling(boolean enabled);  
  
  void setCooling(boolean enabled);

  boolean setManualHeating(boolean manual);
  
  void setActiveHeating(boolean enabled);
  
  void setTemperatureText(String text);

  void setCurrentTemperatureEnabled(boolean enabled);
  
  void setCurrentTemperatureText(String text);
  
  void switchFanIcon(boolean duEqualsOneSecond);

  void setFanText(String text);
  
  void setFanText(String text, boolean forcetUpdate);

  void setStateIcon(QPixmap pixmap);
  
  void setEnabled(boolean enabled);
  
  void addKChangeListener(KChangeListener changeListner);
  
  void addKActionListener(KActionListener actionListner);

}
