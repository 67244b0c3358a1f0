/*
 * Stand-in for the maker's session exception (com.zalnoren.mbs.services.iconnection): opening a
 * session with a server failed; getException is what failed (an IOException, or the protocol's
 * exception when the server refused).
 */
package com.zalnoren.mbs.services.iconnection;

public class SessionException extends Exception {

  private final Exception exception;

  public SessionException(Exception exception) {
    super(exception == null ? null : exception.getMessage());
    this.exception = exception;
  }

  public Exception getException() {
    return exception;
  }
}
