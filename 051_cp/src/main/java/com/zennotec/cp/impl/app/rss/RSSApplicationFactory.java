package com.zennotec.cp.impl.app.rss;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.rss.impl.Logger;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Bundle activator class. It initialize the RSSApplication.
 */
public class RSSApplicationFactory extends AbstractApplicationFactory {

	/**
	 * The filter is an LDAP OR of objectClass clauses, one per tracked service type, so the
	 * tracker offers any Timer, DBManager, ThreadPoolManager, SystemNotifications or
	 * FirmwareHandler registration.
	 */
	private static final String FILTER = new StringBuffer().append( "(|(" ).append( Constants.OBJECTCLASS ).append( '=' ).append(
			Timer.class.getName() ).append( ')' ).append( '(' ).append( Constants.OBJECTCLASS ).append( '=' ).append(
			DBManager.class.getName() ).append( ')' ).append( '(' ).append( Constants.OBJECTCLASS ).append(
			'=' ).append(
			ThreadPoolManager.class.getName() ).append( ')' ).append( '(' ).append( Constants.OBJECTCLASS )
			.append( '=' ).append(
			SystemNotifications.class.getName() ).append( ')' ).append( '(' ).append( Constants.OBJECTCLASS )
			.append( '=' ).append(
			FirmwareHandler.class.getName() ).append( "))" ).toString();

	/**
	 * Database name.
	 */
	public static final String RSS_DB = System.getProperty("bje.cp.rss.db", "bje_rss");

	/**
	 * RSS application instance.
	 */
	private RSSApplication rssApplication;
	
	/**
	 * Thread pool manager
	 */
	private ThreadPoolManager threadPool;
	
	/**
	 * The default timer
	 */
	private Timer timer;
	
	/**
	 * rss data base. 
	 */
	private DB db;

	/**
	 * db manager
	 */
	private DBManager dbManager;
  
	/**
	 * the Firmware Handler
	 */
  private FirmwareHandler fHandler;

  /**
   * the system notifications
   */
  private SystemNotifications sysNotifications;	

  private Logger logger = null;
  
	/**
	 * Initialization method of the activator class. Activates the logger.
	 * 
	 * @param bc
	 *            this bundle's context.
	 * @throws Exception
	 *             if the activator fails to start.
	 * @see RSSApplicationFactory#stop
	 */
	public void start(BundleContext bc) throws Exception {
    //activate logger
		logger = new Logger(bc);
		// The logger is created before super.start so that it exists when service tracking begins
		// and addingService runs.
		super.start(bc);
	}

	/**
	 * Finalization method of the activator class.
	 * 
	 * @param bc
	 *            this bundle's context.
	 * @throws Exception
	 *             if the activator fails to stop.
	 * @see RSSApplicationFactory#start
	 */
	public void stop(BundleContext bc) throws Exception {
		// Services are released by super.stop before the logger is closed, so removal callbacks
		// can still log.
		super.stop(bc);
		logger.close();
	}

	/**
	 * Return all RSS application types.
	 * 
	 * @return new String[]{"CP-FEED"};
	 */
	public String[] getApplicationTypes() {
		return new String[] { "CP-FEED" };
	}

	/**
	 * Return RSS instance type.
	 * 
	 * @return 1
	 */
	public int getInstanceType(String applicationType) {
		return 1;
	}

	/**
	 * Create a RSS instance.
	 * 
	 * @return rssApplication
	 */
	public ApplicationService createApplicationService(String applicationType, int instanceId) {
		if ("CP-FEED".equals(applicationType)) {
			// Only one instance is held; a second call replaces the reference, and
			// appServiceStopped clears it whatever service is passed.
			rssApplication = new RSSApplication(applicationType, instanceId, this);
			// set timer.
			rssApplication.setTimer(timer);

			// set database.
			if (dbManager != null) {
				try {
					// The DB is fetched only when the DBManager is already tracked; otherwise
					// addingService sets it once the manager arrives.
					rssApplication.setDB(dbManager.getCustomDB(RSSApplicationFactory.RSS_DB, 
							ApplicationService.getDBRootFile(RSSApplicationFactory.RSS_DB)));
				} catch (Exception ex) {
					Logger.error("Failed to get db!", ex);
				}
			}
			return rssApplication;
		}
		// Any type other than "CP-FEED" yields no service.
		return null;
	}

	/**
	 * Remove RSS service
	 * 
	 * @param serv
	 * 
	 */
	public void appServiceStopped(ApplicationService serv) {
		rssApplication = null;

		// unset database.
		if (dbManager != null) {
			try {
				// This pairs with getCustomDB in createApplicationService or addingService; the
				// call is made even if the earlier get failed.
				dbManager.ungetCustomDB(RSSApplicationFactory.RSS_DB);
			} catch (Exception e) {
				Logger.error("Failed to unget db!", e);
			}
		}
	}
  
