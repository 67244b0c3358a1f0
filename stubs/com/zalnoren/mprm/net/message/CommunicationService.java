/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): the
 * platform service that listens on and connects to "tcp://host:port" URLs and hands incoming
 * messages to MessageHandlers by message type. Handlers are registered here or as OSGi services
 * of MessageHandler with the property "mprm.message.type". Implemented in the tcp sub-package.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface CommunicationService {

  /**
   * Listens on the URL "tcp://host:port"; an empty host means the address that the setting
   * "mprm.bind.address" names (default 127.0.0.1).
   */
  public Binding bind(String url) throws IOException;

  /** Connects to the URL "tcp://host:port". */
  public Connection openConnection(String url) throws IOException;

  public void registerMessageHandler(MessageHandler handler, String[] types);

  public void unregisterMessageHandler(MessageHandler handler);
}
