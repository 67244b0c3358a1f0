/*
 * Carries the error number and text of one SQI inband error; SQIHandler unpacks both strings and
 * passes them separately to each registrar's notify_InbandError.
 */
package com.zennotec.cp.app.energy.core.comm;

/**
 * This class represents a SQI inband error frame.<br>
 */
public class InbandErrorFrame {

  private String internalErrorNumber;

  private String internalErrorText;

  public InbandErrorFrame(String internalErrorNumber, String internalErrorText) {
    super();
    this.internalErrorNumber = internalErrorNumber;
    this.internalErrorText = internalErrorText;
  }

  public String getInternalErrorNumber() {
    return internalErrorNumber;
  }

  public String getInternalErrorText() {
    return internalErrorText;
  }
}
