package com.zennotec.cp.app.alarmcu.impl;

import com.zennotec.cp.app.alarmcu.impl.logic.AlarmCUWrapper;
import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class is the entry point to the CP ALCU application. It tracks (via OSGI
 * Service Tracker) several types of required services: Timer, DBManager,
 * Application Shell and system notifications. It extends the AbstractApplicationFactory
 * from Application Model to create the application service.
 */
public class Activator extends AbstractApplicationFactory implements BundleActivator,
        ServiceTrackerCustomizer {

	public final static String[] APP_TYPES = new String[] { "CP-ALCU" };

	public BundleContext bc;

	private Timer timer;

	private DBManager dbManager;

	protected ServiceTracker tracker;

	private AlarmCUWrapper wrapper;

	private ApplicationManager shell;

	private SystemNotifications notifications;

	/**
	 * The filter matches any service registered under one of the four interfaces, so one tracker
	 * covers Timer, ApplicationManager, DBManager and SystemNotifications together.
	 */
	private final String LDAP_FILTER = new StringBuffer().append(
					"(| (objectClass=").append(Timer.class.getName()).append(")")
					.append('(').append("objectClass").append('=')
					.append(ApplicationManager.class.getName()).append(')')
					.append('(').append("objectClass").append('=')
					.append(DBManager.class.getName()).append(')')
					.append('(').append("objectClass").append('=')
					.append(SystemNotifications.class.getName()).append("))")
					.toString();

	private Logger logger;

	/** @see BundleActivator#start(BundleContext) */
	public void start(BundleContext bc) throws Exception {
		// Instantiate the logger
		logger = new Logger(bc);

		// Logger's static methods use the log created just above, so no logging may happen before
		// that constructor runs.
		Logger.debug("Bundle start!");

		this.bc = bc;
		// Service tracker
		try {
			// An invalid filter is only logged; start then continues without a tracker, and stop
			// copes with a null tracker.
			this.tracker = new ServiceTracker(bc, bc.createFilter(this.LDAP_FILTER), this);
			this.tracker.open();
		} catch (InvalidSyntaxException e) {
			Logger.error("Major error!", e);
		}

		// Timer
		ServiceReference ref = bc.getServiceReference(Timer.class.getName());
		// The tracker may already have set the field through addingService; this direct lookup
		// sets it again, and a missing service leaves it null.
		if (ref != null) {
			timer = (Timer) bc.getService(ref);
			Logger.debug("Timer service obtained!");
		}

		// DbManager
		ref = bc.getServiceReference(DBManager.class.getName());
		if (ref != null) {
			dbManager = (DBManager) bc.getService(ref);
			Logger.debug("DB service obtained!");
		}
		// The factory is initialised last, so the service fields are already filled when the
		// application model calls back.
		super.start(bc);
	}

	/** @see BundleActivator#stop(BundleContext) */
	public void stop(BundleContext bc) throws Exception {
		Logger.debug("Bundle stopped!");
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}

		// Errors from destroy are caught so the wrapper reference is still cleared when stop ends.
		try {
			super.stop(bc);
		} catch (Throwable th) {
			Logger.error("Error destroying application!", th);
		}

		wrapper = null;
	}

	/**
	 * Creates the application service and keeps a reference to it.
	 */
	public ApplicationService createApplicationService(String applicationType, int instanceId) {
		Logger.debug("Create application wrapper invoked!");
		// Each call replaces the stored wrapper, so only the latest instance is reachable through
		// this activator.
		wrapper = new AlarmCUWrapper(applicationType, instanceId, this);
		return wrapper;
	}

	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	public int getInstanceType(String applicationType) {
		return INSTANCE_TYPE_SINGLETON;
	}

	/**
	 * The activator tracks its services itself.
	 */
	public String getServicesFilter() {
		return null;
	}

	public Timer getTimer() {
		return timer;
	}

	public DBManager getDBService() {
		return dbManager;
	}

	public SystemNotifications getNotifications() {
		return notifications;
	}

	public ApplicationService getApplication(String appType, int instanceId) {
		// Returns null while no ApplicationManager is tracked.
		return shell == null ? null : shell.getApplication(appType, instanceId);
	}

	/** Called by the ServiceTracker upon adding new service. */
	public Object addingService(ServiceReference sr) {
		// The service found for the reference is matched by type; a service of none of the three
		// types is still returned and tracked.
		Object service = bc.getService(sr);
		if (service instanceof Timer) {
			timer = (Timer) service;
		} else if (service instanceof DBManager) {
			dbManager = (DBManager) service;
		} else if (service instanceof ApplicationManager) {
			this.shell = (ApplicationManager) service;
		} else if (service instanceof SystemNotifications) {
			notifications = (SystemNotifications) service;
		}
		return service;
	}

	public void modifiedService(ServiceReference sr, Object service) {
	}

	/** Called by the ServiceTracker when any of the required service is removed. */
	public void removedService(ServiceReference sr, Object service) {
		// The type is found by fetching the service again rather than by using the service
		// argument.
		Object removed = bc.getService(sr);
		if (removed instanceof Timer) {
			timer = null;
		} else if (removed instanceof DBManager) {
			dbManager = null;
		} else if (removed instanceof ApplicationManager) {
			shell = null;
		} else if (removed instanceof SystemNotifications) {
			notifications = null;
		}
	}

}
