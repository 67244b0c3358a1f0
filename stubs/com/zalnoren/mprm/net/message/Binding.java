/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): a
 * listening end made by CommunicationService.bind.
 */
package com.zalnoren.mprm.net.message;

public interface Binding {

  /** Stops listening and closes the connections accepted through it. */
  public void close();
}
