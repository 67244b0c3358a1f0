/*
 * Step switch contract: the current step out of a total, which can be set directly or moved up and
 * down.
 */
package com.zennotec.cp.app.cf;

public interface CFStepSwitch extends CFControlFrame {
  public int getStep();
  public int getTotalSteps();
  public void setStep(int step);
  public void stepUp();
  public void stepDown();
}
