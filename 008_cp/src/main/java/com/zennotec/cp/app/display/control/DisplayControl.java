/*
 * Switches the display backlight on (true) or off (false).
 */
package com.zennotec.cp.app.display.control;

public interface DisplayControl {
  void switchBacklight(boolean onOff);
}
