/*
 * Receives push button state updates as the CFPushButton state constants.
 */
package com.zennotec.cp.app.cf;

public interface CFPushButtonListener extends CFControlFrameListener {
  public void stateUpdated(CFPushButton pushButton, int state);
}
