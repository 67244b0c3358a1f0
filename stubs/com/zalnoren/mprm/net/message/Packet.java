/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): the
 * response to an incoming message, filled by the MessageHandler.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Packet {

  /** Starts the response message of the given type. */
  public Message beginMessage(String type) throws IOException;
}
