package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.gui.util.InterruptableJob;

import java.util.Dictionary;
import java.util.Enumeration;

public interface ApplicationContext {

  /**
   * Returns the base application if this application is used by another one. If
   * this application is not used by another one (e.g. it is launched from
   * MBStore) this method returns <code>null</code>.
   * 
   * @return the base instance of this application or <code>null</code> if
   *         there is none base ApplicationService but the given one.
   */
  ApplicationService getApplicationService();

  /**
   * Looks up the application service with the given type and instance id.
   */
  ApplicationService getApplicationService(String type, int applicationId);

  /**
   * Returns an user-defined character GUI of this application.
   * 
   * @return an user-defined character of this application ot <code>null</code>,
   *         if it is not specified.
   */
  ApplicationGUI getApplicationGUI();

  /**
   * Returns a compact GUI if it is defined in the application package or
   * <code>null</code> otherwise.
   * 
   * @return Compact GUI or <code>null</code>.
   */
  ApplicationGUI getCompactApplicationGUI();

  /**
   * Named attributes kept by this context, with the usual dictionary-style get, list, remove and
   * set.
   */
  Object getAttribute(String name);

  Enumeration getAttributeNames();

  void removeAttribute(String name);

  void setAttribute(String name, Object value);

  /**
   * Properties passed in when this application was activated, such as GUI hints.
   */
  Dictionary getActivationProperties();

  /**
   * Asks the shell to switch to the GUI of the given application; the result tells whether the
   * request was taken.
   */
  boolean requestApplicationGUI(String type, int appId);

  /**
   * Like requestApplicationGUI, but returns an operation that the caller starts and launches
   * itself.
   */
  ApplicationSwitchingOperation prepareApplicationGUISwitching(String type,
      int appId);

  boolean requestApplicationGUI(String type, int appId,
      Dictionary activationProperties);

  ApplicationSwitchingOperation prepareApplicationGUISwitching(String type,
      int appId, Dictionary activationProperties);

  /**
   * The pausing flag is passed on together with the full screen state.
   */
  void switchFullScreenMode(boolean onOff, boolean pausing);

  void resetInactivityTimer();

  /**
   * 
   * @param job
   * @param timeout
   *          in seconds
   * @param title
   * @param msg
   */
  void jobWaitDialog(InterruptableJob job, int timeout, String title, String msg);

  /**
   * 
   * @param job
   * @param timeout
   *          in seconds
   * @param title
   * @param msg
   * @param blank
   */
  void jobWaitDialog(InterruptableJob job, int timeout, String title,
      String msg, KComponent blank);

  /**
   * Runs the given runnable under access control; the second form can wait until the current
   * application has been deactivated first.
   */
  void accessControlOperation(AccessControlRunnable r);

  void accessControlOperation(AccessControlRunnable r,
      boolean waitForCurrentAppDeactivation);

  /**
   * Builds a GUI for the given service; character takes one of the ApplicationGUIFactory character
   * constants.
   */
  ApplicationGUI createApplicationGUI(ApplicationService instance);

  ApplicationGUI createApplicationGUI(ApplicationService instance, int character);

  /**
   * Reports whether the given application GUI is active.
   */
  void setActivityState(boolean activityState, ApplicationGUI appGUI);

  /**
   * Pause the screen saver.
   * <p>
   * As long as this application context is alive the screen saver is paused.
   */
  void pauseScreenSaver();
  
  /**
   * Shows the GUI of the application. If the application is a conatiner application,
   * it requests the application delegated by the caller.
   * 
   * @param type
   * @param appId
   * @param activationProperties
   */
  void showApplicationGUI(String type, int appId, Dictionary activationProperties);
  
  /**
   * @return true, if the application GUI is visible and active.
   */
  boolean isApplicationWindowActive();
}
