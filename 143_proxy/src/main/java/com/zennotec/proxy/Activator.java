/*
 * Installs an HTTP URL handler in an OSGi framework: start builds a ProxyHandlerServiceImpl and
 * registers it as a URLStreamHandlerService for the "http" protocol, then opens a test connection
 * to localhost and logs which connection class answered it. stop undoes the registration, so it
 * expects start to have registered successfully.
 */
package com.zennotec.proxy;

import com.zalnoren.util.ref.Log;

import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

public class Activator implements BundleActivator {
  private Log log;
  private ProxyHandlerServiceImpl httpHandler;
  private ServiceRegistration httpHandlerRegistration; 
  
  /* (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    log = new Log(context);
    log.setDebug(true);
    try {
      httpHandler = new ProxyHandlerServiceImpl(log);
      registerServices(context);
    } catch (Throwable t) {
      String message = "Cannot install HTTP Proxy Handler!";
      log.error(message, t);
      // Rethrowing makes the framework treat the bundle start as failed, while the cause is kept
      // only in the log.
      throw new RuntimeException(message+", see error log");
    } finally {
      // Runs whether or not registration succeeded; openConnection alone does not contact the
      // host, so the network is touched only when the debug property below is true.
      URL u = new URL("http://localhost");
      URLConnection test = u.openConnection();
      String debugMessage = "Current HTTP connection: "+test;
      log.debug(debugMessage, null);
      try {
        if (Boolean.getBoolean("handler.http.proxy.debug")) {
          test.getInputStream();
        }
      } catch (Throwable t2) {
        t2.printStackTrace();
      }
    }
  }
  
  private void registerServices(BundleContext bCtx) throws Exception {
    // The ranking of 0 and the protocol list tell the OSGi URL handler service to route "http"
    // URLs to this handler.
    Hashtable httpHandlerProps = new Hashtable(2);
    httpHandlerProps.put(org.osgi.framework.Constants.SERVICE_RANKING,
        new Integer(0));
    httpHandlerProps.put(
        URLConstants.URL_HANDLER_PROTOCOL, new String[] { "http" });
    this.httpHandlerRegistration = bCtx.registerService(
        URLStreamHandlerService.class.getName(), this.httpHandler, httpHandlerProps);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    httpHandlerRegistration.unregister();
    httpHandlerRegistration = null;
    httpHandler = null;
    log.close();
    log = null;
  }

}
