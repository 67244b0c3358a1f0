/*
 * Receives the RGB and white on states, the color as one int, and changes to white temperature and
 * brightness.
 */
package com.zennotec.cp.app.cf;

public interface CFRGBControlListener extends CFControlFrameListener {
  public void rgbOnStateChanged(boolean on);
  public void whiteOnStateChanged(boolean on);
  public void colorChanged(int rgb);
  public void whiteColorTemperatureChanged(int temperature);
  public void colorBrightnessChanged(int brightness);
}
