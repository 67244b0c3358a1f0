package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.dpe.DPCommunicatorException;

import org.osgi.framework.BundleContext;

/**
 * Special communicator to handle datapoints,
 * decouple communication with the core and remember
 * the application so that the notification on datapoint
 * can be passed to the correct application.
 */

class DPCommunicatorImpl extends DPCommunicator {

  //============================================
  // attributes
  //============================================

  /** which app is calling me */
  private ApplicationWrapper app;

  //============================================
  // class methods
  //============================================

  public DPCommunicatorImpl(BundleContext bc, ApplicationWrapper app, String appType, int appId) throws DPCommunicatorException {
    super(appType, appId);
    this.app = app;
    if (Logger.isDebugOn()) Logger.debug("!!!! NEW Datapoint Communicator for " + app);
  }

  /**
   * datapoint notification dispatcher
   * @param dpId datapoint id
   * @param value the new value of the datapoint
   */
  public void handleRequest(int dpId, Object value) {
    // The thread name is extended with the app and datapoint for the time of the call, e.g.
    // "pool-1 App:CP-DIM,5 DP:12=true". It is restored at the end.
    Thread th = Thread.currentThread();
    String oldName = th.getName();
    StringBuffer threadName = new StringBuffer(oldName.length() + 40);
    threadName.append(oldName);
    // add application and datapoint to the thread name while handling the request
    threadName.append(" App:");
    threadName.append(this.getAppType());
    threadName.append(",");
    threadName.append(this.getAppId());
    threadName.append(" DP:");
    threadName.append(dpId);
    threadName.append("=");
    threadName.append(value);
    th.setName(threadName.toString());

    try {
      if (Logger.isDebugDP()) Logger.debug("Received datapoint "+dpId+" value="+value+", notify application: "+app);
      // only handle this datapoint if I am the real communicator,
      // otherwise me belong to an old application
      if (this == ((KApplication)app).dpCommunicator) {
        app.handleRequest(dpId, value);
      }
      else {
        if (Logger.isDebugOn()) Logger.debug("!!! ignore DP of old communicator: "+this+", new communicator is "+((KApplication)app).dpCommunicator);
      }
    }
    catch(Throwable t) {
      // catch errors, not only exceptions
      Logger.error(app, "error with DP="+dpId+", value="+value, t);
      // Throwables are caught and logged so that an application error cannot escape into the
      // dispatching thread.
      t.printStackTrace();
    }
    // This line is not in a finally block, but the catch above swallows all throwables, so the old
    // name is still restored.
    th.setName(oldName);
  }

  /**
   * called to release used resources
   */
  public void release() {
    if (Logger.isDebugOn()) Logger.debug("!!!! RELEASING Datapoint Communicator for " + app);
    super.release();
    // Cleared after release; toString then shows "null".
    app = null;
  }

  /**
   * human readable content
   */
  public String toString() {
    return super.toString() + ", appHash="+((app != null) ? ("" + app.hashCode()) : "null");
  }
}
