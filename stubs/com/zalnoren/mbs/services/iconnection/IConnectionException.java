/*
 * Stand-in for the maker's connection exception (com.zalnoren.mbs.services.iconnection): a
 * connection failed; the cause is the transport's exception.
 */
package com.zalnoren.mbs.services.iconnection;

public class IConnectionException extends Exception {

  public IConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
