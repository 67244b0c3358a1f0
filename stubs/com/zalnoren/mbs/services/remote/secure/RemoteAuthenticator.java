/*
 * Stand-in for the maker's remote access check (com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator):
 * asked before each call of a remote service whose "service.secure.custom" property names it.
 */
package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RemoteAuthenticator {

  /**
   * @return true when the call may go on, false when the caller gets an error reply
   */
  boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String servicePid,
      String method) throws IOException;
}
