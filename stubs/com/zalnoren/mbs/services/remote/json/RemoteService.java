/*
 * Stand-in for the maker's JSON remote service (com.zalnoren.mbs.services.remote.json.RemoteService):
 * a service whose exported methods the JSON-RPC servlet (see Activator) calls.
 */
package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public interface RemoteService {

  /**
   * Runs the method with its parameters for the request; the result is written as JSON.
   */
  Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception;
}
