/*
 * Pairs a message meant for the log with a resource key, and turns that key into display text from
 * the SYSTEM resource type.
 */
package com.zennotec.cp.app.gui.additional.camera;

import com.zalnoren.util.resprovider.ResourceProvider;

/**
 * It is the camera error.
 */
public class CameraError {
  private final String loggedMessage;
  private final String messageKey;
  private static final String[] resTypes = {"SYSTEM"};

  protected CameraError(final String loggedMessage, final String messageKey) {
    this.loggedMessage = loggedMessage;
    this.messageKey = messageKey;
  }

  public String getLoggedMessage() {
    return loggedMessage;
  }

  public String localizeSystemMessage(final ResourceProvider provider) {
    String value = provider.getString(resTypes, messageKey);
    // A result identical to the key counts as a miss, so the Default entry is tried, then the
    // fixed placeholder.
    if (value == messageKey) {
      value = provider.getString(resTypes, "Default");
      if (value == "Default") {
        value = "<Text>";
      }
    }
    return value;
  }
}
