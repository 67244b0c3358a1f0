/*
 * Stand-in for the maker's JSON-RPC host (com.zalnoren.mbs.services.remote.json): serves the
 * registered RemoteService services at /json-rpc of the HTTP service. A call is a POST of
 * {"id": .., "method": "<service.pid>.<method>", "params": [..]}; the method must be one of the
 * service's "remote.exported.methods" ("<pid>/<method>"). The RemoteAuthenticator whose
 * service.pid the service's "service.secure.custom" names is asked first. The reply is
 * {"id": .., "result": ..} or {"id": .., "error": {"code": .., "message": ..}}. The host's own
 * configuration (pid mbs.remote.json-rpc) is made at its start when ConfigAdmin has none.
 */
package com.zalnoren.mbs.services.remote.json;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends HttpServlet implements BundleActivator {

  public static final String ALIAS = "/json-rpc";

  private BundleContext bc;
  private ServiceTracker http;

  public void start(final BundleContext bc) throws IOException {
    this.bc = bc;
    ServiceReference cm = bc.getServiceReference(ConfigurationAdmin.class.getName());
    if (cm != null) {
      Configuration c = ((ConfigurationAdmin) bc.getService(cm)).getConfiguration("mbs.remote.json-rpc", null);
      if (c.getProperties() == null) {
        c.update(new Hashtable());
      }
      bc.ungetService(cm);
    }
    http = new ServiceTracker(bc, HttpService.class.getName(), null) {
      public Object addingService(ServiceReference ref) {
        HttpService service = (HttpService) bc.getService(ref);
        try {
          service.registerServlet(ALIAS, Activator.this, null, null);
        } catch (Exception e) {
          System.err.println("[json-rpc] Cannot register " + ALIAS + ": " + e);
        }
        return service;
      }

      public void removedService(ServiceReference ref, Object service) {
        try {
          ((HttpService) service).unregister(ALIAS);
        } catch (IllegalArgumentException e) {
          // already gone
        }
        bc.ungetService(ref);
      }
    };
    http.open();
  }

  public void stop(BundleContext bc) {
    http.close();
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JSONObject reply = new JSONObject();
    try {
      Reader in = new InputStreamReader(request.getInputStream(), "UTF-8");
      JSONObject call = new JSONObject(new JSONTokener(in));
      reply.put("id", call.opt("id"));
      String name = call.getString("method");
      int dot = name.lastIndexOf('.');
      String pid = name.substring(0, Math.max(0, dot));
      String method = name.substring(dot + 1);
      JSONArray params = call.optJSONArray("params");
      ServiceReference ref = find(RemoteService.class, pid);
      if (ref == null || !exported(ref, pid + "/" + method)) {
        throw new RemoteServiceException("unsupported: " + name, -32601);
      }
      Object secure = ref.getProperty("service.secure.custom");
      if (secure != null) {
        ServiceReference authRef = find(RemoteAuthenticator.class, secure.toString());
        RemoteAuthenticator auth = authRef == null ? null : (RemoteAuthenticator) bc.getService(authRef);
        if (auth == null || !auth.handleSecurity(request, response, pid, method)) {
          throw new RemoteServiceException("access denied: " + name, 401);
        }
      }
      RemoteService service = (RemoteService) bc.getService(ref);
      try {
        Object result = service.handleRequest(method, params == null ? new JSONArray() : params, request);
        reply.put("result", result == null ? JSONObject.NULL : JSONObject.wrap(result));
      } finally {
        bc.ungetService(ref);
      }
    } catch (RemoteServiceException e) {
      reply.put("error", new JSONObject().put("code", e.getErrorCode()).put("message", String.valueOf(e.getMessage())));
    } catch (Exception e) {
      reply.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e.getMessage())));
    }
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(reply.toString());
  }

  private ServiceReference find(Class type, String pid) throws InvalidSyntaxException {
    ServiceReference[] refs = bc.getServiceReferences(type.getName(), "(service.pid=" + pid + ")");
    return refs == null ? null : refs[0];
  }

  private static boolean exported(ServiceReference ref, String method) {
    Object methods = ref.getProperty("remote.exported.methods");
    return methods instanceof String[] && Arrays.asList((String[]) methods).contains(method);
  }
}
