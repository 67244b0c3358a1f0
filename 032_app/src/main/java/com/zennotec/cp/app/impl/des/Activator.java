/*
 * Bundle activator and application factory for the DES application: it keeps six tracked services
 * in static fields that other classes in the package read, and builds a DESApplicationImpl on
 * request. Call history is stored in a custom database as a slot count plus one entry per slot.
 * historyFromDB loads it into the operator's ring buffer, updateDB writes single slots back, and
 * releaseDB wipes it. Each database access pairs getDB with ungetDB.
 */
package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Application factory of the DES bundle; tracks the required services
 * and creates DESApplicationImpl instances.
 * 
 */
public class Activator extends AbstractApplicationFactory implements BundleActivator {

	/**
	 * getDB and ungetDB must use the same name, so that each acquire is released.
	 */
	private static final String CUSTOM_DB = "bje_des";
	/**
	 * Key of the stored slot count; slot i is kept under History/Event_i.
	 */
	private static final String[] DB_SIZE_PATH = { "History", "Size" };

	private static final String FILTER = new StringBuffer().append(
			"(|(objectClass=").append(DBManager.class.getName()).append(")(")
			.append(Constants.OBJECTCLASS).append("=").append(
					SoundChannelFactory.class.getName()).append(")(").append(
					Constants.OBJECTCLASS).append("=").append(
					SystemNotifications.class.getName()).append(")(").append(
					Constants.OBJECTCLASS).append("=").append(
					NetworkCameraHandler.class.getName()).append(")(").append(
					Constants.OBJECTCLASS).append("=").append(
					ApplicationManager.class.getName()).append(")(").append(
					Constants.OBJECTCLASS).append("=").append(
					Timer.class.getName()).append("))").toString();

	/**
	 * One past the highest slot index written; only updateDB raises it, while releaseDB and an
	 * unreadable count set it to 0.
	 */
	private static int dbSize;
	/**
	 * These statics stay null until the matching service arrives and go back to null on removal,
	 * so readers such as DESCameraImpl check for null first.
	 */
	static Timer timer;
	static DBManager dbm;
	static SystemNotifications sysNotif;
	static NetworkCameraHandler cameraHandler;
	static ApplicationManager appManager;
	public static SoundChannelFactory soundFactory;

	private static String bundleDir;

	private Logger logger;

	@Override
	public void start(BundleContext bc) throws Exception {
		super.start(bc);
		logger = new Logger(bc);
		// Snapshot files are kept in this storage directory, and releaseDB deletes the plain files
		// in it.
		bundleDir = bc.getDataFile("").getAbsolutePath();
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		super.stop(bc);
		logger.close();
		logger = null;
	}

	@Override
	public String[] getApplicationTypes() {
		return DESApplication.TYPES;
	}

	public int getInstanceType(String applicationType) {
		return 1;
	}

