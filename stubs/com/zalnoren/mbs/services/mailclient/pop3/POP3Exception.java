/*
 * Stand-in for the maker's POP3 exception (com.zalnoren.mbs.services.mailclient.pop3): a POP3
 * server's error reply (no cause), or a transport failure (with its cause).
 */
package com.zalnoren.mbs.services.mailclient.pop3;

public class POP3Exception extends Exception {

  public POP3Exception(String message) {
    super(message);
  }

  public POP3Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
