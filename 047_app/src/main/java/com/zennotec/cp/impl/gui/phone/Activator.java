/*
 * Registers itself as the telephone's GUI factory and, once the application service exists, as
 * that service's GUI handler. Call events store the call and its panel in the shared call and
 * callPanel fields, then ask the created PhoneGUI, if any, to redraw; history and registration
 * events only trigger that redraw. An incoming call also asks the context to switch to the phone
 * screen while no PhoneGUI has been created. applicationServiceCreated must run before
 * incomingCall, since that switch uses the stored context.
 */
package com.zennotec.cp.impl.gui.phone;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.phone.HistoryCall;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.app.phone.TelephoneCall;
import com.zennotec.cp.app.phone.TelephoneGUI;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The Qt GUI of the telephone (CP-PHONE): the factory of its screen and the application's GUI
 * handler, which keeps the call shown and asks the shell for the screen when a call comes in while
 * it is not shown.
 */
public class Activator implements BundleActivator, ApplicationGUIFactory, TelephoneGUI {
  private ServiceRegistration sReg;

  ApplicationContext ctx;

  TelephoneApplication realApp;

  PhoneGUI realGUI;

  /** The call shown and its panel (CALL_PANEL_*), -1 with no call. */
  TelephoneCall call;

  int callPanel = -1;

  public void start(BundleContext bc) throws Exception {
    sReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
  }

  public void stop(BundleContext bc) throws Exception {
    sReg.unregister();
    // Clears this object as the application's GUI handler; the context argument is not read, so
    // null is passed.
    applicationServiceDeleting(null);
  }

  public String[] getApplicationTypes() {
    return TelephoneApplication.TYPES;
  }

  public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
    // Each call replaces realGUI, so update() only reaches the most recently created PhoneGUI.
    realGUI = new PhoneGUI(ctx, this);
    return realGUI;
  }

  public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
    return createApplicationGUI(ctx);
  }

  public void applicationServiceCreated(ApplicationContext appCtx) {
    ctx = appCtx;
    realApp = (TelephoneApplication) appCtx.getApplicationService();
    realApp.setGUIHandler(this);
  }

  public void applicationServiceDeleting(ApplicationContext appCtx) {
    if (realApp != null) {
      realApp.setGUIHandler(null);
      realApp = null;
    }
  }

  void showCall(TelephoneCall call, int panel) {
    this.call = call;
    callPanel = panel;
    update();
  }

  private void update() {
    // Read into a local so the null check and the call use the same reference.
    PhoneGUI gui = realGUI;
    if (gui != null) {
      gui.update();
    }
  }

  public void sipRegistered(boolean isActive) {
    update();
  }

  public void setHistory(HistoryCall[] callHistory) {
    update();
  }

  public void addInHistory(HistoryCall callItem) {
    update();
  }

  public void incomingCall(TelephoneCall inputCall) {
    showCall(inputCall, CALL_PANEL_RINGING);
    // The call is stored before launching, so it is already set when a PhoneGUI gets created.
    if (realGUI == null) {
      ctx.prepareApplicationGUISwitching(TelephoneApplication.APP_TYPE, -1).launch();
    }
  }

  public void callAnswered(TelephoneCall call) {
    showCall(call, CALL_PANEL_SPEAKING);
  }

  public void callTerminated() {
    showCall(null, -1);
  }

  public void remoteVideoAvailable() {
  }
}
