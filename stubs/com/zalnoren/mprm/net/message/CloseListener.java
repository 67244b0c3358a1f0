/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): a
 * message handler that also implements this is told when a connection it served is closed.
 */
package com.zalnoren.mprm.net.message;

public interface CloseListener {

  public void connectionClosed(Connection connection, int reason);
}
