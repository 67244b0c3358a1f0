/*
 * Runs the CP-MEDIA application inside an OSGi framework. addingService and removedService keep
 * one static field per service type named in FILTER, which getServicesFilter hands out.
 * createApplicationService builds the MPlayerService and wires a GUI handler that both shows the
 * application and passes the request on to that service. The static helpers let the rest of the
 * player reach the shell, thread pool, database, file browsers, notifications and sound channel,
 * and they return null or do nothing while a service is absent. start must set bc before the
 * static registration helpers are used, and stop withdraws those registrations.
 */
package com.zennotec.cp.impl.app.mplayer2;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.BackgroundPlayer;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.mplayer2.MPlayerGUIHandler;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator extends AbstractApplicationFactory
{
  /**
   * Name of the custom database that getDB opens and ungetDB releases.
   */
  private static final String CUSTOM_DB = "bje_media";
  public static final String FILTER;
  // OR-filter matching every service this bundle tracks
  static
  {
    String kshellClass = KShell.class.getName();
    String appManagerClass = ApplicationManager.class.getName();
    String dbManagerClass = DBManager.class.getName();
    String tpManagerClass = ThreadPoolManager.class.getName();
    String timerClass = Timer.class.getName();
    String firmwareHandlerClass = FirmwareHandler.class.getName();
    String systemNotificationsClass = SystemNotifications.class.getName();
    String fileBrowserFactoryClass = FileBrowserFactory.class.getName();
    String soundChannelFactoryClass = SoundChannelFactory.class.getName();
    // Builds one objectClass clause per type inside an OR, e.g. (|(objectClass=<KShell
    // class>)(objectClass=<ApplicationManager class>)...), nine clauses in all.
    FILTER = new StringBuffer()
      .append("(|")
      .append('(').append(Constants.OBJECTCLASS).append('=').append(kshellClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(appManagerClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(dbManagerClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(tpManagerClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(timerClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(firmwareHandlerClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(systemNotificationsClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(fileBrowserFactoryClass).append(')')
      .append('(').append(Constants.OBJECTCLASS).append('=').append(soundChannelFactoryClass).append(')')
      .append(')')
      .toString();
  };
  public static final String[] UPDATE_TOPICS =
  {
    "com/zennotec/fwh/sdcard-plugged",
    "com/zennotec/fwh/sdcard-unplugged",
    "com/zennotec/fwh/usb-plugged",
    "com/zennotec/fwh/usb-unplugged"
  };
  /**
   * Topics that registerConfigEventHandler puts in the EVENT_TOPIC property, so the handler it
   * registers receives the CP-FILE config events.
   */
  public static final String[] CONFIG_TOPICS =
  {
    "com/zennotec/config/CP-FILE"
  };

  /**
   * Tracked service references: addingService sets each and removedService nulls it, so every
   * helper below checks for null first.
   */
  private static DBManager dbManager;
  private static KShell shell;
  private static Timer timer;
  private static ApplicationManager appManager;
  private static ThreadPoolManager threadPoolManager;
  private static SystemNotifications systemNotifications;
  private static FileBrowserFactory fileBrowserFactory;
  /**
   * The latest service built by createApplicationService; addingService uses it to set up the file
   * browsers when the factory arrives after the service.
   */
  private static MPlayerService mplayer;
  private static SoundChannelFactory soundChannelFactory;
  /**
   * Set by start; addingService and the static registration helpers read it.
   */
  public static BundleContext bc;
  private static ServiceRegistration configEventHandlerRegistration;
  private static ServiceRegistration backgroundPlayerRegistration;
  /**
   * Guards backgroundPlayerRegistration so that register and unregister calls from different
   * threads run one at a time.
   */
  private static final Object backgroundPlayerRegLock = new Object();
  private Logger log;

  public void start(BundleContext bc) throws Exception
  {
    // bc is assigned before super.start, so it is already set if services reach addingService
    // during start.
    Activator.bc = bc;
    super.start(bc);
    log = new Logger(bc);
  }

  public void stop(BundleContext bc) throws Exception
  {
    // The config handler and background player registrations are withdrawn before the logger is
    // closed.
    super.stop(bc);
    unregisterConfigEventHandler();
    unregisterBackgroundPlayer();
    if (log != null)
    {
      log.close();
      log = null;
    }
  }
  
  public String[] getApplicationTypes()
  {
    return new String[]{"CP-MEDIA"};
  }

  public int getInstanceType(String applicationType)
  {
    // Only CP-MEDIA is known, with instance type 1; any other type, null included, throws
    // IllegalArgumentException.
    if ("CP-MEDIA".equals(applicationType))
      return 1;
    else throw new IllegalArgumentException();
  }

  public ApplicationService createApplicationService(String applicationType, int instanceId)
  {
    // Both arguments are ignored; every call builds a new service and replaces the static mplayer
    // reference.
    final MPlayerService service = mplayer = new MPlayerService(this);
    // There is no player screen: the handler brings the application forward and lets the service
    // play the request itself.
    service.setMPlayerGUIHandler(new MPlayerGUIHandler()
    {
      public boolean showApplication(Hashtable props)
      {
        // showApplication only hands the GUI switch to another thread, so initPlayerFromDPRequest
        // runs at once in this thread, possibly before the screen is shown; true is always
        // returned.
        Activator.showApplication("CP-MEDIA", -1, props);
        service.initPlayerFromDPRequest(props);
        return true;
      }
    });
    return service;
  }

  public static DB getDB()
  {
    // Returns null when no DBManager is tracked or the custom db cannot be loaded; the IOException
    // is logged, not thrown.
    if (dbManager == null)
      return null;
    DB db = null;
    try
    {
      db = dbManager.getCustomDB(CUSTOM_DB,
        ApplicationService.getDBRootFile(CUSTOM_DB));
    } catch (IOException ex)
    {
      Logger.error("Cannot load custom db: " + CUSTOM_DB, ex);
    }
    return db;
  }

  public static void ungetDB()
  {
    if (dbManager == null)
      return;
    try
    {
      // Releases the custom db through the same manager; an IOException is logged and swallowed.
      dbManager.ungetCustomDB(CUSTOM_DB);
    } catch (IOException e)
    {
      Logger.error("IO error getting DB !", e);
    }
  }

  public Object addingService(ServiceReference ref)
  {
    // The first matching instanceof branch wins, so a service implementing several tracked types
    // is stored in one field only; the service is returned so it stays tracked.
    Object service = bc.getService(ref);
    if (service instanceof KShell)
      shell = (KShell) service;
    else if (service instanceof ApplicationManager)
      appManager = (ApplicationManager) service;
    else if (service instanceof DBManager)
      dbManager = (DBManager) service;
    else if (service instanceof ThreadPoolManager)
      threadPoolManager = (ThreadPoolManager) service;
    else if (service instanceof Timer)
      timer = (Timer) service;
    else if (service instanceof SystemNotifications)
      systemNotifications = (SystemNotifications) service;
    else if (service instanceof FileBrowserFactory)
    {
      fileBrowserFactory = (FileBrowserFactory) service;
      // CP-FILE registers the browsers when it is made, which may be after CP-MEDIA
      if (mplayer != null)
        mplayer.initFileBrowser();
    }
    else if (service instanceof SoundChannelFactory)
      soundChannelFactory = (SoundChannelFactory) service;
    return service;
  }

  public void modifiedService(ServiceReference ref, Object service)
  {
  }

  public void removedService(ServiceReference ref, Object service)
  {
    // Clears the field for the service's type, so later helper calls see null and fall back or do
    // nothing.
    if (service instanceof KShell)
      shell = null;
    else if (service instanceof ApplicationManager)
      appManager = null;
    else if (service instanceof DBManager)
      dbManager = null;
    else if (service instanceof ThreadPoolManager)
      threadPoolManager = null;
    else if (service instanceof Timer)
      timer = null;
    else if (service instanceof SystemNotifications)
      systemNotifications = null;
    else if (service instanceof FileBrowserFactory)
      fileBrowserFactory = null;
    else if (service instanceof SoundChannelFactory)
      soundChannelFactory = null;
  }

  public String getServicesFilter()
  {
    return FILTER;
  }

  public static void registerConfigEventHandler(EventHandler eventHandler)
  {
    // A second call unregisters the earlier handler first, so at most one config handler is
    // registered through this method.
    if (configEventHandlerRegistration != null)
      configEventHandlerRegistration.unregister();
    Hashtable configProps = new Hashtable(2);
    configProps.put(EventConstants.EVENT_TOPIC, CONFIG_TOPICS);
    configEventHandlerRegistration = bc.registerService(
      EventHandler.class.getName(),
      eventHandler, configProps);
  }

  public static void unregisterConfigEventHandler()
  {
    if (configEventHandlerRegistration != null)
    {
      configEventHandlerRegistration.unregister();
      configEventHandlerRegistration = null;
    }
  }

  public static void registerBackgroundPlayer(BackgroundPlayer player)
  {
    // Under the lock, any earlier background player is unregistered before the new one is
    // registered with no properties, leaving one registration at a time.
    synchronized (backgroundPlayerRegLock)
    {
      if (backgroundPlayerRegistration != null)
        backgroundPlayerRegistration.unregister();
      backgroundPlayerRegistration = bc.registerService(
        BackgroundPlayer.class.getName(),
        player, null);
    }
  }

  public static void unregisterBackgroundPlayer()
  {
    synchronized (backgroundPlayerRegLock)
    {
      if (backgroundPlayerRegistration != null)
      {
        // Nulling the field after unregistering makes a second call, such as the one from stop, do
        // nothing.
        backgroundPlayerRegistration.unregister();
        backgroundPlayerRegistration = null;
      }
    }
  }

  public static void execute(Runnable r, String name, int priority)
  {
    // Without a thread pool a plain thread is started, and priority must then lie in Thread's 1 to
    // 10 range or setPriority throws IllegalArgumentException; note the pool takes priority before
    // name.
    if (threadPoolManager != null)
      threadPoolManager.execute(r, priority, name);
    else
    {
      Thread t = new Thread(r, name);
      t.setPriority(priority);
      t.start();
    }
  }
  
  public static void showApplication(final String applicationType, final int instanceId, final Dictionary props) {
    // The shell is read once into a local, so the queued task uses that reference even if
    // removedService clears the field before it runs; with no shell nothing happens.
    final KShell shellRef = shell;
    if (shellRef != null) {
      Runnable r = new Runnable() {
        public void run() {
          shellRef.showApplicationGUI(applicationType, instanceId, props);
        }
      };
      // E.g. type CP-MEDIA with instance -1 gives the thread name show application (CP-MEDIA, -1);
      // priority 5 equals Thread.NORM_PRIORITY.
      String threadName = "show application (" + applicationType + ", " + instanceId + ")";
      execute(r, threadName, 5);
    }
  }
  
  /**
   * Returns the type of the currently active CPState application
   * 
   * @return type of the currently active CPState application
   */
  public static String getActiveApplicationType() {
    String appType = null;
    if (shell != null) {
      // The active GUI is cast to CPState, so it must implement that interface; without a shell
      // the result stays null.
      CPState activeApplication = (CPState) shell.getActiveApplicationGUI();
      appType = activeApplication.getType();
    }
    return appType;
  }
  
  public static boolean isMediaAppActive() {
    boolean active = false;
    // Only the exact type CP-MEDIA counts as active; null or any other type gives false.
    String activeApplicationType = getActiveApplicationType();
    if (activeApplicationType == null) {
      active = false;
    } else if ("CP-MEDIA".equals(activeApplicationType)) {
      active = true;
    }
    return active;
  }
  
  public static ConfigNode getApplicationConfig(String appType, int instanceID)
  {
    ApplicationService applicationService = getApplicationService(appType, instanceID);
    // The service found by type and id is cast to DefaultCPConfigurable; null is returned when no
    // manager is tracked or the manager returns none.
    return applicationService != null ? ((DefaultCPConfigurable) applicationService).getConfig() : null;
  }

  public static Timer getTimer()
  {
    return timer;
  }

  public static ThreadPoolManager getThreadPoolManager()
  {
    return threadPoolManager;
  }

  public static FileHelper getFileHelper()
  {
    FileHelper helper = null;
    // getFileBrowser needs only the file browser factory: CP-MEDIA may be made before the
    // application manager is registered
    FileBrowser fileBrowser = getFileBrowser();
    // Null when no factory is tracked or the factory gives no browser for CP-MEDIA.
    if (fileBrowser != null)
      helper = fileBrowser.getFileHelper();
    return helper;
  }

  public static void postInfoNotification(String key, String[] params)
  {
    // The notification is posted under CP-MEDIA with the current time; without SystemNotifications
    // it is dropped.
    if (systemNotifications != null)
      systemNotifications.postInfo("CP-MEDIA",
        key, params,
        System.currentTimeMillis());
  }

  public static FileBrowser getFileBrowser()
  {
    return getFileBrowser("CP-MEDIA");
  }

  public static FileBrowser getFileBrowser(String applicationName)
  {
    // Null when no factory is tracked; otherwise the factory's browser for that name.
    return (fileBrowserFactory != null ? fileBrowserFactory.getFileBrowser(applicationName)
      : null);
  }

  public static void setSoundChannelActive(boolean active)
  {
    if (soundChannelFactory != null)
      soundChannelFactory.setActive("CP-MEDIA", active ? "media" : null);
  }

  public static ApplicationService getApplicationService(String type, int id)
  {
    // Null when no application manager is tracked, such as before it registers.
    return (appManager != null ? appManager.getApplication(type, id)
      : null);
  }
}
