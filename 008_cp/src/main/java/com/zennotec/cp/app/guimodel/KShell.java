package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.sys.config.StateNode;

import java.io.File;
import java.io.PrintStream;
import java.util.Dictionary;

/**
 * Declares the private interface of the MBS CP Shell. Usually it would never be
 * exposed to the outside world. The Interface May be used only by the
 * implementing instance of ShellApplicationGUI and Lock through the ShDataHub.
 * Other methods within the libraries may be method calls directly on this
 * interface.
 * 
 */

public interface KShell {

  /*
   * Propgation of the application switching event to the underlying application
   */
  public final static String TOPIC_APP_SWITCHED = "com/zennotec/app/switched";

  /**
   * Indicates whether the shell is running in preview mode.
   */
  boolean isPreviewMode();

  /**
   * 
   * Hides the Control Frame.
   * 
   */
  void hideComfortPanelWindow();

  /**
   * Shows and activates the Control Frame.
   * 
   */
  void showComfortPanelWindow();

  /**
   * Switches on the panel identification LEDs.
   */
  void identifyPanel();

  /**
   * Switches on the panel identification LEDs for the specified duration (in
   * seconds
   */
  void identifyPanel(int duration);

  /**
   * Display the welcome screen. This is done after closing the current
   * application GUI.
   */
  void showWelcomeScreen();

  /**
   * Shows the GUI of the given application; the second form also passes activation properties.
   */
  void showApplicationGUI(String apptype, int appId);

  void showApplicationGUI(String apptype, int appId, Dictionary activationProperties);

  /**
   * Returns the current active application GUI that is currently displayed on
   * the screen.
   * 
   * @return the active application GUI or null if e.g. only the welcome Screen
   *         is currently displayed
   */
  ApplicationGUI getActiveApplicationGUI();

  /**
   * Returns the instance of the Shell Application GUI. This is used to
   * communicate between different shell-pages.
   */
  ApplicationGUI getShellApplicationGUI();

  /**
   * Enter and exit calls are meant to be used in pairs around a clean-lock period.
   */
  void enterCleanLock();

  void exitCleanLock();

  /**
   * Screen coordinates of pointer input fed into the shell.
   */
  void mousePress(int x, int y);

  void mouseRelease(int x, int y);

  /**
   * type distinguishes the kind of touch event.
   */
  void mouseTouch(int x, int y, int type);

  /**
   * stx and sty are taken together with status; what they mean is decided by the implementation.
   */
  void mouseMove(int x, int y, int stx, int sty, int status);

  void mouseDrag(int x, int y);

  /**
   * Returns a reference to the state maintained by a role-aware node. The arg1
   * identifies the appType and arg2 the instanceId. The 0/0 combination is
   * reserved for the shell itself as the "initiator" of the communications. The
   * Shell always needs READWRITE access for consistency considerations.
   * 
   * @param appType
   * @param appId
   * @return a reference to the state of the application node.
   */
  StateNode getStateNode(String appType, int appId);

  /**
   * Creates a snapshot of the current state of the Shell and passes it to the
   * Framework for further processing. Most typically this is to cause the
   * written snapshot to be uploaded to the MBS BM or somewhere else for further
   * analysis.
   * 
   * @param out
   *          a stream to be used to print out a text representation of the
   *          snapshot.
   * @return the File instance where the snapshot has been written on successful
   *         completion or <code>null</code> otherwise. In order to conserve
   *         flash memory only a limited number of snapshots are typically
   *         kept-around.
   */
  File createSnapshot(PrintStream out);

  /**
   * Creates a screenshot of the current screen.
   * 
   * @param file
   *          the file the screenshot is written to.
   * @return <code>true</code> on success and <code>false</code> otherwise.
   */
  boolean createScreenshot(File file) throws Exception;

  /**
   * Creates a file in the storage area equivalaent to the output of
   * ThreadMXBean.findMonitorDeadlockedThreads(). The file is named
   * "threads.dump"
   * 
   * @return <code>true</code> on success and <code>false</code> otherwise.
   */
  boolean createThreadsFile();

  /**
   * enable or disable a plugin in the statusbar.
   * 
   * @param pluginId
   * @param raised
   */
  void setStatusBarPluginRaised(int pluginId, boolean raised);

  /**
   * Used to verify that a text can be used as a menu button label.
   * 
   * @param text
   *          the string denoting the button label.
   * @param userMade
   *          <code>true</code> if this an user-created menu item too gauge
   *          accordingly whether a given menu label can be accepted.
   * @return <code>true</code> the text can be used without problems,
   *         <code>false</code> otherwise.
   * 
   */
  boolean checkControlFrameTextWidth(String text, boolean userMade, int maxWidth);
  
  /**
   * Like checkControlFrameTextWidth, but for bubble labels and without a caller-given width.
   */
  boolean checkBubbleTextWidth(String text, boolean userMade);
  
}
