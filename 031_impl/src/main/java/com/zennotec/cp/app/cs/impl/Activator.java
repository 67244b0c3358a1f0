package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator that also acts as the factory for the "CP-CS" and "CP-WELCOME" application
 * types, and tracks the application manager and database manager services.
 */
public class Activator extends ApplicationFactory implements BundleActivator,
		ServiceTrackerCustomizer {

	/**
	 * LDAP OR filter matching either service class, so one tracker follows both the
	 * ApplicationManager and the DBManager.
	 */
	public static final String FILTER = new StringBuffer()
			.append("(|(objectClass=")
			.append(ApplicationManager.class.getName())
			.append(")")
			.append("(")
			.append("objectClass")
			.append('=')
			.append(DBManager.class.getName())
			.append("))").toString();

	private static final String CUSTOM_DB = "bje_floorplan";

	private ServiceTracker tracker = null;
	BundleContext bc = null;
	public static ApplicationManager appManager;
	private KControlScreenImpl welcomeScreen;
	private Logger logger = null;
	/**
	 * Set only while a DBManager is tracked, and cleared again when that service goes away.
	 */
	static DB db;

	public void start(BundleContext bc) {
		logger = new Logger(bc);
		welcomeScreen = new KControlScreenImpl("CP-WELCOME", -1);
		this.bc = bc;
		try {
			// The tracker is opened before super.init, so either service may already be present
			// when the factory starts creating applications.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (Exception ex) {

		}

		super.init(bc);
	}

	public void stop(BundleContext bc) {
		super.destroy(bc);
		if (welcomeScreen != null) {
			welcomeScreen.dispose();
			welcomeScreen = null;
		}
		// This assumes start got as far as creating the tracker; if the filter had failed, tracker
		// would still be null here.
		tracker.close();
		tracker = null;
		appManager = null;
		logger.close();
		logger = null;
	}

	public String[] getApplicationTypes() {
		return new String[] { "CP-CS", "CP-WELCOME" };
	}

	public static DB getDB() {
		// Callers get an exception instead of null while no database manager is tracked.
		if (db == null)
			throw new RuntimeException("DB is null");
		return db;
	}

	public KApplication createApplication(String applicationType, int instanceId) {
		KControlScreenImpl app = null;
		if ("CP-CS".equals(applicationType)) {
			app = new KControlScreenImpl(applicationType, instanceId);
		} else if ("CP-WELCOME".equals(applicationType)) {
			// The welcome screen is a single instance made in start, so every "CP-WELCOME" request
			// returns the same object.
			app = welcomeScreen;
		}
		// An unknown type leaves app null, and this call then throws a NullPointerException.
		app.setActivator(this);
		// db may still be null here if the DBManager has not been tracked yet.
		app.setDB(db);
		return app;
	}

	public ApplicationWrapper createApplicationWrapper(String applicationType,
			int instanceId) {
		// All three hooks delete the stored floor entry, so a changed or freshly loaded
		// configuration does not reuse the old floor. I/O errors are ignored.
		return new ControlScreensWrapper(applicationType, instanceId, this) {
			public void configurationUpdated() {
				super.configurationUpdated();
				if (db != null) {
					try {
						db.delete(KControlScreenImpl.floor);
					} catch (IOException ioe) {
					}
				}
			}

			public void configurationInitted() {
				super.configurationInitted();
				if (db != null) {
					try {
						db.delete(KControlScreenImpl.floor);
					} catch (IOException ioe) {
					}
				}
			}

			public void deleteDB() {
				if (db != null) {
					try {
						db.delete(KControlScreenImpl.floor);
					} catch (IOException ioe) {
					}
				}
			}
		};
	}

	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
			// Returning the service keeps it tracked, so removedService is called when it goes
			// away.
			return service;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				db = dbManager.getCustomDB(CUSTOM_DB, true);
			} catch (Exception e) {
			}
			// Returning null tells the tracker not to track this reference, so removedService is
			// never called for a DBManager.
			return null;
		}
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {

	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof ApplicationManager) {
			appManager = null;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				dbManager.ungetCustomDB(CUSTOM_DB);
				// db is cleared only when ungetCustomDB does not throw.
				db = null;
			} catch (Exception e) {

			}
		}
	}

}
