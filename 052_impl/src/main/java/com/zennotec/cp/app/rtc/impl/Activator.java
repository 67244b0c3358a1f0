package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * OSGi activator and application factory for "CP-RTC". It tracks the Timer and AtmelHandler
 * services and holds one RTCControl wrapper per instance id.
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceListener {
	private static final String TIMER = Timer.class.getName();

	private Timer timer;

	BundleContext bc;

	private ServiceReference timerRef;

	private AtmelHandler atmelHandler;

	private ServiceReference atmelRef;

	/**
	 * Maps Integer instance id to RTCControl. A later wrapper for the same id replaces the earlier
	 * one.
	 */
	private Hashtable wrappers = new Hashtable(10);

	private Logger logger = null;

	/**
	 * Name of the custom DB supporting RTC
	 */
	private static final String CUSTOM_DB = "bje_rtc";
	/**
	 * Stays null when no DBManager is registered or opening the custom DB fails. The DB accessors
	 * then log and fall back to defaults.
	 */
	private DB rtcDB = null;
	private DBManager dbManager = null;

	private ServiceReference dbRef = null;

	/**
	 * Order matters here. The listener is registered before the services are looked up, so a
	 * service registered in between still raises an event instead of being missed. Wrappers are
	 * started only after init, once services and DB are in place.
	 */
	public void start(BundleContext bc) {
		this.bc = bc;
		logger = new Logger(bc);
		wrappers.clear();
		try {
			// Filter matches either the Timer or the AtmelHandler object class, so serviceChanged
			// only sees these two.
			bc.addServiceListener(this, "(|(objectClass=" + TIMER + ")("
					+ Constants.OBJECTCLASS + "=" + AtmelHandler.class.getName() + "))");
		} catch (InvalidSyntaxException ise) {
			ise.printStackTrace();
		}
		timerRef = bc.getServiceReference(TIMER);
		if (timerRef != null) {
			timer = (Timer) bc.getService(timerRef);
		}
		atmelRef = bc.getServiceReference(AtmelHandler.class.getName());
		if (atmelRef != null) {
			atmelHandler = (AtmelHandler) bc.getService(atmelRef);
		}
		// get the custom db
		dbRef = bc.getServiceReference(DBManager.class.getName());
		if (dbRef != null) {
			dbManager = (DBManager) bc.getService(dbRef);
			try {
				rtcDB = dbManager.getCustomDB(CUSTOM_DB);
			} catch (IOException ex) {
				Logger.error("Unable to load custom db:" + CUSTOM_DB, ex);
			}
		}
		// register application
		super.init(bc);
		// Wrappers are started here, and again whenever a Timer or AtmelHandler registers later.
		startWrappers();
	}

	/**
	 * Teardown runs in reverse of start. Wrapper timers are stopped before the Timer service is
	 * released, and the logger is closed last so earlier steps can still log.
	 */
	public void stop(BundleContext bc) {
		stopWrappers();
		wrappers.clear();
		super.destroy(bc);
		// The AtmelHandler reference is not ungotten here, unlike the Timer and DB references.
		bc.removeServiceListener(this);
		if (timerRef != null) {
			bc.ungetService(timerRef);
			timerRef = null;
			timer = null;
		}
		// unget & dispose the custom db
		if (rtcDB != null && dbManager != null) {
			try {
				// The custom DB is handed back to its manager before the manager service itself is
				// released.
				dbManager.ungetCustomDB(rtcDB);
			} catch (IOException ex) {
				Logger.error("Unable to unget custom db:" + CUSTOM_DB, ex);
			}
		}
		if (dbRef != null) {
			bc.ungetService(dbRef);
		}
		rtcDB = null;
		dbManager = null;
		dbRef = null;
		logger.close();
		logger = null;
	}

	/**
	 * Reads an integer value from the DB for the passed path. If an IOException is encountered or the path does not 
	 * exist, the passed default is returned. Any error is logged.
	 * @param path DB path of the returned integer
	 * @param def default value
	 */
	int getIntValue(String[] path, int def) {
		// A missing path returns def without logging. Only an IOException or a null DB is logged.
		if (rtcDB != null) {
			try {
				if (!rtcDB.isPresent(path))
					return def;
				return rtcDB.getIntValue(path);
			} catch (IOException e) {
				// The message reads path[0] and path[1], so path needs at least two elements.
				Logger.error("Unable to read value DB. path=" + path[0] + '/' + path[1], e);
			}
		} else {
			Logger.error("Unable to read value DB. DB is NULL. path=" + path[0] + '/' + path[1], null);
		}
		return def;
	}

	/**
	 * Reads a double value from the DB for the passed path. If an IOException is encountered or the path does not 
	 * exist, the passed default is returned. Any error is logged.
	 * @param path DB path of the returned double
	 * @param def default value
	 */
	double getDoubleValue(String[] path, double def) {
		// Same rules as getIntValue: a missing path returns def silently, and path needs at least
		// two elements.
		if (rtcDB != null) {
			try {
				if (!rtcDB.isPresent(path))
					return def;
				return rtcDB.getDoubleValue(path);
			} catch (IOException e) {
				Logger.error("Unable to read value DB. path=" + path[0] + '/' + path[1], e);
			}
		} else {
			Logger.error("Unable to read value DB. DB is NULL. path=" + path[0] + '/' + path[1], null);
		}
		return def;
	}

	/**
	 * Writes the passed value for the passed path to DB. If an 
	 * IOException is encountered it is logged.
	 * @param path DB path of the value
	 * @param val new value
	 */
	void setValue(String[] path, int val) {
		// Writes are dropped, with only a log entry, when the DB is unavailable or the write
		// fails.
		if (rtcDB != null) {
			try {
				rtcDB.setValue(path, val);
			} catch (IOException e) {
				Logger.error("Unable to store value DB. path=" + path[0] + '/' + path[1] + ", value=" + val, e);
			}
		} else {
			Logger.error("Unable to store value DB. DB is NULL. path=" + path[0] + '/' + path[1] + ", value=" + val,
					null);
		}
	}

	/**
	 * Writes the passed value for the passed path to DB. If an 
	 * IOException is encountered it is logged.
	 * @param path DB path of the value
	 * @param val new value
	 */
	void setValue(String[] path, double val) {
		if (rtcDB != null) {
			try {
				rtcDB.setValue(path, val);
			} catch (IOException e) {
				Logger.error("Unable to store value DB. path=" + path[0] + '/' + path[1] + ", value=" + val, e);
			}
		} else {
			Logger.error("Unable to store value DB. DB is NULL. path=" + path[0] + '/' + path[1] + ", value=" + val,
					null);
		}
	}

	/**
	 * Deletes the db entry for the passed path. If an 
	 * IOException is encountered it is logged.
	 * @param path DB path that should be deleted
	 */
	void delete(String[] path) {
		if (rtcDB != null) {
			try {
				rtcDB.delete(path);
			} catch (IOException e) {
				Logger.error("Unable to delete DB. path=" + path[0] + '/' + path[1], e);
			}
		} else {
			Logger.error("Unable to delete DB. DB is NULL. path=" + path[0] + '/' + path[1], null);
		}

	}

	/**
	 * Get all the application types which are supported by the application factory.
	 */
	public String[] getApplicationTypes() {
		return new String[] {
			"CP-RTC"
		};
	}
	/**
	 * Creates a new instance of an application with the specified type and instance identifier.
	 */
	public KApplication createApplication(String applicationType, int instanceId) {
		// Any other type yields null. The view receives whatever wrapper was created for this id,
		// or null if none exists yet.
		if ("CP-RTC".equals(applicationType)) {
			RTCControl wrapper = (RTCControl) wrappers.get(new Integer(instanceId));
			RTCFullScreenView app = new RTCFullScreenView(applicationType, instanceId, wrapper);
			return app;
		}
		return null;
	}

	/**
	 * Creates a new instance of an application wrapper with the specified type 
	 * and instance identifier.
	 */
	public synchronized ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId) {
		// Synchronized with startWrappers and serviceChanged, so the Hashtable is not changed
		// while they iterate over it.
		ApplicationWrapper aw = new RTCControl(applicationType, instanceId, this);
		wrappers.put(new Integer(instanceId), aw);
		return aw;
	}

	/**
	 * Receives notification that a service has had a lifecycle change.
	 */
	public synchronized void serviceChanged(ServiceEvent se) {
		ServiceReference ref = se.getServiceReference();
		int type = se.getType();
		// A service can list several object classes. The first one that matches decides, and the
		// loop then breaks.
		String[] classNames = (String[]) ref.getProperty(Constants.OBJECTCLASS);
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i].equals(TIMER)) {
				if (type == ServiceEvent.REGISTERED) {
					// A newer registration replaces the held reference without ungetting the
					// previous one.
					timerRef = ref;
					timer = (Timer) bc.getService(timerRef);
					startWrappers();
				} else if (type == ServiceEvent.UNREGISTERING) {
					// Only the reference currently held is released. Unregistering a different
					// instance of the same service is ignored.
					if (timerRef == ref) {
						timer = null;
						bc.ungetService(timerRef);
						timerRef = null;
					}
				}
				break;
			} else if (classNames[i].equals(AtmelHandler.class.getName())) {
				if (type == ServiceEvent.REGISTERED) {
					atmelRef = ref;
					atmelHandler = (AtmelHandler) bc.getService(atmelRef);
					startWrappers();
				} else if (type == ServiceEvent.UNREGISTERING) {
					// The AtmelHandler is dropped without ungetService, unlike the Timer.
					if (atmelRef == ref) {
						atmelHandler = null;
						atmelRef = null;
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns null while no AtmelHandler is bound.
	 */
	public AtmelHandler atmelHandler() {
		return atmelHandler;
	}

	/**
	 * Returns null while no Timer is bound.
	 */
	public Timer timer() {
		return timer;
	}

	/**
	 * Calls startRTC(false) on every wrapper. It runs again each time a tracked service appears.
	 */
	private synchronized void startWrappers() {
		if (wrappers != null) {
			Iterator e = wrappers.values().iterator();
			while (e.hasNext()) {
				((RTCControl) e.next()).startRTC(false);
			}
		}
	}

	private synchronized void stopWrappers() {
		if (wrappers != null) {
			Iterator e = wrappers.values().iterator();
			while (e.hasNext()) {
				((RTCControl) e.next()).stopTimers();
			}
		}
	}

	public BundleContext getBundleContext() {
		return bc;
	}

}