  /**
   * ServiceTracker customizer.Adds a required service according to a
   * service reference.
   *
   * @param servRef,
   *            the service reference of the service.
   * @return an object to be tracked for the service.
   */
  public Object addingService(ServiceReference servRef) {
    Object service = super.bc.getService(servRef);
    boolean needed = false;
    // Only the first instance of each service type is kept; later registrations of the same type
    // are released below.
    if (service instanceof Timer && timer == null) {
      timer = (Timer)service;
      if (rssApplication != null) {
        rssApplication.setTimer(timer);
      }
      needed = true;
    }
    //RSS DB
    if (service instanceof DBManager && dbManager == null) {
      dbManager = (DBManager) service;
      // set database.
      try {
        if (rssApplication != null) {
        	rssApplication.setDB(dbManager.getCustomDB(RSS_DB, 
	                ApplicationService.getDBRootFile(RSS_DB)));
        }
        // needed is set only if getCustomDB did not throw, so a failure leaves dbManager assigned
        // but releases the service reference.
        needed = true;
      } catch (Exception e) {
      	Logger.error("Failed to get db!", e);
      }
    }
    //thread pool
    if (service instanceof ThreadPoolManager && threadPool == null) {
    	threadPool = (ThreadPoolManager)service;
    	needed = true;
    }
  	//Handler firmware 
    if (service instanceof FirmwareHandler && fHandler == null) {
    	fHandler = (FirmwareHandler)service;
    	needed = true;
    }

    //sysnotifications
    if (service instanceof SystemNotifications && sysNotifications == null) {
    	sysNotifications = (SystemNotifications)service;
    	needed = true;
    }
    
    // A service nobody kept is released and null is returned, which tells the ServiceTracker not
    // to track it.
    if (!needed) {
    	super.bc.ungetService(servRef);
    	service = null;
    }
    return service;
  }

  /**
   * Modifies a required service according to a service reference.
   * The method is empty and must be overrides from subclass if some service is
   * tracked and required to be modified.
   * 
   * @param servRef,
   *            the service reference of the service.
   * @param service,
   *            the service to modify.
   */
  public void modifiedService(ServiceReference servRef, Object service) {
  }
  
  /**
   * ServiceTracker customizer. Removes a required service according to a
   * service reference.
   * 
   * @param servRef,
   *            the service reference of the service.
   * @param service,
   *            the service to remove.
   */
  public void removedService(ServiceReference servRef, Object service) {
    //RSS Timer
	if (service == timer) {
    	// Fields are compared by identity, so only the instance kept in addingService is cleared.
    	timer = null;
    	if (rssApplication != null) {
    		rssApplication.setTimer(null);
    	}
    } 
	//RSS db manager
	if (service == dbManager && rssApplication != null) {
  	  	// unset database.
      try {
      	dbManager.ungetCustomDB(RSS_DB);
      } catch (Exception e) {
      	Logger.error("Failed to unget db!", e);
      }
      rssApplication.setDB(null);
    } 
	if (service == dbManager) {
		dbManager = null;
	}
	//Thread pool
	if (service == threadPool){
		threadPool = null;
	}
	//Handler firmware
	if (service == fHandler) { 
		fHandler = null;
	}
	
	//sysnotifications
    if (service == sysNotifications) { 
    	sysNotifications = null;
    }
    
    super.bc.ungetService(servRef);
  }
  
  /**
   * Return the filter conditions for all optional services.
   * 
   * @return the filter.
   */
	public String getServicesFilter() {
		return FILTER;
	}
	
	void exec(Runnable task, String threadName){
		if (threadPool != null){
	        // The value 3 is passed as given to ThreadPoolManager.execute.
	        threadPool.execute(task, 3, threadName);
		} else {
			if (Logger.isDebugOn()) {
				Logger.debug(new StringBuffer().append(" Can not execute '").append(threadName).append("'. ThreadPoolManager is null.").toString());
			}
			// Without a thread pool the task runs synchronously on the caller's thread.
			task.run();
		}
	}
	
  boolean isConnected(){
  	// The field is copied to a local so that a concurrent removedService cannot null it between
  	// the check and the call.
  	FirmwareHandler fHandler = this.fHandler;
  	Logger.debug(new StringBuffer().append("FirmwareHandler: ").append(fHandler).toString());
  	// A missing FirmwareHandler counts as connected.
  	return (fHandler == null || fHandler.checkNetworkState());
  }
  
  SystemNotifications getSystemNotifications(){
  	return sysNotifications;
  }
  
  BundleContext getBundleContext(){
  	return super.bc;
  }
}
