/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): one
 * typed message; an outgoing one is written to getOutput and sent, an incoming one read from
 * getInput.
 */
package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {

  public DataOutputStream getOutput();

  public DataInputStream getInput();

  /** @return the message type the handlers are chosen by */
  public String getType();

  /**
   * Sends the message.
   *
   * @return the peer's response if the message was created to wait for one, else null
   */
  public Message send() throws IOException;
}