	/**
	 * The instanceof chain stops at the first match, so a service implementing several interfaces
	 * fills only one field; the returned object is what removedService later receives.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = super.bc.getService(reference);
		if (service instanceof Timer) {
			timer = (Timer) service;
		} else if (service instanceof DBManager) {
			dbm = (DBManager) service;
		} else if (service instanceof SoundChannelFactory) {
			soundFactory = (SoundChannelFactory) service;
		} else if (service instanceof SystemNotifications) {
			sysNotif = (SystemNotifications) service;
		} else if (service instanceof NetworkCameraHandler) {
			cameraHandler = (NetworkCameraHandler) service;
		} else if (service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
		}
		return service;
	}

	public void modifiedService(ServiceReference sRef, Object service) {
	}

	public void removedService(ServiceReference sRef, Object service) {
		if (service instanceof Timer) {
			timer = null;
		} else if (service instanceof DBManager) {
			dbm = null;
		} else if (service instanceof SoundChannelFactory) {
			soundFactory = null;
		} else if (service instanceof SystemNotifications) {
			sysNotif = null;
		} else if (service instanceof NetworkCameraHandler) {
			cameraHandler = null;
		} else if (service instanceof ApplicationManager) {
			appManager = null;
		}
	}

	@Override
	public String getServicesFilter() {
		return FILTER;
	}

	public ApplicationService createApplicationService(String applicationType,
			int instanceId) {
		// Type and instance id are ignored; each call creates a separate DESApplicationImpl
		// sharing this factory's context.
		return new DESApplicationImpl(this, super.bc);
	}

	public static String getBundleDir() {
		return bundleDir;
	}

	/**
	 * Deleting the History subtree and setting dbSize to 0 makes the next updateDB write the count
	 * again; the database is released even if deletion fails, and subdirectories of the bundle
	 * directory are kept.
	 */
	static void releaseDB() {
		DB db = getDB();
		try {
			if (db != null) {
				db.delete(new String[] { "History"});
				dbSize = 0;
			}
		} catch (IOException ex) {
			Logger.error("Failed deleting DES history. ");
		}
		ungetDB();
		
		/* delete the snaptshot image files aswell ! */
		File snapshotsDir = new File(bundleDir);
		File[] files = snapshotsDir.listFiles();
		if (files == null) {
			return;
		}
		for(int i = 0; i < files.length; i++) {
			if(files[i].isFile()) {
				files[i].delete();
			}
		}
	}
	
	private static DB getDB() {
		DB result = null;
		try {
			result = dbm.getCustomDB(CUSTOM_DB,
					ApplicationService.getDBRootFile(CUSTOM_DB));

		} catch (IOException ex) {
			Logger.error("IO error getting DB !", ex);
		}
		return result;
	}

	private static void ungetDB() {
		try {
			dbm.ungetCustomDB(CUSTOM_DB);
		} catch (IOException ex) {
			Logger.error("IO error getting DB !", ex);
		}
	}

	/**
	 * The newest event by sequence number sets last, and next is the slot after it, wrapping
	 * around: with 10 slots and the highest number at slot 9, last is 9 and next is 0.
	 */
	static void historyFromDB(DESApplicationImpl operator) {
		DB db = getDB();
		if (db != null) {
			try {
				try {
					dbSize = db.getIntValue(DB_SIZE_PATH);
				} catch(RuntimeException ex) {
					// A missing or unreadable count is treated as an empty history.
					dbSize = 0;
					operator.next = operator.last = 0;
				}
				DESHistoryEventImpl event;
				int lastSequenceNum = -1;
				for (int i = 0; i < dbSize; i++) {
					// Each event keeps its slot index, so that updateDB later writes it back under
					// the same key.
					event = new DESHistoryEventImpl(operator, i);
					db.getValue(new String[] { "History", "Event_" + i }, event);
					if (event.isValid) {
						operator.history[i] = event;
						if (event.getSequenceNumber() > lastSequenceNum) {
							operator.last = i;
							operator.next = (i + 1) % operator.history.length;
							lastSequenceNum = event.getSequenceNumber();
						}
						if (event.isNew()) {
							operator.incEvents();
						}
					} else {
						operator.history[i] = null;
					}
				}
				// Seeds the event counter with the highest loaded sequence number; when no valid
				// event was loaded the value stays -1 and this step is skipped.
				if (lastSequenceNum > 0) {
					DESHistoryEventImpl.initSequenceNumber(lastSequenceNum);
				}
			} catch (IOException ex) {
				Logger.error("Failed loading history entries from DB !", ex);
				operator.next = 0;
				operator.last = 0;
			} finally {
				ungetDB();
			}
		}
	}

	/**
	 * Synchronized so that two writers cannot interleave the size check and update; writing slot 4
	 * while dbSize is 3 stores a count of 5, so later loading visits slot 3 as well.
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
				db.setValue(new String[] { "History", "Event_" + i }, event,
						(byte) 20);
			} catch (IOException ex) {
				Logger.error("Failed update of event: " + i, ex);
			} finally {
				ungetDB();
			}
		}
	}
}
