/*
 * Registers a NetworkSettingsProvider as a SettingsProvider service, acts as the application
 * factory for the "CP-SYS-PREFS" type, and follows several platform services through one
 * ServiceTracker. start sets up the logger, the factory base and the provider registration before
 * it opens the tracker. addingService and removedService then store or clear each matched service
 * in a field, or pass it to the provider, wrapper or full-screen view. The wrapper and the view
 * are each created once and then reused. Helper methods route dialogs, resources and background
 * work through the tracked shell and thread pool when those exist.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.net.WLANScanner;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator for settings app
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {

  /**
   * Reported by getApplicationTypes; createApplication and createApplicationWrapper never check
   * the type they are given against this list.
   */
  private final static String[] APP_TYPES = new String[] {
    "CP-SYS-PREFS"
  };

  /**
   * LDAP OR filter: matches any service registered under one of the listed interfaces, but matches
   * CPConfigurable services only when their appType property equals CP-SYS-NET.
   */
  private final static String FILTER = "(|(objectClass=" + SettingsProvider.class.getName() +")(" + Constants.OBJECTCLASS + '=' + ApplicationManager.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + AstroHandler.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + WLANScanner.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + FirmwareHandler.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + ThreadPoolManager.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + Timer.class.getName()
    + ")(" + Constants.OBJECTCLASS + '=' + AtmelHandler.class.getName()
    + ")(&(" + Constants.OBJECTCLASS + '=' + CPConfigurable.class.getName() + ")(" + "appType" + "=" + "CP-SYS-NET" + ")))";

  BundleContext bc;
  SettingsWrapper wrapper;
  SettingsFullScreenView ssv;
  /**
   * Stays null until a ThreadPoolManager is tracked; execute then falls back to running work on
   * the caller's thread.
   */
  ThreadPoolManager threadPool = null;
  AstroHandler astroHandler = null;
  AtmelHandler atmelHandler;
  /**
   * Set when the ApplicationManager is tracked; the dialog, resource and skin helpers check it for
   * null first.
   */
  KShell shell = null;
  private Logger logger = null;

  private ServiceRegistration registration;
  private NetworkSettingsProvider provider;

  protected ServiceTracker tracker;
  protected Timer timer;

  protected FirmwareHandler fh;

  public void start(final BundleContext context) {
    this.bc = context;

    // The constructor fills Logger's static log field, so the static Logger.debug and Logger.error
    // calls below depend on this line running first.
    logger = new Logger(bc);

    if (Logger.isDebugOn())
      Logger.debug("!! REGISTER SETTINGS PROVIDER APP FACTORY " +this);

    super.init(bc);

    provider = new NetworkSettingsProvider(this);
    // Registered before the tracker opens, and SettingsProvider is in FILTER, so addingService
    // also receives this bundle's own provider.
    registration = bc.registerService(SettingsProvider.class.getName(), provider, null);

    try {
      tracker = new ServiceTracker(bc, bc.createFilter(FILTER),
        this);
      tracker.open();
      if (Logger.isDebugOn())
        Logger.debug("service tracker started for settings bundle");
    }
    catch (Exception ex) {
      // A tracker failure is only logged; start goes on, and the bundle then runs without any
      // tracked services.
      Logger.error("Cannot start service tracker of settings bundle", ex);
    }

    // An AstroHandler that is already registered is fetched directly here as well; if the tracker
    // delivered it already, setAstroHandler just overwrites the field with it.
    ServiceReference sr = bc.getServiceReference(AstroHandler.class.getName());
    if (sr != null)
      setAstroHandler((AstroHandler)bc.getService(sr));
  }

  /**
   * The reference is released with ungetService straight after lookup, so the caller gets the
   * object without this bundle keeping a counted usage of it.
   */
  public EventAdmin getEventAdmin() {
    ServiceReference sRef = bc.getServiceReference(EventAdmin.class.getName());
    if (sRef != null) {
      EventAdmin ea = (EventAdmin)bc.getService(sRef);
      bc.ungetService(sRef);
      return ea;
    }
    else
      return null;
  }

  /**
   * Unlike getEventAdmin, this keeps the service usage, because it never calls ungetService; it
   * returns null when nothing is registered under the class name.
   */
  public Object getService(Class clazz) {
    ServiceReference sRef = bc.getServiceReference(clazz.getName());
    if (sRef != null)
      return bc.getService(sRef);
    else
      return null;
  }

  /**
   * Order matters: closing the tracker runs removedService for each tracked service, which still
   * needs bc, so bc is cleared last; the logger is closed near the end so the earlier steps can
   * still log.
   */
  public void stop(final BundleContext context) {
    if (wrapper != null)
      wrapper.dispose();
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
    super.destroy(context);
    if (ssv != null) {
      ssv.dispose();
      ssv = null;
    }
    logger.close();
    logger = null;
    bc = null;
  }

  public String[] getApplicationTypes() {
    return APP_TYPES;
  }

  /**
   * Always returns the one view, whatever arguments are passed; the view gets the wrapper that
   * exists at that moment, which is null if createApplicationWrapper has not run yet.
   */
  public KApplication createApplication(final String applicationType, final int instanceId) {
    if (ssv == null)
      ssv = new SettingsFullScreenView(applicationType, wrapper, this);
    return ssv;
  }

  /**
   * Only the first call's type and instanceId are used; later calls return the same wrapper.
   */
  public ApplicationWrapper createApplicationWrapper(final String applicationType, final int instanceId) {
    if (wrapper == null)
      wrapper = new SettingsWrapper(applicationType, instanceId, this);
    return wrapper;
  }

  public ApplicationWrapper getWrapper() {
    return wrapper;
  }

  /**
   * Gathers every SettingsProvider service, including the one registered in start; an
   * InvalidSyntaxException is logged and gives an empty Vector.
   */
  public Vector getSettingsProviders() {
    Vector result = new Vector();
    ServiceReference[] references;
    try {
      references = bc.getServiceReferences(SettingsProvider.class.getName(), null);
    }
    catch (InvalidSyntaxException e) {
      Logger.error("Invalid syntax", e);
      return result;
    }
    SettingsProvider[] providers = new SettingsProvider[references.length];
    for (int i = 0; i < providers.length; ++i)
      result.add(bc.getService(references[i]));
    return result;
  }

  /**
   * Reads wrapper once into a local so the null check and the notify call use the same reference;
   * the wrapper is notified even when the handler is cleared to null.
   */
  private void setAstroHandler(final AstroHandler astroHandler) {
    this.astroHandler = astroHandler;
    final SettingsWrapper w = wrapper;
    if (w != null) {
      w.notifyAstroHandler();
    }
  }

  /**
   * This dialog helper and the next two do nothing while no shell is tracked.
   */
  public void showErrorDialog(String error) {
    if (shell != null)
      shell.showSystemMessage(2, error, null);
  }

  public void showErrorDialog(String error, Object[] messageParams) {
    if (shell != null)
      shell.showSystemMessage(2, error, messageParams);
  }

  public void showNoteDialog(String message) {
    if (shell != null)
      shell.showSystemMessage(0, message, null);
  }

  /**
   * Returns null while no shell is tracked, so callers must handle a missing string.
   */
  public String getResource(String key, String[] params) {
    if (shell != null)
      return shell.getLocalizedSystemMessage(key, params);
    else
      return null;
  }

  public boolean isSkinLoaded() {
    return shell != null && shell.isSkinLoaded();
  }

  public void showWelcomeScreen() {
    shell.showWelcomeScreen();
  }

  /**
   * With no pool, the runnable runs synchronously on the calling thread and threadName is ignored.
   */
  public void execute(Runnable runnable, String threadName) {
    if (threadPool != null)
      threadPool.execute(runnable, threadName);
    else
      runnable.run();
  }

  /**
   * Boolean.valueOf is true only for "true" in any case, so a missing property (null) or "yes"
   * gives false; the value is dropped when no wrapper exists yet.
   */
  private void setSkinLoaded(ServiceReference sr) {
    // check final skin load
    if (wrapper != null) {
      final String value = (String)sr.getProperty("skin-loaded");
      final boolean isSkinLoaded = Boolean.valueOf(value).booleanValue();
      wrapper.setSkinLoaded(isSkinLoaded);
    }
  }

  /**
   * The checks run in order, so a service that implements several of the interfaces is handled
   * only by the first branch it matches. Throwable is caught so that one failing service cannot
   * stop tracking, and the service is returned in every case so the tracker keeps it.
   */
  public Object addingService(ServiceReference sr) {
    Object service = bc.getService(sr);
    try {
      if (service instanceof SettingsProvider) {
        if (ssv != null)
          ssv.serviceRegistered((SettingsProvider)service);
      } else if (service instanceof ApplicationManager) {
        // The ApplicationManager is cast to KShell, so the tracked manager must also implement
        // KShell.
        shell = (KShell)service;
        setSkinLoaded(sr);
      } else if (service instanceof WLANScanner) {
        provider.setWLANScanner((WLANScanner)service);
      } else if (service instanceof AstroHandler) {
        setAstroHandler((AstroHandler)service);
      } else if (service instanceof FirmwareHandler) {
        fh = (FirmwareHandler)service;
        provider.setFirmwareHandler((FirmwareHandler)service);
      } else if (service instanceof CPConfigurable) {
        // FILTER admits only CP-SYS-NET configurables, and the cast requires the
        // DefaultCPConfigurable implementation.
        provider.setConfigurable((DefaultCPConfigurable)service);
      } else if (service instanceof Timer) {
        timer = (Timer)service;
        // A wrapper created later does not get this call; it can read the timer through
        // getTimerService instead.
        if (wrapper != null)
          wrapper.setTimeService(timer);
      } else if (service instanceof ThreadPoolManager) {
        threadPool = (ThreadPoolManager)service;
      } else if (service instanceof AtmelHandler) {
        atmelHandler = (AtmelHandler)service;
      }
    }
    catch (Throwable t) {
      Logger.error("Problem in settings bundle", t);
    }
    return service;
  }

  /**
   * Only the ApplicationManager's properties are followed, so its skin-loaded flag can be
   * refreshed when it changes.
   */
  public void modifiedService(ServiceReference sr, Object service) {
    if (service instanceof ApplicationManager) {
      setSkinLoaded(sr);
    }
  }

  /**
   * Looks the service up again through bc rather than using serviceObject; the branches mirror
   * addingService and clear what it set.
   */
  public void removedService(ServiceReference sr, final Object serviceObject) {
    Object service = bc.getService(sr);
    if (service instanceof SettingsProvider) {
      if (ssv != null)
        ssv.serviceUnregistered((SettingsProvider)service);
    } else if (service instanceof ApplicationManager) {
      shell = null;
    } else if (service instanceof WLANScanner) {
      provider.setWLANScanner(null);
    } else if (service instanceof AstroHandler) {
      setAstroHandler(null);
    } else if (service instanceof FirmwareHandler) {
      fh = null;
      provider.setFirmwareHandler(null);
    } else if (service instanceof CPConfigurable) {
      provider.setConfigurable(null);
    } else if (service instanceof Timer) {
      timer = null;
      if (wrapper != null)
        wrapper.setTimeService(null);
    } else if (service instanceof ThreadPoolManager) {
      threadPool = null;
    } else if (service instanceof AtmelHandler) {
      atmelHandler = null;
    }
  }

  /**
   * Null before a Timer is tracked and again after it is removed.
   */
  public Timer getTimerService() {
    return timer;
  }

  public AtmelHandler getAtmelHandler() {
    return atmelHandler;
  }
}
