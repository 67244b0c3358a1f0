/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): a raw
 * byte stream between two peers, opened by the remote side for one message type.
 */
package com.zalnoren.mprm.net.message;

import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {

  public InputStream getInputStream();

  public OutputStream getOutputStream();

  public void close();
}
