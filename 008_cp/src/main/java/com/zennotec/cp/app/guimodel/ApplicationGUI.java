package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.sys.config.CPState;

import java.util.Dictionary;

/**
 * ApplicationGUI represents the GUI Model of a container application. It is
 * mainly ued by the shell.
 */
public interface ApplicationGUI extends CPState {

  /**
   * Return device UI representation of the application's standard user
   * interface.
   * 
   * @return the user interface of this application.
   */
  KComponent getUI();

  /**
   * GUIs of applications nested in this container.
   */
  ApplicationGUI[] getChildren();

  /**
   * Called by shell after sending <code>KEvent.DEACTIVATE_EVENT</code> to
   * application's GUI.
   * 
   */
  void deactivate();

  /**
   * 
   * @param accessLevel
   *          the new access level
   */
  void accessLevelChanged(int accessLevel);
  
  /**
   * Shows the GUI of the application.
   *  
   * @param activationProperties
   *          a Dictionary instance containing GUI properities e.g. FULLSCREEN etc
   *          or null
   */
  void showApplicationGUI(Dictionary activationProperties);
}
