/*
 * Dimmer contract: a value between a reported minimum and maximum, on and off commands, relative
 * bright and dim steps, and an on state.
 */
package com.zennotec.cp.app.cf;

public interface CFDimmerControl extends CFControlFrame {
  public double getValue();

  public double getMinValue();

  public double getMaxValue();

  public void setValue(double value);

  public void turnOn();

  public void turnOff();

  public void bright(byte value);

  public void dim(byte value);

  public boolean getDimmerState();
}
