/*
 * Bundle activator that feeds tracked platform services into static fields shared with
 * ConfigDBUtils and DPDBUtils. It also holds DP communicator registrations until a protocol
 * communicator arrives. start must set bc and the log before opening the tracker, since
 * addingService reads the static bc. register and unregister record each communicator in dpComms
 * and forward it to the current protocol communicator, and addingService replays the recorded set
 * when one appears. Start-level changes and an update-finished event both close the config DBs;
 * the start-level path backs them up first.
 */
package com.zennotec.cp.impl.sys.lib;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.dpe.DPDBUtils;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer, FrameworkListener, EventHandler {
	/**
	 * Read from the bje.cp.startlevel property, default 20; frameworkEvent treats a change to this
	 * level or above as the end of startup.
	 */
	private final static int LAST_START_LEVEL = Integer.getInteger("bje.cp.startlevel", 20).intValue();
	/**
	 * Matches a service registered under any of five class names; addingService returns null for
	 * anything else, so the tracker ignores it.
	 */
	public final static String FILTER = "(|(objectClass=" + DBManager.class.getName() + ")(objectClass=" + EventAdmin.class.getName() + ")(objectClass=" + Timer.class.getName() + ")(objectClass=" + ResourceProvider.class.getName() + ")(objectClass=" + "com.zennotec.cp.sys.dpe.DPProtocolCommunicator" + ")" + ")";
	public static SysLibLog log;
	public static BundleContext bc = null;
	public static ResourceProvider resourceProvider = null;
	private ServiceTracker tracker = null;
	public static String CONFIG_DB = System.getProperty("bje.cp.config.db", "bje_config");
	/**
	 * Name of the DB that keeps the stored data point values.
	 */
	public static String DATAPOINTS_DB = System.getProperty("bje.cp.datapoints.db", "bje_datapoints");
	/**
	 * Maps each communicator to its addresses, kept whether or not comm is set so they can be
	 * replayed. Registering the same communicator again replaces its addresses, and Hashtable
	 * rejects a null key or value with NullPointerException.
	 */
	private static Hashtable dpComms = new Hashtable(305);
	/**
	 * Only the first protocol communicator is used; while it is set, addingService returns null
	 * for any other.
	 */
	private static DPProtocolCommunicator comm = null;

	public void start(BundleContext bc) throws Exception {
		// Set before the tracker opens, because open calls addingService for services already
		// registered, and that method reads bc.
		Activator.bc = bc;
		log = new SysLibLog(bc);

		// The framework is still starting as long as the system bundle is not active
		ConfigDBUtils.isStarting = bc.getBundle(0L).getState() != Bundle.ACTIVE;
		DateUtils.init();

		// Create a tracker that will trace all required services 
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {}
		// Add listener to catch the start level changes
		bc.addFrameworkListener(this);		
		// Add listener to catch the 'import_project' event
		String[] topics = new String[] { "com/zennotec/update" };
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, topics);
		// handleEvent narrows the events further by their id property; the framework drops this
		// registration when the bundle stops.
		bc.registerService(EventHandler.class.getName(), this, props);
	}

	/**
	 * Closing the tracker calls removedService for each tracked service, which closes the DBs and
	 * clears the shared fields; clearing comm and dpComms afterwards makes a restart begin with an
	 * empty queue.
	 */
	public void stop(BundleContext event) throws Exception {
		event.removeFrameworkListener(this);
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		DateUtils.dispose();
		comm = null;
		dpComms.clear();
	}

	/**
	 * Without a protocol communicator the entry waits in dpComms and is registered later in
	 * addingService.
	 */
	public static void register(DPCommunicator dp, String[] addresses) {
		dpComms.put(dp, addresses);
		if (comm != null) {
			comm.registerDPComunicator(dp, addresses);
		}
	}

	public static void unregister(DPCommunicator dp) {
		dpComms.remove(dp);
		if (comm != null) {
			comm.unregisterDPComunicator(dp);
		}
	}

	public static DPProtocolCommunicator getProtocolCommunicator() {
		return comm;
	}

	/**
	 * Returns null while no timer service is tracked.
	 */
	public static Timer getTimerService() {
		return ConfigDBUtils.timer;
	}

	/**
	 * Returns the registered thread pool manager, or null when there is none.
	 */
	public static ThreadPoolManager getThreadPoolManager() {
		// Reading bc once keeps the null check and the lookup on the same context.
		BundleContext context = bc;
		ServiceReference ref = context == null ? null : context.getServiceReference(ThreadPoolManager.class.getName());
		return ref == null ? null : (ThreadPoolManager) context.getService(ref);
	}

	/**
	 * Returns the registered fault manager, or null when there is none.
	 */
	public static FaultManager getFaultManager() {
		BundleContext context = bc;
		ServiceReference ref = context == null ? null : context.getServiceReference(FaultManager.class.getName());
		return ref == null ? null : (FaultManager) context.getService(ref);
	}

	/**
	 * Returns the application of the given type and instance (-1 for the first of the type) from
	 * the registered application manager, or null when there is no manager or no such application.
	 */
	public static ApplicationService getApplicationService(String appType, int appId) {
		BundleContext context = bc;
		ServiceReference ref = context == null ? null : context.getServiceReference(ApplicationManager.class.getName());
		ApplicationManager manager = ref == null ? null : (ApplicationManager) context.getService(ref);
		return manager == null ? null : manager.getApplication(appType, appId);
	}

	/*
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference ref) {
		// A non-null return tells the tracker to keep the service and later pass it to
		// removedService; both DB utility classes receive the same DBManager and Timer.
		Object service = bc.getService(ref);
		if (service instanceof DBManager) {
			ConfigDBUtils.dbm = (DBManager) service;
			DPDBUtils.dbm = (DBManager) service;
			return service;
		} else if (service instanceof Timer) {
			ConfigDBUtils.timer = (Timer) service;
			DPDBUtils.timer = (Timer) service;
			return service;
		} else if (service instanceof EventAdmin) {
			ConfigDBUtils.eventAdmin = (EventAdmin) service;
			return service;
		} else if (service instanceof ResourceProvider) {
			resourceProvider = (ResourceProvider) service;
			return service;
		} else if ((service instanceof DPProtocolCommunicator) && comm == null) {
			comm = (DPProtocolCommunicator) service;
			// register all communicators collected so far
			Enumeration en = dpComms.keys();
			while (en.hasMoreElements()) {
				DPCommunicator dp = (DPCommunicator) en.nextElement();
				String[] ads = (String[]) dpComms.get(dp);
				comm.registerDPComunicator(dp, ads);
			}
			return service;
		} else {
			return null;
		}
	}

	public void modifiedService(ServiceReference ref, Object service) {}
	
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof DBManager) {
			// DB handles are closed at once, before the manager reference is dropped.
			ConfigDBUtils.closeImmediately();
			ConfigDBUtils.dbm = null;
			DPDBUtils.closeImmediately();
			DPDBUtils.dbm = null;
		} else if (service instanceof Timer) {
			ConfigDBUtils.timer = null;
			DPDBUtils.timer = null;
		} else if (service instanceof EventAdmin) {
			ConfigDBUtils.eventAdmin = null;
		} else if (service instanceof ResourceProvider) {
			resourceProvider = null;
		} else if (service instanceof DPProtocolCommunicator) {
			// dpComms keeps its entries, so a later protocol communicator gets all of them
			// replayed.
			comm = null;
		}
	}

	public void frameworkEvent(FrameworkEvent event) {
		// Runs on every change that lands at or above the threshold, so backup and close repeat;
		// with the default 20, a change to 19 does nothing, while a change to 20 or 21 runs them.
		if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
			if (getCurrentFWStartLevel() >= LAST_START_LEVEL) {
				ConfigDBUtils.isStarting = false; // from now the bundle will be able to open/close DB's
				ConfigDBUtils.backupAllDBs(); // backup the persistent DB's
				ConfigDBUtils.close();
			}
		}
	}

	private int getCurrentFWStartLevel() {
		ServiceReference ref = bc.getServiceReference(StartLevel.class.getName());
		if (ref == null) {
			// -1 never reaches the default threshold, so without a StartLevel service startup is
			// not ended here.
			return -1;
		}
		StartLevel levelService = (StartLevel) bc.getService(ref);
		bc.ungetService(ref);
		return levelService.getStartLevel();
	}

	public void handleEvent(Event event) {
		// only the selected topic is registered
		if (CPConfigManager.UPDATE_FINISHED.equals(event.getProperty("id"))) {
			ConfigDBUtils.close();
			// The guard skips the debug call when that level is off.
			if (SysLibLog.isDebugOn(SysLibLog.SYSLIB_LEVEL)) {
				SysLibLog.debug(SysLibLog.SYSLIB, SysLibLog.SYSLIB_LEVEL, "Project imported. Closing DB...");
			}
		}
	}
}
