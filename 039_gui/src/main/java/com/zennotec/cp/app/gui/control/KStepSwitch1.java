/*
 * Switch control whose main button either animates as a fan through steps or toggles between two
 * states, with a step range running from 0 to the maximum given to setMaxSteps. Clicks on the main
 * button become on/off actions, while all other events go to the plus/minus parent.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class KStepSwitch1 extends KPlusMinusControl {
  public KStepSwitch1(int numCols, boolean animate) {
    this(numCols, animate, true);
  }

  protected KStepSwitch1(int numCols, boolean animate, boolean populate) {
    super(numCols, animate, KSkinManager.getColor("ControlFrame", "Function Line Neutral"), populate);
  }

  public int getType() {
    return 7;
  }
  
  protected KPushButton createMainButton() {
    // With icon animation the button is a fan; otherwise it is a button with two states.
    return iconAnimation ? new KFanButton() : new KMultiStateButton(2);
  }

  public void setMainButtonValue(double value) {
    // A fan shows the value rounded half up, so 2.6 becomes step 3. The two-state button shows
    // state 0 only for exactly 0.0 and state 1 for any other value, including negatives.
    if (button instanceof KFanButton) {
      ((KFanButton) button).setStep((int) (value + 0.5));
    } else if (value == 0.0) {
      ((KMultiStateButton) button).setState(0);
    } else {
      ((KMultiStateButton) button).setState(1);
    }
  }
  
  public void setMaxSteps(int steps) {
    setRange(0.0, steps);
  }
  
  public int getSteps() {
    return (int) maxValue;
  }
  
  protected KAction mapActionEvent(int type, KAction action) {
    if (action.getSource() == button) {
      // The action is the opposite of the current state: an activated control emits ACTION_OFF.
      return new KAction(this, 
          isActivated() ? KAction.ACTION_OFF : KAction.ACTION_ON);
    } else {
      return super.mapActionEvent(type, action);
    }
  }
  
  // no state display
  public void setStateValue(double state) {
  }

}
