package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, ApplicationFactory, ServiceListener {

	/**
	 * Application types that this factory creates
	 */
  public static final String[] APP_TYPES = { "CP-MSGCNTR" };
  
	/**
	 * Filter of the service events this bundle is notified about:
	 * sequence command provider, DB manager, timer, thread pool manager
	 * and application manager services.
	 */

	private final String LDAP_FILTER = 
		new StringBuffer().append("(| (objectClass=")
		.append(SequenceCommandProvider.class.getName()).append(")")
		.append('(').append(Constants.OBJECTCLASS).append('=')
		.append(DBManager.class.getName()).append(")")
		.append('(').append(Constants.OBJECTCLASS).append('=')
		.append(Timer.class.getName()).append(")")
		.append('(').append(Constants.OBJECTCLASS).append('=')
		.append(ThreadPoolManager.class.getName()).append(")")
		.append('(').append(Constants.OBJECTCLASS).append('=')
		.append(ApplicationManager.class.getName()).append("))").toString();

	/**
	 * Bundle context of this bundles
	 */
	public BundleContext bc;

	/**
	 * Sequence command provider service.
	 */
	private SequenceCommandProvider seqManipulator;
	
	/**
	 * Registration of this application factory
	 */
	private ServiceRegistration factoryRegistration;
  
  /**
	 * Application manager of the shell
	 */
  private ApplicationManager shell;
	
  /**
   * DB manager service for export messages
   */
  private DBManager dbManager;
  
  /**
   * Timer service
   */
  private Timer timer;
  
  /**
   * ThreadPool Manager service
   */
  private ThreadPoolManager tpManager;
  
  private Logger logger;
  
	/**
	 * Activator constructor
	 */
	public Activator() {}

	/**
	 * Bundle startup
	 * 
	 * @param bc
	 *            the bundle context
	 * @throws Exception
	 *             if an exception occurs ( on start up )
	 */
	public void start(BundleContext bc) throws Exception {
		// The Logger must be created first, because every static Logger call below dereferences
		// the shared log and would throw before it exists.
		logger = new Logger(bc);
		Logger.debug("Bundle start!");
		this.bc = bc;
		// If the ApplicationManager is not registered yet, the listener below picks it up on
		// REGISTERED.
		ServiceReference sr = bc.getServiceReference(ApplicationManager.class.getName());
		if (sr != null)
	    shell = (ApplicationManager) bc.getService(sr);
		try {
	    // The listener is added before the initial lookups so a service registered in between is
	    // still caught; a service found both ways is simply assigned twice.
	    bc.addServiceListener(this, LDAP_FILTER);
		} catch (InvalidSyntaxException ise) {
			Logger.error("Major error adding service listeners!", ise);
		}
		
		// Each service is optional at start; a missing one stays null until a REGISTERED event
		// arrives, so every getter may return null.
		ServiceReference ref = 
			bc.getServiceReference(SequenceCommandProvider.class.getName());
		if (ref != null) {
			seqManipulator = (SequenceCommandProvider) bc.getService(ref);
			Logger.debug("Sequence Command Provider service obtained!");
		}
		ref = bc.getServiceReference(DBManager.class.getName());
		if (ref != null) {
			dbManager = (DBManager) bc.getService(ref);
			Logger.debug("DB Manager service obtained!");
		}
		ref = bc.getServiceReference(Timer.class.getName());
		if (ref != null) {
			timer = (Timer) bc.getService(ref);
			Logger.debug("Timer service obtained!");
		}
		ref = bc.getServiceReference(ThreadPoolManager.class.getName());
		if (ref != null) {
			tpManager = (ThreadPoolManager) bc.getService(ref);
			Logger.debug("ThreadPoolManager service obtained!");
		}
		// Registration with the application model comes last, once the available services are in
		// place for createApplicationService.
		factoryRegistration = bc.registerService(ApplicationFactory.class.getName(), this, null);
	}

	/**
	 * Bundle stop
	 * 
	 * @param bc
	 *            the bundle context
	 * @throws Exception
	 *             if an exception occurs ( on stop )
	 */
	public void stop(BundleContext bc) throws Exception {
		factoryRegistration.unregister();
		Logger.debug("Bundle stopped!");
  }

	/**
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
  public String[] getApplicationTypes() {
  	return APP_TYPES;
  }

  public int getInstanceType(String applicationType) {
  	return 1;
  }

  public int getConfigurationPriority(String applicationType) {
  	return 1000;
  }

	/**
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplicationService(java.lang.String,
	 *      int)
	 */
  public ApplicationService createApplicationService(String applicationType,
			int instanceId) {
  	Logger.debug("Create application service invoked!");
  	return new FAMApplicationImpl(bc, applicationType, instanceId, this);
	}

	/**
	 * Provides the sequence manipulator.
	 * @return the sequence command provider.
	 */
	public SequenceCommandProvider getSequenceCommandProvider() {
	  return seqManipulator;
	}

	/**
	 * The bundle is notified for service events through this method
	 * 
	 * @param event
	 *            the event passed.
	 */
	public void serviceChanged(ServiceEvent event) {
		// All three branches call getService, which raises the framework's usage count for the
		// reference on every event.
		int type = event.getType();
		switch (type) {
			case ServiceEvent.REGISTERED: {
				Object eventService = bc.getService(event.getServiceReference());
				if(eventService instanceof SequenceCommandProvider) {
					seqManipulator = (SequenceCommandProvider) eventService;
					Logger.debug("Sequence Command Provider service registered!");
				}
				// A single service object may implement several of the filtered interfaces, so
				// every check runs rather than an else-if chain.
				if(eventService instanceof ApplicationManager) {
					shell = (ApplicationManager) eventService;
				}
				if(eventService instanceof DBManager) {
					dbManager = (DBManager) eventService;
				}
				if(eventService instanceof Timer) {
					timer = (Timer) eventService;
				}
				if(eventService instanceof ThreadPoolManager) {
					tpManager = (ThreadPoolManager) eventService;
				}
				break;
			}
			case ServiceEvent.MODIFIED: {
				Object eventService = bc.getService(event.getServiceReference());
				if(eventService instanceof ApplicationManager) {
					shell = (ApplicationManager) eventService;
				}
				break;
			}
			case ServiceEvent.UNREGISTERING: {
				Object eventService = bc.getService(event.getServiceReference());
				// Sequence provider, timer and thread pool are cleared only when the leaving
				// object equals the one held, so a replacement already taken from a later
				// REGISTERED event is kept.
				if(eventService.equals(seqManipulator)) {
					seqManipulator = null;
					Logger.debug("Sequence Manipulator service unregistered!");
				}
				if(eventService instanceof ApplicationManager) {
					shell = null;
				}
				if(eventService instanceof DBManager) {
					dbManager = null;
				}
				if(eventService.equals(timer)) {
					timer = null;
				}
				if(eventService.equals(tpManager)) {
					tpManager = null;
				}
				break;
			}
		}
	}

  /**
   * Returns the email application.
   * @return the application handler to ask for its fucntionallity.
   */
  public ApplicationService getEMail() {
  	if (shell == null)
  		return null;
		// Returns null when no shell is present; instance -1 is passed unchanged to the
		// application manager.
		return shell.getApplication("CP-MAIL", -1);
	}

  /**
   * Returns the mount manager service.
   * @return a reference to the MOUNT MANAGER service
   */
	public FSMountManager getMountManager() {
		// Looked up on every call rather than cached, so it reflects the current FirmwareHandler
		// registration.
		ServiceReference sref = bc.getServiceReference(FirmwareHandler.class.getName());
	  if (sref != null)
	    return ((FirmwareHandler)bc.getService(sref)).getFSMountManager();
		return null;
	}

	/**
   * Returns the DB service.
   * @return a reference to the DB service
   */
	public DBManager getDBService() {
	  return dbManager;
	}
	
	/**
	 * Returns the file browser application.
	 * @return the application handler to ask for its fucntionallity.
	 */
	public ApplicationService getFileBrowser() {
  	if (shell == null)
  		return null;
		return shell.getApplication("CP-FILE", -1);
	}

	/**
	 * Returns the notification center service.
	 * @return a reference to the NOTIFICATION CENTER service, or <code>null</code>
	 */
	public NotificationCenter getNotificationCenter() {
		ServiceReference sref = bc.getServiceReference(NotificationCenter.class.getName());
		return sref == null ? null : (NotificationCenter) bc.getService(sref);
	}

	/**
	 * Posts a warning of this application to the system notifications.
	 * @param message the message key.
	 */
	public void postWarningMessage(String message) {
		ServiceReference sref = bc.getServiceReference(SystemNotifications.class.getName());
		if (sref != null)
			((SystemNotifications) bc.getService(sref)).postWarning(APP_TYPES[0], message);
	}
	
	public Timer getTimer() {
	  return timer;
	}
	
	public ThreadPoolManager getTPManager() {
	  return tpManager;
	}

}
