/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message):
 * implemented by the code that handles one or more message types.
 */
package com.zalnoren.mprm.net.message;

public interface MessageHandler {

  /**
   * Handles an incoming message; a message begun on the response packet is sent back to the peer
   * when the message waits for a response.
   */
  public void processMessage(Connection connection, Message message, Packet response);

  /** Takes over a channel that the peer opened for a message type of this handler. */
  public void openChannel(Connection connection, Channel channel);
}
