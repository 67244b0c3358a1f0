/*
 * Stand-in for the maker's SMTP exception (com.zalnoren.mbs.services.mailclient.smtp): an SMTP
 * server's error reply with its code.
 */
package com.zalnoren.mbs.services.mailclient.smtp;

public class SMTPException extends Exception {

  private final int errorCode;

  public SMTPException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
