/*
 * Starts and stops the Web Radio/TV bundle and acts as the application factory for the types CP-TV
 * and CP-RADIO. start creates the logger, takes the Timer service if one is registered,
 * initializes the factory and opens a ServiceTracker whose callbacks keep the current
 * ApplicationManager shell and FirmwareHandler in fields. The create methods keep one wrapper and
 * one application per type, and any type other than CP-RADIO is treated as TV. createApplication
 * hands the wrapper field to the new application, so it gets null unless createApplicationWrapper
 * ran first for that type.
 */
package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {

  /**
   * LDAP OR filter matching a service registered under either the ApplicationManager or the
   * FirmwareHandler class name; both parts test the objectClass property.
   */
  private final String FILTER = "(|(objectClass=" + applicationManagerClass().getName() + ")" +
                                "(" + Constants.OBJECTCLASS + '=' +  firmwareHandlerClass().getName() + "))";

  private RadioTVWrapper tvWrapper;
  private RadioTVWrapper radioWrapper;

  private WebRadioTVFullScreen tvApplication;
  private WebRadioTVFullScreen radioApplication;

  private Logger log;
  private Timer timer;
  private ServiceReference ref;
  private BundleContext bc;
  private ServiceTracker tracker;
  private FirmwareHandler handler;
  private KShell shell;


  @Override
  public KApplication createApplication(String applicationType, int applicationId) {
    if ("CP-RADIO".equals(applicationType)) {
      radioApplication = new WebRadioTVFullScreen(applicationType,applicationId,radioWrapper);
      return radioApplication;
    } else {
      tvApplication = new WebRadioTVFullScreen(applicationType,applicationId,tvWrapper);
      return tvApplication;
    }
  }

  @Override
  public ApplicationWrapper createApplicationWrapper(String applicationType, int applicationId) {
    if ("CP-RADIO".equals(applicationType)) {
      // The final flag separates the radio wrapper (false) from the TV wrapper (true).
      radioWrapper = new RadioTVWrapper(applicationType, applicationId, this, false);
      return radioWrapper;
    } else {
      tvWrapper = new RadioTVWrapper(applicationType, applicationId, this, true);
      return tvWrapper;
    }
  }

  /**
   * Returns the WebRadioTVFullScreen created earlier with createApplication.
   */
  public WebRadioTVFullScreen getApplication(String applicationType) {
    if ("CP-RADIO".equals(applicationType)) {
      return radioApplication;
    }else {
      return tvApplication;
    }
  }

  /**
   * Forgets the application instance of the given type.
   */
  public void deactivatedAppGUI(String applicationType) {
    if ("CP-RADIO".equals(applicationType)) {
      radioApplication = null;
    }else {
      tvApplication = null;
    }
  }


  @Override
  public String[] getApplicationTypes() {
    return new String[] {"CP-TV", "CP-RADIO"};
  }

  public void start(BundleContext bc) throws Exception {
    log = new Logger(bc);
    // Looked up once at start and not tracked, so getTimer returns null if no Timer was registered
    // at that moment.
    ref = bc.getServiceReference(timerClass().getName());
    if (ref != null) {
      timer = (Timer) bc.getService(ref);
    }

    // bc is stored before the tracker opens because addingService calls bc.getService for services
    // already registered.
    this.bc = bc;
    super.init(bc);

    tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
    tracker.open();
  }



  public void stop(BundleContext bc) throws Exception {
    if (log != null) {
      log.close();
      log = null;
    }

    // The Timer reference is released after the factory is destroyed.
    super.destroy(bc);
    // Release the Timer service instance
    if (ref != null) {
      bc.ungetService(ref);
    }
    timer = null;

    tracker.close();
  }


  public Timer getTimer() {
    return timer;
  }

  public KApplication getApplication(String appType, int instId) {
    // shell is set only from a service that passed the ApplicationManager check, so the cast back
    // holds; without a shell this returns null.
    return (shell != null) ? (((ApplicationManager) shell).getApplication(appType, instId))
        : null;
  }

  public FirmwareHandler getFirmwareHandler() {
    return handler;
  }

  public void showErrorDialog(String msg) {
    if (shell != null) {
    shell.showSystemMessage(2, msg, null);
  }
  }

  public Object addingService(ServiceReference arg0) {
    Object service = bc.getService(arg0);
    if (service instanceof ApplicationManager) {
      // The service found as an ApplicationManager is stored as a KShell, so it must implement
      // both.
      shell = (KShell) service;
    } else if (service instanceof FirmwareHandler) {
      handler = (FirmwareHandler) service;
    }


    return service;
  }

  public void modifiedService(ServiceReference arg0, Object arg1) {
    // let's ignore for now
  }

  public void removedService(ServiceReference arg0, Object arg1) {
    // Clears only the field whose type matches the removed service, leaving the other in place.
    if (arg1 instanceof ApplicationManager) {
      shell = null;
    } else if (arg1 instanceof FirmwareHandler) {
      handler = null;
    }

  }


  /**
   * Cached class lookups used for the service filter and references.
   */
  static Class applicationManagerClass;
  /**
   * Loads the class on first call and caches it in the static field; later calls return the cached
   * Class.
   */
  static Class applicationManagerClass() {
    return applicationManagerClass == null ? (applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")) : applicationManagerClass;
  }

  static Class firmwareHandlerClass;
  static Class firmwareHandlerClass() {
    return firmwareHandlerClass == null ? (firmwareHandlerClass = classForName("com.zennotec.cp.sys.firmware.FirmwareHandler")) : firmwareHandlerClass;
  }

  static Class timerClass;
  static Class timerClass() {
    return timerClass == null ? (timerClass = classForName("com.zalnoren.util.timer.Timer")) : timerClass;
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an unchecked NoClassDefFoundError, so building FILTER fails
      // when the activator is created.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
