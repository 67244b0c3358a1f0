/*
 * Push button contract: its state is hidden (-1), off (0) or on (1), and it can send a boolean
 * value.
 */
package com.zennotec.cp.app.cf;

public interface CFPushButton extends CFControlFrame {
  public static final int STATE_HIDDEN = -1;
  public static final int STATE_OFF = 0;
  public static final int STATE_ON = 1;

  public int getPushButtonState();

  public void sendValue(boolean state);
}
