/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): a
 * link to a peer, opened by CommunicationService.openConnection or accepted through a Binding.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {

  /**
   * @param type the message type the peer's handlers are chosen by
   * @param response true if send() waits for and returns the peer's response
   */
  public Message createMessage(String type, boolean response) throws IOException;

  /**
   * Opens a channel to the peer, whose handlers of the type get it through openChannel (the
   * remote management side's call).
   */
  public Channel openChannel(String type) throws IOException;

  /** @return the IP address of the peer */
  public String getAddress();

  /** @return the URL "tcp://host:port" of the peer */
  public String getURL();

  /** @return true once the connection is closed, by either side */
  public boolean isClosed();

  public void close();
}
