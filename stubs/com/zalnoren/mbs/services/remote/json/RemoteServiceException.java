/*
 * Stand-in for the maker's JSON remote service error
 * (com.zalnoren.mbs.services.remote.json.RemoteServiceException): an error with a response code
 * for the remote client.
 */
package com.zalnoren.mbs.services.remote.json;

public class RemoteServiceException extends Exception {

  private int responseCode;

  public RemoteServiceException(String message, int responseCode) {
    super(message);
    this.responseCode = responseCode;
  }

  public int getErrorCode() {
    return responseCode;
  }
}
