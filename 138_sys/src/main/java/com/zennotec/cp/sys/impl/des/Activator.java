/*
 * Starts the core only once a phone application container, the DES service and a timer are all
 * registered, either already at start or later through a filtered service listener, and stops it
 * when any of them unregisters. While the core runs, the class handles update events and wipes the
 * stored history and snapshot files when a project update starts. Static helpers load history from
 * a custom DB into the operator's slot array and write single entries back. The static context and
 * bundle directory are set in start and must exist before those helpers or DESHistoryEventImpl's
 * snapshot paths are used.
 */
package com.zennotec.cp.sys.impl.des;

import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.impl.des.session.DESCoreCommands;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator, ServiceListener, EventHandler {

	private static final String CUSTOM_DB = "bje_des";

	/**
	 * Key path of the stored entry count. Entries live beside it under "History" as Event_0
	 * through Event_(count-1).
	 */
	private static final String[] DB_SIZE_PATH = new String[] { "History", "Size" };

	/**
	 * Matches the registration of DESService, PhoneApplicationContainer or Timer. serviceChanged
	 * relies on only these three types ever arriving.
	 */
	private static final String FILTER = new StringBuffer().append("(|(objectClass=").append(DESService.class.getName()).append(")(").append("objectClass").append("=").append(PhoneApplicationContainer.class.getName()).append(")(objectClass=").append(Timer.class.getName()).append("))").toString();

	private static String bundleDir;

	/**
	 * Highest stored slot index plus one. It only grows in updateDB and is reset by releaseDB.
	 */
	private static int dbSize;

	private static BundleContext context;

	private Logger logger;

	private ServiceReference pacRef;

	private ServiceReference desRef;

	private ServiceReference timerRef;

	private ServiceRegistration commandsReg;

	private ServiceRegistration eventReg;

	private LinphoneOperator operator;

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		// The bundle's private data directory is where snapshot files are written and later
		// deleted.
		bundleDir = bundleContext.getDataFile("").getAbsolutePath();
		logger = new Logger(bundleContext);
		pacRef = bundleContext.getServiceReference(PhoneApplicationContainer.class.getName());
		desRef = bundleContext.getServiceReference(DESService.class.getName());
		timerRef = bundleContext.getServiceReference(Timer.class.getName());
		// The core launches here only if all three services are already registered. Otherwise
		// serviceChanged launches it once the last one appears.
		if (pacRef != null && desRef != null && timerRef != null) launchDESCore((PhoneApplicationContainer)context.getService(pacRef), (DESService)context.getService(desRef), (Timer)context.getService(timerRef));
		// The listener is added after the initial check, so a service registered later still
		// completes the set and triggers the launch.
		bundleContext.addServiceListener(this, FILTER);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		// The core is released before the listener is removed and the logger is closed.
		stopDESCore();
		bundleContext.removeServiceListener(this);
		logger.close();
	}

	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			ServiceReference ref = event.getServiceReference();
			// Any registered service that is not a container or timer is taken to be the DES
			// service. That holds only because FILTER admits just these three classes.
			Object svc = context.getService(ref);
			if (svc instanceof PhoneApplicationContainer) pacRef = ref; else if (svc instanceof Timer) timerRef = ref; else desRef = ref;
			if (pacRef != null && desRef != null && timerRef != null) {
				if (Logger.isDebugOn()) Logger.debug("Launchihng DES");
				launchDESCore((PhoneApplicationContainer)context.getService(pacRef), (DESService)context.getService(desRef), (Timer)context.getService(timerRef));
			}
			break;
		case ServiceEvent.UNREGISTERING:
			// Losing any one of the three services stops the whole core. Only the reference that
			// left is cleared, so the core launches again once it returns.
			stopDESCore();
			Object gone = context.getService(event.getServiceReference());
			if (gone instanceof PhoneApplicationContainer) pacRef = null; else if (gone instanceof Timer) timerRef = null; else desRef = null;
			break;
		}
	}

	/**
	 * Builds the operator, then subscribes this object to the update topic so handleEvent only
	 * runs while a core exists. The diagnostic command set is registered only when the system
	 * property is true.
	 */
	private void launchDESCore(PhoneApplicationContainer pac, DESService des, Timer timer) {
		try {
			operator = new LinphoneOperator(pac, des, timer);
			Hashtable props = new Hashtable();
			props.put(EventConstants.EVENT_TOPIC, new String[] { "com/zennotec/update" });
			eventReg = context.registerService(EventHandler.class.getName(), this, props);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -Dbje.cp.descore.commands=true
		if (Boolean.getBoolean("bje.cp.descore.commands")) {
			commandsReg = context.registerService(PluggableCommands.class.getName(), new DESCoreCommands(des, operator), null);
		}
	}

	/**
	 * Undoes launchDESCore. Registrations are removed before the operator is released, and
	 * registrations and the operator are set to null so a later call skips them.
	 */
	private void stopDESCore() {
		if (commandsReg != null) {
			commandsReg.unregister();
			commandsReg = null;
		}
		if (eventReg != null) {
			eventReg.unregister();
			eventReg = null;
		}
		if (timerRef != null) context.ungetService(timerRef);
		if (pacRef != null) context.ungetService(pacRef);
		if (desRef != null) context.ungetService(desRef);
		if (operator != null) {
			operator.release();
			operator = null;
		}
	}

	/**
	 * Only the UPDATE_STARTED id matters here, and every other event on the topic is ignored.
	 */
	public void handleEvent(Event e) {
		Integer type = (Integer)e.getProperty("id");
		if (CPConfigManager.UPDATE_STARTED.equals(type)) {
			if (Logger.isDebugOn()) Logger.debug("Project update started ...");
			releaseDB();
		}
	}

	public static String getBundleDir() {
		return bundleDir;
	}

	/**
	 * Removes the whole History subtree, including the size key, and deletes every plain file in
	 * the bundle directory, which is where the snapshot JPEGs live. Subdirectories are left in
	 * place.
	 */
	private static void releaseDB() {
		DB db = getDB();
		try {
			db.delete(new String[] { "History" });
			dbSize = 0;
		} catch (IOException ex) {
			Logger.error("Failed deleting DES history. ");
		}
		File snapshotsDir = new File(bundleDir);
		File[] files = snapshotsDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) files[i].delete();
		}
	}

	/**
	 * Looks up the DB manager on every call and releases the manager reference in finally. It
	 * returns null when no manager is registered or opening the custom DB fails.
	 */
	private static DB getDB() {
		DB result = null;
		DBManager manager = null;
		ServiceReference ref = context.getServiceReference(DBManager.class.getName());
		try {
			if (ref != null && (manager = (DBManager)context.getService(ref)) != null) result = manager.getCustomDB(CUSTOM_DB);
		} catch (IOException e) {
			Logger.error("IO error getting DB !", e);
		} finally {
			context.ungetService(ref);
		}
		return result;
	}

	private static void ungetDB() {
		DBManager manager = null;
		ServiceReference ref = context.getServiceReference(DBManager.class.getName());
		try {
			if (ref != null && (manager = (DBManager)context.getService(ref)) != null) manager.ungetCustomDB(CUSTOM_DB);
		} catch (IOException e) {
			Logger.error("IO error getting DB !", e);
		} finally {
			context.ungetService(ref);
		}
	}

	/**
	 * Rebuilds the operator's ring from the DB. last becomes the slot with the highest sequence
	 * number and next the slot after it, wrapping. For example, with 10 slots and the newest entry
	 * in slot 9, last is 9 and next is 0. Slots holding invalid entries become null. Each entry
	 * still marked new raises the operator's counter. The stored count must not exceed
	 * operator.history.length.
	 */
	static void historyFromDB(LinphoneOperator operator) {
		DB db = getDB();
		if (db != null) {
			try {
				try {
					dbSize = db.getIntValue(DB_SIZE_PATH);
				} catch (RuntimeException e) {
					dbSize = 0;
					operator.next = operator.last = 0;
				}
				int lastSequenceNum = -1;
				for (int i = 0; i < dbSize; i++) {
					DESHistoryEventImpl event = new DESHistoryEventImpl(operator, i);
					db.getValue(new String[] { "History", new StringBuffer().append("Event_").append(i).toString() }, event);
					if (event.isValid) {
						operator.history[i] = event;
						if (event.getSequenceNumber() > lastSequenceNum) {
							operator.last = i;
							operator.next = (i + 1) % operator.history.length;
							lastSequenceNum = event.getSequenceNumber();
						}
						if (event.isNew()) operator.incEvents();
					} else operator.history[i] = null;
				}
				// Restarts the shared counter above the newest loaded entry, so new events keep
				// sorting after old ones.
				if (lastSequenceNum > 0) DESHistoryEventImpl.initSequenceNumber(lastSequenceNum);
			} catch (IOException e) {
				Logger.error("Failed loading history entries from DB !", e);
				operator.next = operator.last = 0;
			} finally {
				ungetDB();
			}
		}
	}

	/**
	 * Class-level synchronization keeps the size update and the entry write of one event from
	 * interleaving with another's. The size only grows, for example from 3 to 5 when slot 4 is
	 * written.
	 */
	static synchronized void updateDB(DESHistoryEventImpl event) {
		DB db = getDB();
		int i = event.index;
		if (db != null) {
			try {
				if (i + 1 > dbSize) {
					dbSize = i + 1;
					db.setValue(DB_SIZE_PATH, dbSize);
				}
				db.setValue(new String[] { "History", new StringBuffer().append("Event_").append(i).toString() }, event, (byte) 20);
			} catch (IOException e) {
				Logger.error(new StringBuffer().append("Failed update of event: ").append(i).toString(), e);
			} finally {
				ungetDB();
			}
		}
	}
}
