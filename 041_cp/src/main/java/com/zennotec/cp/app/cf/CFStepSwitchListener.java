/*
 * Receives a step switch's updated step number.
 */
package com.zennotec.cp.app.cf;

public interface CFStepSwitchListener extends CFControlFrameListener {
  public void stepUpdated(CFStepSwitch stepSwitch, int step);
}
