/*
 * Registers this bundle as the GUI factory for the "CP-CAM" application type and tracks the system
 * notification and sound channel services. The tracker callbacks keep the first service of each
 * kind in static fields, and the static helpers showError, showInfo and setSoundChannelActive use
 * those fields, doing nothing while a field is null. When the application service is created, a
 * settings entry is registered and a camera view service is opened; deleting the application
 * service undoes both. start must run first, because the factory and tracker callbacks all use the
 * bundle context it stores.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.sound.SoundChannelFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ApplicationGUIFactory,
		ServiceTrackerCustomizer {

	/**
	 * LDAP filter matching services published under either interface name, e.g.
	 * "(|(objectClass=...SystemNotifications)(objectClass=...SoundChannelFactory))".
	 */
	private static final String FILTER = new StringBuffer().append("(|(").append(
			"objectClass").append("=").append(
			SystemNotifications.class.getName()).append(
			")(").append("objectClass").append("=").append(
			SoundChannelFactory.class.getName()).append(
			"))").toString();
	
	/*
	 * Localized property keys
	 */
	static final String ERR_START = "Error.Camera.Start";
	/**
	 * Keys passed as the message key to the notification service by showError and showInfo.
	 */
	static final String ERR_SIGNAL_LOST = "Error.Camera.Signal.Lost";
	static final String ERR_ARCHIVE_OPEN = "Error.Archive.Open";
	static final String ERR_ARCHIVE_EMPTY = "Error.Archive.No.Images";
	static final String ERR_ARCHIVE_BROWSE = "Error.Archive.Browse";

	private ServiceRegistration factoryRegistration;
	private ServiceRegistration settingsRegistration;
	private Logger logger;
	private ServiceTracker tracker;
	private BundleContext bc;

	/**
	 * Static so that the static helpers can reach them without an instance. addingService sets
	 * each field and removedService clears it, so each is null whenever no matching service is
	 * held.
	 */
	static SystemNotifications sysNotifications;
	static SoundChannelFactory soundChannelFactory;
	/**
	 * Created on the first applicationServiceCreated call, and closed and cleared in
	 * applicationServiceDeleting.
	 */
	private CameraViewServiceImpl cameraService;

	public String[] getApplicationTypes() {
		return new String[] { "CP-CAM" };
	}
	
	public ApplicationGUI createApplicationGUI(ApplicationContext appCtx) {
		// Passes the bundle context stored by start, so this works only after the bundle has
		// started.
		return new CameraSurveillanceGui(appCtx, bc);
	}
	public ApplicationGUI createApplicationGUI(ApplicationContext appCtx,
			int characterType) {
		// The character type is ignored, so every call builds the same kind of GUI.
		return createApplicationGUI(appCtx);
	}
	/**
	 * The null checks make repeated calls harmless: once the settings entry and camera service
	 * exist, a later call changes nothing, and the context passed with it is not used.
	 */
	public void applicationServiceCreated(ApplicationContext appCtx) {
		// register settings service
		if (settingsRegistration == null) {
			settingsRegistration = bc.registerService(
					SingleEntry.class.getName(),
					new CameraSurveillanceSettings(appCtx), null);
		}

		if (cameraService == null) {
			cameraService = new CameraViewServiceImpl(bc, appCtx);
			cameraService.open();
		}
	}
	/**
	 * Reverses applicationServiceCreated and nulls both fields, so a later creation call registers
	 * and opens fresh instances.
	 */
	public void applicationServiceDeleting(ApplicationContext appCtx) {
		if (settingsRegistration != null) {
			settingsRegistration.unregister();
			settingsRegistration = null;
		}

		if (cameraService != null) {
			cameraService.close();
			cameraService = null;
		}
	}

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		logger = new Logger(bc);

		// get system notifications and sound factory
		tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		// ServiceTracker.open calls addingService for services that already match, so the helpers
		// can work before the factory below is published.
		tracker.open();

		// register application view factory
		factoryRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);

	}

	/**
	 * Nulling each registration after unregistering keeps a second stop, or a later deletion
	 * callback, from unregistering twice.
	 */
	public void stop(BundleContext bc) throws Exception {
		// unregister services
		if (factoryRegistration != null) {
			factoryRegistration.unregister();
			factoryRegistration = null;
		}
		if (settingsRegistration != null) {
			settingsRegistration.unregister();
			settingsRegistration = null;
		}
		// close logger
		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	/**
	 * Always logs the message with its cause, then posts a warning carrying the given key under
	 * "CP-CAM", but only if a notification service is held.
	 */
	public static void showError(String logMessage, Throwable error,
			String errorKey) {
		Logger.error(logMessage, error);
		if (sysNotifications != null) {
			sysNotifications.postWarning("CP-CAM", errorKey);
		}
	}

	/**
	 * Same as showError, except the key is posted as an info notification.
	 */
	public static void showInfo(String logMessage, Throwable error,
			String errorKey) {
		Logger.error(logMessage, error);
		if (sysNotifications != null) {
			sysNotifications.postInfo("CP-CAM", errorKey);
		}
	}

	/**
	 * Activating passes the channel name "media", and deactivating passes null. The call is
	 * skipped while no sound factory is tracked.
	 */
	public static void setSoundChannelActive(boolean active) {
		if (soundChannelFactory != null) {
			soundChannelFactory.setActive("CP-CAM",
					active ? "media" : null);
		}
	}

	/*
	 * Tracker methods
	 */

	public Object addingService(ServiceReference ref) {
		// Keeps only the first service of each kind, and one object that implements both
		// interfaces fills both fields. Returning null tells ServiceTracker not to track the
		// reference, so ungetService must release the reference obtained here first.
		Object service = bc.getService(ref);
		boolean needed = false;
		if (service instanceof SystemNotifications
				&& sysNotifications == null) {
			Logger.debug("SystemNotifications service obtained!");
			sysNotifications = (SystemNotifications) service;
			needed = true;
		}
		if (service instanceof SoundChannelFactory && soundChannelFactory == null) {
			Logger.debug("SoundChannelFactory service obtained!");
			soundChannelFactory = (SoundChannelFactory) service;
			needed = true;
		}
		if (!needed) {
			bc.ungetService(ref);
			service = null;
		}
		return service;
	}
	public void modifiedService(ServiceReference ref, Object service) {
	}
	public void removedService(ServiceReference ref, Object service) {
		// Matches by identity, so removing a service that is not currently held leaves both fields
		// unchanged.
		if (service == sysNotifications) {
			sysNotifications = null;
		}
		if (service == soundChannelFactory) {
			soundChannelFactory = null;
		}
		// Every tracked service was obtained in addingService, so each removal releases that
		// reference here.
		bc.ungetService(ref);
	}
}
