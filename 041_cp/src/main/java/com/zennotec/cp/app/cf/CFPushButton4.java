/*
 * Push button that adds start, save, stop and pause commands for its scene.
 */
package com.zennotec.cp.app.cf;

public interface CFPushButton4 extends CFPushButton {
  public void startScene();
  public void saveScene();
  public void stopScene();
  public void pauseScene();
}
