/*
 * Acts as the bundle activator and application factory for a single application type. start opens
 * a service tracker over a filter of four service classes, then passes the context to the base
 * factory. The tracker callbacks store the timer, sequence command provider, shell and a custom
 * database in fields, and clear them when those services are removed. createApplicationWrapper
 * keeps the wrapper it builds, and createApplication hands that same wrapper to each full-screen
 * view. The getters return whatever services are currently present, or null.
 */
package com.zennotec.cp.app.stimer.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {
	public static final String	APP_TYPES[]		= {
												"CP-SRTTMR"
											};
	/**
	 * Name of the custom database requested from the DB manager; a system property overrides the
	 * default.
	 */
	public static final String	STIMER_DB		= System.getProperty("bje.cp.stimer.db", "bjestimer");
	static Class	timerClass;
	static Class	applicationManagerClass;
	static Class	dbManagerClass;
	static Class	sequenceCommandProviderClass;
	/**
	 * LDAP OR filter of objectClass terms for four class names. Each Class field above is still
	 * null during static initialization, so loadClass resolves it and caches it. A missing class
	 * becomes a NoClassDefFoundError while this class initializes.
	 */
	public static final String	FILTER			= new StringBuffer()
												.append("(|(objectClass=")
												.append((timerClass == null ? timerClass = loadClass("com.zalnoren.util.timer.Timer")
																		: timerClass).getName())
												.append(")(").append(Constants.OBJECTCLASS)
												.append('=')
												.append((applicationManagerClass == null ? applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")
																				:
																					applicationManagerClass).getName())
												.append(")")
												.append("(").append(Constants.OBJECTCLASS)
												.append('=')
												.append((dbManagerClass == null ? dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")
																				:
																					dbManagerClass).getName())
												.append(")")
												.append(
														"(")
												.append(Constants.OBJECTCLASS)
												.append('=')
												.append((sequenceCommandProviderClass == null ? sequenceCommandProviderClass = loadClass("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider")
																							:
																								sequenceCommandProviderClass).getName())
												.append("))").toString();

	BundleContext				bc;
	private ServiceTracker		tracker			= null;
	private Logger				logger			= null;
	private Timer				timer;
	private SequenceCommandProvider	scProvider;
	private KShell				shell;
	private STimerControl			appWrapper;
	private DB db;

	public void start(BundleContext bc) {
		this.bc = bc;
		logger = new Logger(bc);
		try {
			// The tracker calls back into this object; opening it can call addingService at once
			// for services that are already registered.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException ex) {
			// The failure is only logged, and init still runs without a tracker.
			Logger.error("Cannot start stimer bundle", ex); //$NON-NLS-1$
		}
		super.init(bc);
	}

	public void stop(BundleContext bc) {
		super.destroy(bc);
		logger.close();
		logger = null;
		db = null;
	}

	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	public KApplication createApplication(String applicationType, int instanceID) {

		// Only the first and only entry of APP_TYPES is accepted; any other type, or null, yields
		// null.
		if (APP_TYPES[0].equals(applicationType)) {
			Logger.debug("Create Application: " + applicationType);
			// Uses the wrapper stored by createApplicationWrapper, which is null if that method
			// has not been called yet.
			return new STimerFullScreenView(appWrapper, APP_TYPES[0]);
		} else {
			return null;
		}
	}

	public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceID) {
		// Each call overwrites the stored wrapper, so getApplicationWrapper and later views see
		// the latest one.
		appWrapper = new STimerControl(applicationType, instanceID, this);
		return appWrapper;
	}

	public Timer getTimerService() {
		return timer;
	}

	public SequenceCommandProvider getSCommandProvider() {
		return scProvider;
	}

	public KStatusBar getKStatusBar() {
		if (shell != null) {
			return shell.getStatusBar();
		}
		return null;
	}

	public ApplicationWrapper getApplicationWrapper() {
		return appWrapper;
	}

	/**
	 * Returns the service for the timer, provider and shell so the tracker keeps them; the
	 * DBManager branch and any other type return null.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof Timer) {
			timer = (Timer) service;
			return service;
		} else if (service instanceof SequenceCommandProvider) {
			scProvider = (SequenceCommandProvider) service;
			return service;
		} else if(service instanceof KShell){
			shell = (KShell)service;
			return service;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				// Only the DB obtained from the manager is kept, not the manager itself; a failure
				// is logged and leaves db unchanged.
				db = dbManager.getCustomDB(STIMER_DB);
			} catch (Exception ex) {
				Logger.error("Failed to get db! ", ex); //$NON-NLS-1$
			}
		}
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	/**
	 * Clears the matching field so the getters return null after the service goes away.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof Timer) {
			timer = null;
		} else if (service instanceof SequenceCommandProvider) {
			scProvider = null;
		} else if (service instanceof KShell) {
			shell = null;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				dbManager.ungetCustomDB(db);
			} catch (Exception ex) {
			}
		}
	}

	public DB getDB() {
		return db;
	}

	/**
	 * Converts a checked lookup failure into an error so it can be used inside the static field
	 * initializer.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
