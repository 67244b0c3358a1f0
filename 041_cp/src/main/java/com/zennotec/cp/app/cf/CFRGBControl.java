/*
 * Declares a color light control. Its type is one of the four TYPE constants, and it has separate
 * on states for RGB and white. A preset color can be overwritten or restored. The control offers
 * per-channel and combined RGB setters, and white color temperature and brightness accessors.
 */
package com.zennotec.cp.app.cf;

public interface CFRGBControl {
  
  public final static int TYPE_RGB = 0x01;
  public final static int TYPE_RGB_W = 0x02;
  public final static int TYPE_RGB_WWCW = 0x03;
  public final static int TYPE_WWCW = 0x04;
  
  public int getControlType();
  
  public boolean hasSeparateControlForRGBAndWhite();
  public int getPresetColor();
  public void switchRGBOnState(boolean on);
  public boolean isRGBOn();
  public void switchWhiteOnState(boolean on);
  public boolean isWhiteOn();
  public void overwritePreset(int rgbColor);
  public void restorePreset();
  
  public int getRed();
  public void setRed(int red);
  public int getGreen();
  public void setGreen(int green);
  public int getBlue();
  public void setBlue(int blue);
  public void setRGB(int red, int green, int blue);
  
  public int getWhiteColorTemperature();
  public void setWhiteColorTemperature(int temperature);
  public int getWhiteColorBrightness();
  public void setWhiteColorBrightness(int brightness);

}
