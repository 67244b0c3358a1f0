/*
 * Extends push buttons with a button type (switch, value or scene) and numbered scene commands:
 * start, save and a query for whether a scene is activated. The activated flags are 1 and 0.
 */
package com.zennotec.cp.app.cf;

public interface CFPushButton1 extends CFPushButton {
  public static final String SWITCH = "SWITCH";
  public static final String VALUE = "VALUE";
  public static final String SCENE = "SCENE";

  public String getButtonType();

  public void startScene(int sceneNumber);

  public void saveScene(int sceneNumber);

  public static final int SCENE_ACTIVATED = 1;
  public static final int SCENE_DEACTIVATED = 0;

  public boolean isSceneActivated(int sceneNumber);
}
