/*
 * Tracks a blind from numbered data points and exposes it through CFBlindControl. Configuration
 * chooses one of three feedback encodings and the position range. getValuesFromDataPoints replays
 * stored values through handleRequest0, which turns each data point into a state, position,
 * movement or wind alarm update. Each update goes through a fire method that first stores the
 * value in a field read by the getters, then notifies the listeners. Commands send data point 0 to
 * move, and data point 1 to stop or step.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFBlindControl;
import com.zennotec.cp.app.cf.CFBlindControlListener;
import com.zennotec.cp.app.cf.CFControlFrameListener;

public class CFBlindControlImpl extends CFControlFrameImpl implements CFBlindControl {

  // Data points: 0 movement started, 1 movement stopped, 2 wind alarm,
  // 3 position (1 byte feedback), 4/5 state (1 bit or 2x1 bit feedback)

  private static final String BUTTON_ICON_TYPE = "BUTTON_ICON_TYPE";
  private static final byte BUTTON_ICON_DEFAULT = 1;

  private static final byte FEEDBACK_TYPE_1BIT = 1;
  private static final byte FEEDBACK_TYPE_2x1B = 2;
  private static final byte FEEDBACK_TYPE_1BYTE = 3;

  private static final byte VALUE_FORMAT_255 = 1;
  private static final byte VALUE_FORMAT_PERCENTS = 2;

  /**
   * Selects which data points carry state: 1 uses DP4 alone, 2 combines DP4 and DP5, and 3 uses
   * the DP3 position byte.
   */
  private byte feedbackType;
  // # 1=0-255
  // # 2=0-100
  private byte valueFormat;
  /**
   * Position bounds. A DP3 position at or above valueMax counts as closed, and one at or below
   * valueMin counts as open. Both are replaced from configuration in extractConfigProperties.
   */
  private int valueMin = 0;
  private int valueMax = 100;
  /**
   * The latest DP4 and DP5 values for 2x1-bit feedback. Both are kept because each incoming value
   * carries only one of the two bits.
   */
  private boolean lastDP4Value;
  private boolean lastDP5Value;

  private boolean windAlarm = false;

  private int state = STATE_UNKNOWN;
  /**
   * Initialized after valueMin's initializer has run, so it starts at 0, before configuration is
   * read.
   */
  private int position = valueMin;
  /**
   * direction is the current movement (-1 up, 0 stopped, 1 down). lastDirection is the direction
   * recorded at the last stop.
   */
  private int direction = MOVING_STOPPED;
  private int lastDirection = MOVING_STOPPED;

  /**
   * Set when the icon type is 1. With 2x1-bit feedback, it keeps the halfway state from being
   * reported while the blind is moving.
   */
  private boolean isAnimated;

  public CFBlindControlImpl(String appType, int appId, ApplicationFactory appFactory) {
    super(appType, appId, appFactory);
  }

  protected void extractConfigProperties() {
    // Read with bounds 1 and 3 and a default of 1.
    feedbackType = getByte("STATE_FEEDBACK_TYPE", FEEDBACK_TYPE_1BIT,
        FEEDBACK_TYPE_1BYTE, FEEDBACK_TYPE_1BIT);

    // Defaults to percent format. The 0-255 format reads VALUE_MIN and VALUE_MAX (defaults 0 and
    // 255); the percent format reads DISPLAY_MIN and DISPLAY_MAX (defaults 0 and 100).
    valueFormat = getByte("$DP3_VALUE_FORMAT", VALUE_FORMAT_255, VALUE_FORMAT_PERCENTS,
        VALUE_FORMAT_PERCENTS);
    if (valueFormat == VALUE_FORMAT_255) {
      valueMin = getInt("VALUE_MIN", 0);
      valueMax = getInt("VALUE_MAX", 255);
    } else {
      valueMin = getByte("DISPLAY_MIN", (byte) 0);
      valueMax = getByte("DISPLAY_MAX", (byte) 100);
    }

    // Read with bounds 1 and 2. Value 1, which is also the default, makes the icon animated.
    isAnimated = getByte(BUTTON_ICON_TYPE, BUTTON_ICON_DEFAULT, BUTTON_ICON_DEFAULT + 1,
        BUTTON_ICON_DEFAULT) == 1;
  }

  /**
   * Rebuilds the state from stored data point values, starting with the wind alarm from DP2. If
   * STATE_FEEDBACK_TRIGGERED is false, the state is set to halfway and no feedback point is read.
   */
  protected void getValuesFromDataPoints() {
    fireWindAlarm(((Boolean) getDataPointValue(2, Boolean.FALSE)).booleanValue());
    if (getBoolean("STATE_FEEDBACK_TRIGGERED", false) == false) {
      fireStateChanged(STATE_HALFWAY);
    } else {
      if (feedbackType == FEEDBACK_TYPE_1BYTE) {
        handleRequest0(3, getDataPointValue(3, new Integer(0)));
      } else if (feedbackType == FEEDBACK_TYPE_1BIT) {
        handleRequest0(4, getDataPointValue(4, Boolean.FALSE));
      } else if (feedbackType == FEEDBACK_TYPE_2x1B) {
        // DP4 is stored first so that the single DP5 call evaluates both bits. With the defaults
        // (DP4 true, DP5 false), the result is open.
        lastDP4Value = ((Boolean) getDataPointValue(4, Boolean.TRUE)).booleanValue();
        handleRequest0(5, getDataPointValue(5, Boolean.FALSE));
      }
    }
  }

  /**
   * Ids above 6 are logged and dropped. DP0 to DP2 are handled for every feedback type, but DP3 to
   * DP5 only for the configured type; for example, DP3 is ignored under 1-bit feedback.
   */
  protected void handleRequest0(int dpId, Object data) {
    if (dpId > 6) {
      debug("Unknown data point: " + dpId);
      return;
    }
    if (dpId == 0) {
      fireMovementStarted(((Boolean) data).booleanValue());
    }
    if (dpId == 1) {
      fireMovementStopped(((Boolean) data).booleanValue());
    }
    if (dpId == 2) {
      fireWindAlarm(((Boolean) data).booleanValue());
    }
    if (feedbackType == FEEDBACK_TYPE_1BYTE && dpId == 3) {
      int position = ((Number) data).intValue();
      firePositionChanged(position);
      // Example with the percent range 0-100: 100 or more is closed, 0 or less is open, and 40 is
      // halfway.
      if (position >= valueMax) {
        fireStateChanged(STATE_CLOSED);
      } else if (position <= valueMin) {
        fireStateChanged(STATE_OPEN);
      } else {
        fireStateChanged(STATE_HALFWAY);
      }
    }
    if (feedbackType == FEEDBACK_TYPE_1BIT && dpId == 4) {
      boolean position = ((Boolean) data).booleanValue();
      // A true bit means closed, and false means open.
      if (position) {
        fireStateChanged(STATE_CLOSED);
      } else {
        fireStateChanged(STATE_OPEN);
      }
    }
    if (feedbackType == FEEDBACK_TYPE_2x1B && (dpId == 4 || dpId == 5)) {
      if (dpId == 4) {
        lastDP4Value = ((Boolean) data).booleanValue();
      } else if (dpId == 5) {
        lastDP5Value = ((Boolean) data).booleanValue();
      }
      // DP4 true with DP5 false is open, DP4 false with DP5 true is closed, both false is halfway,
      // and both true is unknown.
      if (lastDP4Value == true && lastDP5Value == false) {
        fireStateChanged(STATE_OPEN);
      } else {
        if (lastDP4Value == false && lastDP5Value == true) {
          fireStateChanged(STATE_CLOSED);
        } else if (lastDP4Value == false && lastDP5Value == false) {
          // With an animated icon, both bits false keeps the previous state until the blind stops
          // moving.
          if (getMovingDirection() == MOVING_STOPPED || !isAnimated)
            fireStateChanged(STATE_HALFWAY);
        } else {
          fireStateChanged(STATE_UNKNOWN);
        }
      }
    }
  }

  /**
   * Stores the state and then notifies the listeners. Reaching open or closed also resets both
   * direction fields to stopped, because an end position ends any movement. Masking with 0xff
   * leaves the state values 1 to 4 unchanged.
   */
  private void fireStateChanged(int state) {
    this.state = state;
    if ((state & 0xff) == STATE_OPEN || (state & 0xff) == STATE_CLOSED) {
      lastDirection = MOVING_STOPPED;
      direction = MOVING_STOPPED;
    }
    // The listener count is read once before the loop. The cast relies on isListenerOk, which
    // accepts only CFBlindControlListener instances.
    if (super.listeners != null) {
      int size = super.listeners.size();
      for (int i = 0; i < size; ++i)
        ((CFBlindControlListener) super.listeners.get(i)).stateUpdated(this, state);
    }
  }

  private void firePositionChanged(int position) {
    this.position = position;
    if (super.listeners != null) {
      int size = super.listeners.size();
      for (int i = 0; i < size; ++i) {
        ((CFBlindControlListener) super.listeners.get(i)).positionUpdated(this, position);
      }
    }
  }

  /**
   * Sets only the current direction; lastDirection is updated when the movement stops.
   */
  private void fireMovementStarted(boolean moveDown) {
    direction = ((moveDown) ? MOVING_DOWN : MOVING_UP);
    if (super.listeners != null) {
      int size = super.listeners.size();
      for (int i = 0; i < size; ++i) {
        ((CFBlindControlListener) super.listeners.get(i)).movementStarted(this, moveDown);
      }
    }
  }

  /**
   * Records the stopped direction as lastDirection and clears the current direction.
   */
  private void fireMovementStopped(boolean moveDown) {
    lastDirection = ((moveDown) ? MOVING_DOWN : MOVING_UP);
    direction = MOVING_STOPPED;
    if (super.listeners != null) {
      int size = super.listeners.size();
      for (int i = 0; i < size; ++i) {
        ((CFBlindControlListener) super.listeners.get(i)).movementStopped(this, moveDown);
      }
    }
  }

  private void fireWindAlarm(boolean alarm) {
    windAlarm = alarm;
    if (super.listeners != null) {
      int size = super.listeners.size();
      for (int i = 0; i < size; ++i)
        ((CFBlindControlListener) super.listeners.get(i)).windAlarmUpdated(this, alarm);
    }
  }

  /**
   * Seven data points, ids 0 to 6, matching the bound checked in handleRequest0.
   */
  protected int getMaxDataPointsForState() {
    return 7;
  }

  /**
   * Only the state points of the configured feedback type are required: 1-byte needs DP3, 1-bit
   * needs DP4, and 2x1-bit needs DP4 and DP5. Every other id is always needed.
   */
  protected boolean needsDataPointForState(int dpId) {
    if (dpId == 3 || dpId == 4 || dpId == 5) {
      if (feedbackType == FEEDBACK_TYPE_1BYTE) {
        if (dpId != 3) {
          return false;
        }
      }
      if (feedbackType == FEEDBACK_TYPE_1BIT) {
        if (dpId != 4) {
          return false;
        }
      }
      if (feedbackType == FEEDBACK_TYPE_2x1B && dpId == 3) {
        return false;
      }
    }
    return true;
  }

  public boolean getWindAlarm() {
    return windAlarm;
  }

  public int getBlindState() {
    return state;
  }

  public int getBlindPosition() {
    return position;
  }

  public int getMovingDirection() {
    return direction;
  }

  public int getLastMovingDirection() {
    return lastDirection;
  }

  protected boolean isListenerOk(CFControlFrameListener listener) {
    return listener instanceof CFBlindControlListener;
  }

  protected int getEnabledFlag() {
    return 6;
  }

  /**
   * Passes DP0 false (up) to handleRequest as well as sending it. moveDown does the same with
   * true.
   */
  public void moveUp() {
    handleRequest(0, Boolean.FALSE);
    sendRequest(0, Boolean.FALSE);
  }

  public void moveDown() {
    handleRequest(0, Boolean.TRUE);
    sendRequest(0, Boolean.TRUE);
  }

  /**
   * Stops by sending a step in the current direction. When the blind is already stopped, nothing
   * is sent.
   */
  public void stopMovement() {
    if (direction == MOVING_DOWN) {
      stepDown();
    } else if (direction == MOVING_UP) {
      stepUp();
    }
  }

  /**
   * Sets the local state to stopped, with lastDirection up, before sending DP1 false. stepDown
   * mirrors this with true.
   */
  public void stepUp() {
    fireMovementStopped(false);
    sendRequest(1, Boolean.FALSE);
  }

  public void stepDown() {
    fireMovementStopped(true);
    sendRequest(1, Boolean.TRUE);
  }
}
