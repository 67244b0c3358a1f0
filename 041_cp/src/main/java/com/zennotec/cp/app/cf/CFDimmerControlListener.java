/*
 * Receives dimmer value changes and on/off state changes from a CFDimmerControl.
 */
package com.zennotec.cp.app.cf;

public interface CFDimmerControlListener extends CFControlFrameListener {
  public void valueUpdated(CFDimmerControl dimmerControl, double value);

  public void stateUpdated(CFDimmerControl dimmerControl, boolean aOnState);
}
