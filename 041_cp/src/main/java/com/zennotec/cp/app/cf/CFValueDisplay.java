/*
 * Value display with a type (text, gauge or wind) and a number of areas, each value read by area
 * index.
 */
package com.zennotec.cp.app.cf;

public interface CFValueDisplay extends CFControlFrame {

  public static final byte TEXT_DISPLAY = 1;
  public static final byte GAUGE_DISPLAY = 2;
  public static final byte WIND_DISPLAY = 3;

  public byte getDisplayType();

  public byte getAreas();

  public Object getValue(int area);
}
