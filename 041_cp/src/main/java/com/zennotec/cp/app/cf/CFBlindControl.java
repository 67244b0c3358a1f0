/*
 * Declares a blind control. It reports a state (open, closed, halfway or unknown), a position, the
 * current and last movement direction and a wind alarm, and offers move, stop and step commands.
 * Directions are -1 for up, 0 for stopped and 1 for down.
 */
package com.zennotec.cp.app.cf;

public interface CFBlindControl extends CFControlFrame {
  public static final int STATE_OPEN = 1;
  public static final int STATE_CLOSED = 2;
  public static final int STATE_HALFWAY = 3;
  public static final int STATE_UNKNOWN = 4;

  public static final int MOVING_UP = -1;
  public static final int MOVING_STOPPED = 0;
  public static final int MOVING_DOWN = 1;

  public int getBlindState();

  public int getBlindPosition();

  public int getMovingDirection();

  public int getLastMovingDirection();

  public boolean getWindAlarm();

  public void moveUp();

  public void moveDown();

  public void stopMovement();

  public void stepUp();

  public void stepDown();
}
