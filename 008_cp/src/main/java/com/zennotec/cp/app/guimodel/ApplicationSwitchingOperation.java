package com.zennotec.cp.app.guimodel;

/**
 * A two-step application switch: start() returns a status code, and launch() shows the GUI.
 * Negative codes mean the switch did not happen, and positive codes mean it was accepted.
 */
public interface ApplicationSwitchingOperation {

  /**
   * Codes from -5 to -1 are failure reasons; 1 and 2 are the accepted forms.
   */
  public final static int APPLICATION_REQUEST_OUT_OF_DATE = -5;
  public final static int APPLICATION_REQUEST_TIMEOUT = -4;
  public final static int APPLICATION_REQUEST_NO_ACCESS = -3;
  public final static int APPLICATION_REQUEST_INTERRUPTED = -2;
  public final static int APPLICATION_REQUEST_IGNORED = -1;
  public final static int APPLICATION_REQUEST_ACCEPTED = 1;
  public final static int APPLICATION_REQUEST_AUTO_ACCEPTED = 2;
  /**
   * Property key under which a request status code is stored.
   */
  public final static String APPLICATION_REQUEST_STATUS_PROP = "APPLICATION_REQUEST_STATUS_PROP";

  /**
   * Event topic used when a switch operation has started.
   */
  public static final String OPERATION_STARTED_TOPIC =
      "com/zennotec/shell/appswitchoperation/started";

  /**
   * Starts the application switching.
   * 
   * @return the status of the switching request.
   */
  int start();

  /**
   * Schedules the physical launch of the application GUI. The actual UI launching
   * can be done immediately in the same thread ad this method is called or be done
   * deferred by posting an event to the Shells's Event Queue depending on context.
   * 
   */
  void launch();

  /**
   * Request the application switching operation to be cancelled.
   */
  void interrupt();
}
