/*
 * Callbacks through which a blind control reports state, position, wind alarm and the start or
 * stop of movement. The moveDown flag is true when moving downward.
 */
package com.zennotec.cp.app.cf;

public interface CFBlindControlListener extends CFControlFrameListener {
  public void stateUpdated(CFBlindControl blindControl, int state);

  public void positionUpdated(CFBlindControl blindControl, int position);

  public void movementStarted(CFBlindControl blindControl, boolean moveDown);

  public void movementStopped(CFBlindControl blindControl, boolean moveDown);

  public void windAlarmUpdated(CFBlindControl blindControl, boolean alarm);
}
