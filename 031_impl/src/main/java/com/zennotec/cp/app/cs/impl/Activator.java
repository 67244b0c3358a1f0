/*
 * Acts as both application factory and GUI factory for this bundle and tracks services matching
 * FILTER, keeping the application manager and the custom database in static fields that other
 * classes read. start creates the Logger, runs the superclass start and then registers itself as
 * an ApplicationGUIFactory. stop undoes these steps in reverse order. addingService and
 * removedService fill and clear the static fields as the services come and go, and
 * createApplicationService hands each new KControlScreenImpl whatever database is current at that
 * moment.
 */
package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator that also acts as the factory for the "CP-CS" and "CP-WELCOME" application
 * types and their GUIs, and tracks the application manager and database manager services.
 */
public class Activator extends AbstractApplicationFactory implements ApplicationGUIFactory {

	/**
	 * LDAP OR-filter that matches a service registered under either the ApplicationManager or the
	 * DBManager class name; getServicesFilter returns it.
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

	/**
	 * Name used both to request the custom database (with the create flag set) and to release it,
	 * so the two calls must stay in step.
	 */
	private static final String CUSTOM_DB = "bje_floorplan";

	public static ApplicationManager appManager;
	private Logger logger = null;
	private ServiceRegistration guiReg;
	/**
	 * Stays null until a DBManager is tracked and getCustomDB succeeds, and is reset to null when
	 * that manager goes away.
	 */
	static DB db;

	public void start(BundleContext bc) throws Exception {
		logger = new Logger(bc);
		// The tracker is opened before the factory is registered, so either service may already
		// be present when the application manager starts creating applications.
		super.start(bc);
		// The GUI factory is registered only after the superclass start, and stop unregisters it
		// before calling the superclass stop.
		guiReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
	}

	public void stop(BundleContext bc) throws Exception {
		guiReg.unregister();
		super.stop(bc);
		// KFloorLayout reads this static field and skips opening a screen while it is null.
		appManager = null;
		logger.close();
		logger = null;
	}

	BundleContext getContext() {
		return bc;
	}

	public String getServicesFilter() {
		return FILTER;
	}

	public String[] getApplicationTypes() {
		return new String[] { "CP-CS", "CP-WELCOME" };
	}

	/**
	 * The welcome screen is a single instance (-1) that is always there.
	 */
	public int getInstanceType(String applicationType) {
		return "CP-WELCOME".equals(applicationType) ? INSTANCE_TYPE_ALWAYS_PRESENT : INSTANCE_TYPE_MULTIPLE;
	}

	/**
	 * Throws instead of returning null, so callers never receive a missing database.
	 */
	public static DB getDB() {
		if (db == null)
			throw new RuntimeException("DB is null");
		return db;
	}

	public ApplicationService createApplicationService(String applicationType, int instanceId) {
		if (!"CP-CS".equals(applicationType) && !"CP-WELCOME".equals(applicationType)) {
			return null;
		}
		KControlScreenImpl app = new KControlScreenImpl(applicationType, instanceId, this);
		// Passes the database current at creation time, which is null if no DBManager has been
		// tracked yet.
		app.setDB(db);
		return app;
	}

	public ApplicationGUI createApplicationGUI(ApplicationContext context) {
		return new ControlScreenGUI(context);
	}

	public ApplicationGUI createApplicationGUI(ApplicationContext context, int character) {
		return createApplicationGUI(context);
	}

	public void applicationServiceCreated(ApplicationContext context) {
	}

	public void applicationServiceDeleting(ApplicationContext context) {
	}

	/**
	 * Per the ServiceTracker customizer contract, returning the service keeps it tracked, and
	 * returning null makes the tracker ignore the reference.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
			return service;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				// If this throws, the exception is swallowed and db keeps its previous value.
				db = dbManager.getCustomDB(CUSTOM_DB, true);
			} catch (Exception e) {
			}
			return service;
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
				// Releases the database under the same name that was used to obtain it.
				dbManager.ungetCustomDB(CUSTOM_DB);
				db = null;
			} catch (Exception e) {

			}
		}
	}

}
