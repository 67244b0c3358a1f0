package com.zennotec.cp.app.guimodel;

public interface NotificationConstants {

  /**
   * Requests the shell to display an information bubble to the user. The interaction of
   * the shell with the bubble is not blocking on interaction. It is usually accompanied
   * by the special hint LED of the comfort panel.
   * 
   */
  final static int NOTIFICATION_TYPE_NOTE = 0;

  /**
   * Requests the shell to display a warning bubble to the user. The bubble immediately
   * switches on the error hint LED of the comfort panel. Upon dismissal of that bubble
   * the colour is changed to signal that there has been an even without a matching LED
   * though. The interaction of the shell with the bubble is blocking. In this case it is
   * not the ExecutorService thread which is blocked but the screensaver mechanism alone.
   * 
   */
  final static int NOTIFICATION_TYPE_WARNING1 = 1;

  /**
   * Requests the shell to display a warning bubble to the user, while at the same time
   * it informs the systemWarning datapoint that a new warning has been issued. The type
   * of bubble is identical to type 1, whereby the LED colour is different.
   * 
   */
  final static int NOTIFICATION_TYPE_WARNING2 = 2;

  /**
   * Requests the shell to display an alarm bubble to the user. The bubble immediately
   * switches the alarm hint LED of the comfort panel, as well as when dismissed. The
   * interaction of the shell with the bubble is blocking on interaction or timeout. See
   * warning.
   * 
   */
  final static int NOTIFICATION_TYPE_ALARM = 3;
}
