/*
 * OSGi application factory for the CP-FILE application type that caches the ApplicationManager,
 * DBManager, firmware mount manager and SystemNotifications services matched by FILTER in static
 * fields, filling them in addingService and clearing them in removedService. Static helpers expose
 * these to the rest of the bundle: opening and releasing the custom DB, checking USB and SD plug
 * state, mounting storage for an FSMountInfo, posting notifications, and registering the
 * FileBrowserFactory and the plug event handler through the stored BundleContext. The
 * service-backed helpers return null or false, or do nothing, when their service is missing,
 * except getAppManager, which throws.
 */
package com.zennotec.cp.impl.app.filebrowser2;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.filebrowser2.data.FSMountInfo;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator extends AbstractApplicationFactory {
	public static final String NET_SHARE_FAIL = "Message.MOUNT_NET_SHARE_FAILED";
	public static final String STORAGE_FAIL = "Message.MOUNT_STORAGE_FAILED";
	
	/**
	 * LDAP filter matching any of the four service interfaces by objectClass; the first term
	 * spells objectClass literally while the rest use Constants.OBJECTCLASS, which has that same
	 * value.
	 */
	public static final String FILTER = "(|(objectClass="
			+ ApplicationManager.class.getName() + ")" + "("
			+ Constants.OBJECTCLASS + "=" + DBManager.class.getName() + ")" + "("
			+ Constants.OBJECTCLASS + "=" + FirmwareHandler.class.getName() + ")" + "("
			+ Constants.OBJECTCLASS + "=" + SystemNotifications.class.getName() + ")" + ")";
	
	/**
	 * registerEventHandler passes this whole array as the EVENT_TOPIC property, so the handler
	 * hears SD card and USB plug and unplug events.
	 */
	public static final String[] UPDATE_TOPICS = {
		"com/zennotec/fwh/sdcard-plugged",
		"com/zennotec/fwh/sdcard-unplugged",
		"com/zennotec/fwh/usb-plugged",
		"com/zennotec/fwh/usb-unplugged"
	};
	
	/** ApplicationManager service */
	private static ApplicationManager appManager;
	/** DBManager service */
	private static DBManager dbManager;
	/** FSMountManager service */
	private static FSMountManager fsMountManager;	
	/** SystemNotifications service */
	private static SystemNotifications systemNotifications;

	/**
	 * Context from start, shared by the static helpers for getService and registerService.
	 */
	private static BundleContext bc;

	/**
	 * Current registrations; each register method unregisters the previous one first, keeping at
	 * most one of each active.
	 */
	private static ServiceRegistration eventHandlerRegistration;
	private static ServiceRegistration fileBrowserFactoryRegistration;

	/**
	 * Set by the latest createApplicationService call, read by getLocalizer and cleared by stop.
	 */
	private static FileBrowserService fileBrowserService;
	
	/**
	 * Name of the custom database opened by getDB and released by ungetDB.
	 */
	private static final String CUSTOM_DB = "bje_filebrowser";
	private Logger log;
	
	/***************************************************************************
	*                    Bundle Activator implementation
	***************************************************************************/

	public void start(BundleContext bc) throws Exception {
		// Stored before super.start so the static context is already in place for addingService
		// and the static helpers, which read it.
		Activator.bc = bc;
		super.start(bc);

		log = new Logger(bc);
	}

	public void stop(BundleContext bc) throws Exception {
		super.stop(bc);
		
		fileBrowserService = null;

		/* closing log (if used) */
		if (log != null) {
			// log is assigned only in start, so the null check covers a stop without a completed
			// start.
			log.close();
			log = null;
		}
	}
	
	/***************************************************************************
	*                         Application Factory methods
	***************************************************************************/

	public int getConfigurationPriority(String applicationType) {
		return 100;
	}
	public String[] getApplicationTypes() {
		return new String[] {"CP-FILE"};
	}
	public int getInstanceType(String applicationType) {
		// Only CP-FILE is accepted; any other type, including null, gets an
		// IllegalArgumentException.
		if ("CP-FILE".equals(applicationType)) { 
			return 0;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public ApplicationService createApplicationService(
			String applicationType, int instanceType) {

		// Both arguments are ignored, and each call replaces the cached service, so getLocalizer
		// follows the most recent instance.
		fileBrowserService = new FileBrowserService(this);
		return fileBrowserService;
	}

	/***************************************************************************
	*                       Application Factory helper methods
	***************************************************************************/

	public static DB getDB() {
		if (dbManager == null) {
			return null;
		} else {
			DB result = null;
			try {
				// An IOException is logged and null returned, the same result as a missing
				// DBManager, so callers must check for null and pair a successful get with
				// ungetDB.
				result = dbManager.getCustomDB(CUSTOM_DB,
						ApplicationService.getDBRootFile(CUSTOM_DB));
			} catch (IOException ex) {
				Logger.error("Cannot load custom db: " + CUSTOM_DB, ex);
			}
			return result;
		}
	}
	
	public static void ungetDB() {
		if (dbManager == null) {
			return;
		} else {
			try {
				// IO errors on release are logged and swallowed, so callers see no failure.
				dbManager.ungetCustomDB(CUSTOM_DB);
			} catch (IOException e) {
				Logger.error("IO error getting DB !", e);
			}
		}
	}
	
	public static ApplicationManager getAppManager() {
		// Unlike the other accessors, a missing manager is an error rather than a null result.
		if (appManager == null) {
			throw new RuntimeException("App manager is null");
		}

		return appManager;
	}

	/***************************************************************************
	*                    Ordinary Service Tracker methods
	***************************************************************************/

	/**
	 * Adds a service or tracks it if necessary.
	 * @param ref 
	 * @return the service, so that it is tracked, or null if it is not available
	 */
	public Object addingService(ServiceReference ref) {
		// Every matched service is cached here and returned as tracked, so removal is reported.
		Object service = bc.getService(ref);
		// Services are told apart by type; an object implementing several of these interfaces is
		// cached only under the first match in this order.
		if (service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
			return service;
		} else if (service instanceof DBManager) {
			dbManager = (DBManager) service;
		} else if (service instanceof FirmwareHandler) {
			// Only the handler's FSMountManager is kept; the handler itself is not stored.
			fsMountManager = ((FirmwareHandler) service).getFSMountManager();
		} else if (service instanceof SystemNotifications) {
			systemNotifications = (SystemNotifications) service;
		}
		return service;
	}

	/**
	 * Does nothing.
	 * @param reference 
	 * @param service 
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		/* Do not need */
	}

	/**
	 * Removes a reference of the removed service.
	 * @param ref 
	 * @param service 
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof ApplicationManager) {
			appManager = null;
		} else if (service instanceof DBManager) {
			dbManager = null;
		} else if (service instanceof FirmwareHandler) {
			// The tracked object is the FirmwareHandler returned by addingService, so this branch
			// clears the mount manager taken from it.
			fsMountManager = null;
		} else if (service instanceof SystemNotifications) {
			systemNotifications = null;
		}
	}

	/**
	 * Returns the service name filter
	 */
	public String getServicesFilter() {
		return FILTER;
	}

	/***************************************************************************
	*                           Other implementation
	***************************************************************************/

	public static void registerFileBrowserFactory(FileBrowserFactory fileBrowserFactory) {
		// Unregistering first keeps a single FileBrowserFactory registration when this is called
		// again.
		if (fileBrowserFactoryRegistration != null) {
			fileBrowserFactoryRegistration.unregister();
		}
		fileBrowserFactoryRegistration = bc.registerService(FileBrowserFactory.class.getName(), fileBrowserFactory, null);
	}
	
	public static void unregisterFileBrowserFactory() {
		// The field is nulled, so repeated calls after the first do nothing.
		if (fileBrowserFactoryRegistration != null) {
			fileBrowserFactoryRegistration.unregister();
			fileBrowserFactoryRegistration = null;
		}
	}
	
	public static void registerEventHandler(EventHandler eventHandler) {
		if (eventHandlerRegistration != null) {
			eventHandlerRegistration.unregister();
		}
		Hashtable updateProps = new Hashtable(2);
		updateProps.put(EventConstants.EVENT_TOPIC, UPDATE_TOPICS);
		eventHandlerRegistration = bc.registerService(EventHandler.class.getName(), eventHandler, updateProps);
	}
	
	public static void unregisterEventHandler() {
		if (eventHandlerRegistration != null) {
			eventHandlerRegistration.unregister();
			eventHandlerRegistration = null;
		}
	}
	
	public static boolean isUSBPlugged() {
		boolean result = false;
		// The static field is read once into a local, so a concurrent removedService nulling it
		// between the check and the call cannot cause a NullPointerException.
		FSMountManager manager = fsMountManager;
		if (manager != null)
			result = manager.isPluggedUSB();

		return result;
	}

	public static boolean isSDPlugged() {
		boolean result = false;
		// Same single read of the static field as in isUSBPlugged.
		FSMountManager manager = fsMountManager;
		if (manager != null)
			result = manager.isPluggedSDCard();

		return result;
	}

	public static FSMount getFSMount(FSMountInfo fsMountInfo, String applicationName) {
		FSMount result = null;
		FSMountManager manager = fsMountManager;

		if (manager == null) {
			return null;
		}
		try {
			// The mount call is chosen by fsMountInfo.type following the labels below; an unlisted
			// type leaves result null, and any exception is logged with null returned.
			switch (fsMountInfo.type) {
				/* network shares */
				case 0:
				case 3:
					// With debug logging on, logs the share path and dumps the current stack to
					// show which caller requested the mount.
					if(Logger.isDebugOn()){
						Logger.debug("mount share: " + fsMountInfo.sharePath);
						Thread.dumpStack();
					}
					result = manager.mountNetShare(fsMountInfo.sharePath,
							fsMountInfo.userName, fsMountInfo.password, applicationName);
					break;
				/* USB storage */
				case 1:
					if(Logger.isDebugOn()){
						Logger.debug("mount usb");
						Thread.dumpStack();
					}
					// USB is mounted only while plugged; otherwise result stays null.
					if (manager.isPluggedUSB()) {
						result = manager.mountUSBStorage(applicationName);
					}
					break;
				/* SD card storage */
				case 2:
					if(Logger.isDebugOn()){
						Logger.debug("mount sd");
						Thread.dumpStack();
					}
					// Mirrors the USB case: an unplugged card breaks out with result still null.
					if (!manager.isPluggedSDCard()) {
						break;
					}
					result = manager.mountSDCardStorage(applicationName);
					break;
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
		return result;
	}

	public static void showWarningDialog(String applicationName, String key) {
		// The warning is dropped silently when the notification service is absent.
		if (systemNotifications != null) {
			systemNotifications.postWarning(applicationName, key);
		}
	}
	public static void showInfo(String applicationName, String key, String[] args) {
		if (systemNotifications != null) {
			// Info messages carry their arguments and are stamped with the current time in
			// milliseconds.
			systemNotifications.postInfo(applicationName, key, args, System.currentTimeMillis());
		}
	}

	public static ApplicationLocalizer getLocalizer() {
		return fileBrowserService.getLocalizer();
	}
}
