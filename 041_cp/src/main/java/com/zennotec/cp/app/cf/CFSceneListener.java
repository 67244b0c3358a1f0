/*
 * Push button listener that is also told when a scene number is saved.
 */
package com.zennotec.cp.app.cf;

public interface CFSceneListener extends CFPushButtonListener {
  public void sceneSaved(CFPushButton pushButton, int scene);
}
