/*
 * Acts as the OSGi activator and application factory for the file browser. start opens a
 * ServiceTracker whose filter matches five service interfaces. addingService and removedService
 * store and clear static references to those services, which the static helpers read so browser
 * code can reach mounts, the Atmel handler, the thread pool, the shell and a custom DB; each
 * helper has its own behaviour when its service is absent. createApplication and
 * registerEventHandler publish browsers as OSGi EventHandler services, and stop withdraws both
 * registrations.
 */
package com.zennotec.cp.app.filebrowser.impl.activator;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.filebrowser.impl.KFileBrowserAppl;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory
    implements BundleActivator, ServiceTrackerCustomizer {
  private static final String CUSTOM_DB = "bje_filebrowser";
  /**
   * LDAP OR filter with one objectClass clause per tracked interface. Each name is taken from a
   * Class object that loadClass resolves on first use and caches in the static Class fields below;
   * because those fields have no initializers, the cached values are kept after this initializer
   * runs.
   */
  public static final String FILTER =  "(|" +
    "(objectClass="+
     (Activator.firmwareHandlerClass == null ? Activator.firmwareHandlerClass = loadClass("com.zennotec.cp.sys.firmware.FirmwareHandler") : Activator.firmwareHandlerClass).getName() +
    ")" +
    "(" + org.osgi.framework.Constants.OBJECTCLASS + '=' +
     (Activator.applicationManagerClass == null ? Activator.applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager") : Activator.applicationManagerClass).getName() +
    ")" +
    "(" + org.osgi.framework.Constants.OBJECTCLASS + '=' +
     (Activator.threadPoolManagerClass == null ? Activator.threadPoolManagerClass = loadClass("com.zalnoren.util.threadpool.ThreadPoolManager") : Activator.threadPoolManagerClass).getName() +
    ")" +
    "(" + org.osgi.framework.Constants.OBJECTCLASS + '=' +
     (Activator.atmelHandlerClass == null ? Activator.atmelHandlerClass = loadClass("com.zennotec.cp.sys.atmel.AtmelHandler") : Activator.atmelHandlerClass).getName() +
    ")" +
    "(" + org.osgi.framework.Constants.OBJECTCLASS + '=' +
     (Activator.dbManagerClass == null ? Activator.dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager") : Activator.dbManagerClass).getName() +
    ")" +
  ")";
  /**
   * Plug and unplug topics for SD card and USB; registerEventHandler subscribes a browser to them.
   */
  public static final String[] updateTopic = {"com/zennotec/fwh/sdcard-plugged", "com/zennotec/fwh/sdcard-unplugged", "com/zennotec/fwh/usb-plugged", "com/zennotec/fwh/usb-unplugged"};

  private ServiceTracker tracker; 
  private BundleContext bc;
  private ServiceRegistration eventHandlerRegistration;
  private ServiceRegistration applicationHandlerRegistration;
    
  /**
   * The service references below are static so the static helpers can read them; they are null
   * until the tracker reports the service and after it is removed.
   */
  private static AtmelHandler atmel;
  private static FirmwareHandler handler;
  private static ThreadPoolManager threadPool;
  private static KShell shell;
  
  /**
   * Custom database opened by addingService; package visible so the wrapper created in
   * createApplicationWrapper can read it.
   */
  static DB db;
  static Class firmwareHandlerClass;
  static Class applicationManagerClass;
  static Class threadPoolManagerClass;
  static Class atmelHandlerClass;
  static Class dbManagerClass;
  static Class eventHandlerClass;
 
  public void start(BundleContext bc) {
    super.init(bc);
    this.bc = bc;
    // bc is assigned before the tracker opens because opening can call addingService at once for
    // services that already exist, and addingService reads bc.
    try {
      tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
      tracker.open();
    } catch (org.osgi.framework.InvalidSyntaxException e) {
    }
  }
  
  public void stop(BundleContext bc) {
    super.destroy(bc);
    if (eventHandlerRegistration != null) {
      eventHandlerRegistration.unregister();
      eventHandlerRegistration = null;
    }
    if (applicationHandlerRegistration != null) {
      applicationHandlerRegistration.unregister();
      applicationHandlerRegistration = null;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  ///   Application Configuration
  ////////////////////////////////////////////////////////////////////////////

  public String[] getApplicationTypes() {
    return KFileBrowserAppl.APP_TYPES;
  }

  /**
   * Keeps at most one plug and unplug subscriber: any earlier registration is withdrawn before the
   * new browser is registered under the EventHandler interface.
   */
  public void registerEventHandler(KFileBrowser browser) {
    if (eventHandlerRegistration != null) eventHandlerRegistration.unregister();
    Hashtable updateProps = new Hashtable(2);
    updateProps.put("event.topics", updateTopic);
    eventHandlerRegistration = bc.registerService(
      (eventHandlerClass == null ? eventHandlerClass = loadClass("org.osgi.service.event.EventHandler") : eventHandlerClass).getName(),
      browser, updateProps);
  }

  public void unregisterEventHandler() {
    if (eventHandlerRegistration != null) {
      eventHandlerRegistration.unregister();
      eventHandlerRegistration = null;
    }
  }

  /**
   * Only the "CP-FILE" type yields an application, and any other type returns null. The new
   * browser subscribes to the CP-SYS-PREFS configuration topic, and that subscription replaces the
   * one held by the previously created browser, so only the newest instance receives those events.
   */
  public KApplication createApplication(String applicationType, int instanceId) {
    if ("CP-FILE".equals(applicationType)) {
      KFileBrowserAppl browser = new KFileBrowserAppl(this);
      Hashtable props = new Hashtable(2);
      props.put("event.topics", new String[] {"com/zennotec/config/CP-SYS-PREFS"});
      if (applicationHandlerRegistration != null) applicationHandlerRegistration.unregister();
      applicationHandlerRegistration = bc.registerService(
          (eventHandlerClass == null ? eventHandlerClass = loadClass("org.osgi.service.event.EventHandler") : eventHandlerClass).getName(),
          browser, props);
      return browser;
    }
    return null;
  }

  public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId) {
    return new ApplicationWrapper(applicationType,
                                  instanceId,
                                  this) {
        // After the standard update handling, the stored Share and Path entries for the MP3,
        // Image, Import and Export categories are removed. This is skipped when no DB is
        // available, and an IOException stops the remaining deletions without being reported.
        public void configurationUpdated() {
          super.configurationUpdated();
          if (db != null) {
            try {
              db.delete(new String[] {"FileBrowser", "MP3", "Share"});
              db.delete(new String[] {"FileBrowser", "Image", "Share"});
              db.delete(new String[] {"FileBrowser", "Import", "Share"});
              db.delete(new String[] {"FileBrowser", "Export", "Share"});
              
              db.delete(new String[] {"FileBrowser", "MP3", "Path"});
              db.delete(new String[] {"FileBrowser", "Image", "Path"});
              db.delete(new String[] {"FileBrowser", "Import", "Path"});
              db.delete(new String[] {"FileBrowser", "Export", "Path"});
            } catch (java.io.IOException e) {
              
            }
          }
        }
      };
  }

  ////////////////////////////////////////////////////////////////////////////
  ///   Services
  ////////////////////////////////////////////////////////////////////////////
  
  public static FSMountManager getFSMountManager() {
    // Returns null while no FirmwareHandler is tracked instead of failing.
    return (handler == null ? null : handler.getFSMountManager());
  }
  
  public static AtmelHandler getAtmel() {
    return atmel;
  }
  
  /**
   * Falls back to running the job synchronously on the caller's thread when no thread pool is
   * tracked, so the job still runs but the caller blocks until it finishes.
   */
  public static void execute(Runnable job, String threadName) {
    if (threadPool != null) threadPool.execute(job, threadName);
    else job.run();
  }
  
  public static SystemSettings getSystemSettings() {
    if (shell != null) {
      // The cast holds because shell is only assigned from a service that passed the
      // ApplicationManager check. Id -1 is passed through unchanged to look up the preferences
      // application.
      KApplication app = ((ApplicationManager)shell).getApplication("CP-SYS-PREFS", -1);
      if (app != null && app instanceof SystemSettings) return (SystemSettings)app;
    }
    return null;
  }
  
  public static DB getDB() {
    // Unlike the other helpers, this one fails loudly with an unchecked exception when the DB is
    // absent, so callers need no null check.
    if (db == null) throw new RuntimeException("DB is null");
    return db;
  }
  
  public static void showSystemMessage(String message) {
    if (shell != null) shell.showSystemMessage(2, message, null);
  }
  
  public static DialogInfo showNoteDialog(String message) {
    if (shell != null) return shell.showSystemMessage(4, message, null);
    return null;
  }
  
  public static String getLocalizedSystemProperty(String key) {
    // Without a shell, the literal "<Text>" is returned in place of the localized message.
    return (shell == null ? "<Text>" : shell.getLocalizedSystemMessage(key, null));
  }
  
  ////////////////////////////////////////////////////////////////////////////
  ///   ServiceTracker
  ////////////////////////////////////////////////////////////////////////////

  public Object addingService(ServiceReference ref) {
    // The service's runtime type decides which static field it fills. The object is returned so
    // the tracker keeps tracking it; a service matching none of the checks is still tracked but
    // not stored.
    Object service = bc.getService(ref);
    if (service instanceof FirmwareHandler) {
      handler = (FirmwareHandler) service;
    } else if (service instanceof ApplicationManager) {
      shell = (KShell) service;
    } else if (service instanceof DBManager) {
      try {
        DBManager dbManager = (DBManager) service;
        // Opens the custom DB under CUSTOM_DB, passing true. Any exception leaves db at its
        // previous value, so getDB keeps throwing when db was still null.
        db = dbManager.getCustomDB(CUSTOM_DB, true);
      } catch (Exception e) {

      }
    } else if (service instanceof AtmelHandler) {
      atmel = (AtmelHandler) service;
    } else if (service instanceof ThreadPoolManager) {
      threadPool = (ThreadPoolManager) service;
    }
    return service;
  }

  public void modifiedService(ServiceReference ref, Object object) {
  }

  public void removedService(ServiceReference ref, Object object) {
    // Fetches the service object again to find its type, then clears the matching static field.
    // For the DB manager the custom DB is released before db is cleared, so a failure there leaves
    // db set.
    Object service = bc.getService(ref);
    if (service instanceof FirmwareHandler) {
      handler = null;
    } else if (service instanceof ApplicationManager) {
      shell = null;
    } else if (service instanceof DBManager) {
      try {
        DBManager dbManager = (DBManager) service;
        dbManager.ungetCustomDB(CUSTOM_DB);
        db = null;
      } catch (Exception e) {

      }
    } else if (service instanceof AtmelHandler) {
      atmel = null;
    } else if (service instanceof ThreadPoolManager) {
      threadPool = null;
    }
  }

  /**
   * Converts the checked ClassNotFoundException into an unchecked error, so the static FILTER
   * initializer and the event handler registrations can resolve classes without declaring
   * exceptions.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
 
}
