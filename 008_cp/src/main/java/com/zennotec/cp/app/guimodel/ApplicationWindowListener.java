package com.zennotec.cp.app.guimodel;

/**
 * Receives lifecycle callbacks for an application window.
 */
public interface ApplicationWindowListener {
  
  /**
   * The application window has been opened
   */
  void windowOpened();
  
  /**
   * The application window is closing. After being notified the Application doesn't
   * need to dispose any AWT componenets. This is done by the ApplicationContext.
   */
  void windowClosing();
  
  /**
   * The application window has been activated.
   */
  void windowActivated();
  
  /**
   * The application window has been deactivated.
   */
  void windowDeactivated();
}
