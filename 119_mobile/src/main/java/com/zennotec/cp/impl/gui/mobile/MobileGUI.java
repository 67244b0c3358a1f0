/*
 * Bridges a MobileApplication to the Qt user interface and to system notifications. On
 * construction it tracks the SystemNotifications service, becomes the application's pair handler
 * and device listener, and registers as an OSGi EventHandler for the user-language topic. Pairing
 * requests show a pairing dialog and then an info dialog. Device add and remove events post
 * notifications. A language change rebuilds both dialogs. The dialogs are created and destroyed on
 * the Qt thread through invokeAndWait.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.app.mobile.MobileDeviceListener;
import com.zennotec.cp.app.mobile.MobileDevicePairHandler;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Core implementation of mobile GUI.
 * 
 * NOTE: All the GUI construction should happen through the invokeAndWait
 * calls.
 * 
 */
public class MobileGUI implements MobileDevicePairHandler,
		MobileDeviceListener, ServiceTrackerCustomizer, EventHandler {

	private static final String NOTIFICATION_DEVICE_ADDED = "NOTIFICATION.DEVICE.ADDED";

	private static final String NOTIFICATION_DEVICE_REMOVED = "NOTIFICATION.DEVICE.REMOVED";

	private static final String NOTIFICATION_DEVICE_CONNECTED = "NOTIFICATION.DEVICE.CONNECTED";

	private static final String NOTIFICATION_DEVICE_DISCONNECTED = "NOTIFICATION.DEVICE.DISCONNECTED";

	/**
	 * Topic of the user-language setting; handleEvent reacts to it by rebuilding the dialogs.
	 */
	private static final String[] TOPICS = { "com/zennotec/settings/USER_LANGUAGE" };

	private BundleContext bc = null;

	private MobileApplication mobileApp = null;

	private ApplicationContext ctx = null;

	private SystemNotifications systemNotifications = null;

	private ServiceTracker tracker = null;

	PairingRequestDialog pairingRequestDialog;

	InfoDialog infoDialog;

	private ServiceRegistration reg;

	public MobileGUI(final BundleContext bc, final ApplicationContext ctx,
			final MobileApplication mobileApp) {
		this.bc = bc;
		this.ctx = ctx;
		this.mobileApp = mobileApp;

		// Register service tracker.
		tracker = new ServiceTracker(bc, SystemNotifications.class.getName(),
				this);
		// The tracker is opened before any device listener is added, so a notifications service
		// that is already present can be picked up first.
		tracker.open();

		mobileApp.setMobileDevicePairHandler(this);
		mobileApp.addMobileDeviceListener(this);

		final Hashtable props = new Hashtable(2);
		// The "event.topics" property limits the events delivered to handleEvent to the topics in
		// TOPICS.
		props.put("event.topics", TOPICS);
		reg = bc.registerService(EventHandler.class.getName(), this, props);

		// This runs last, and invokeAndWait blocks until both dialog fields are set, so they are
		// ready when the constructor returns.
		initDialogs(ctx.getApplicationService().getLocalizer());
	}

	/**
	 * Called when this GUI implementation is closed.
	 */
	protected void close() {
		// Unregister and remove listeners.
		if (mobileApp != null) {
			mobileApp.setMobileDevicePairHandler(null);
			mobileApp.removeMobileDeviceListener(this);
			mobileApp = null;
		}

		if (reg != null) {
			reg.unregister();
			reg = null;
		}

		// Close service trackers.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		disposeDialogs();
	}

	/**
	 * Keeps a reference to the most recently added notifications service. Returning it makes the
	 * tracker track that service.
	 */
	public Object addingService(final ServiceReference ref) {
		systemNotifications = (SystemNotifications) bc.getService(ref);
		return systemNotifications;
	}

	public void removedService(final ServiceReference ref, final Object service) {
		// Later device events post no notification until the service returns.
		systemNotifications = null;
		bc.ungetService(ref);
	}

	public void modifiedService(final ServiceReference reference, final Object service) {
	}

	/**
	 * Result slot written by the access-control callback and read back after
	 * accessControlOperation returns.
	 */
	int selectedSet;

	/**
	 * Returns the chosen mobile set, or -1 when access is denied, a pairing dialog is already
	 * shown, the user picks none, or an exception is thrown.
	 */
	public int pairDevice(final MobileDeviceInfo info, final int maxMobileSets,
			final int dialogTimeout) {
		this.selectedSet = -1;
		ctx.accessControlOperation(new AccessControlRunnable() {
			public void noAccess() {
				Logger.debug("No access");
				selectedSet = -1;
			}

			public void safeRun() {
				try {
					Logger.debug("Waiting to select mobile index");
					// If there is already a pairing request dialog shown, just
					// return.
					if (((KDialog) pairingRequestDialog).isShown()) {
						selectedSet = -1;
						return;
					}
					((KDialog) infoDialog).hideDialog();
					selectedSet = pairingRequestDialog.getMobileSet(info,
							maxMobileSets, dialogTimeout);
					// The info dialog is shown only after a set was actually chosen.
					if (selectedSet != -1)
						infoDialog.showDialog(info);
				} catch (final Exception e) {
					Logger.error(e.getMessage(), e);
					selectedSet = -1;
				} finally {
					Logger.debug("Selected mobile index: " + selectedSet);
				}
			}
		}, false);
		return selectedSet;
	}

	public void mobileDeviceEvent(final int eventType, final String deviceId,
			final MobileDeviceInfo info) {
		// Event type 1 posts a device-added notification and type 2 a device-removed one. Every
		// other type is ignored.
		switch (eventType) {
		case 1:
			postNotification(NOTIFICATION_DEVICE_ADDED, deviceId);
			break;
		case 2:
			postNotification(NOTIFICATION_DEVICE_REMOVED, deviceId);
			break;
		default:
			break;
		}
	}

	private void postNotification(final String key, final String deviceId) {
		// The field is read once into a local, so the null check and the call use the same
		// reference even if removedService clears the field meanwhile.
		final SystemNotifications notifications = systemNotifications;
		if (notifications == null) {
			return;
		}
		// The notification source is the application service's type, and deviceId is the single
		// message argument.
		notifications.postInfo(((DefaultCPConfigurable) ctx
				.getApplicationService()).getType(), key,
				new Object[] { deviceId }, System.currentTimeMillis());
	}

	private void initDialogs(final ApplicationLocalizer localizer) {
		QCoreApplication.invokeAndWait(new QTRunnable() {
			public void safeRun() {
				pairingRequestDialog = new PairingRequestDialog(localizer);
				infoDialog = new InfoDialog(localizer);
			}
		});
	}

	private void disposeDialogs() {
		try {
			Logger.debug("Dispose dialogs.");
			// Both dialogs are created together in initDialogs, so the pairing dialog's null check
			// also decides whether the info dialog is disposed.
			if (pairingRequestDialog != null) {
				QCoreApplication.invokeAndWait(new QTRunnable() {
					public void safeRun() {
						((KDialog) pairingRequestDialog).hideDialog();
						((KComponent) pairingRequestDialog).destroy();
						pairingRequestDialog = null;
						((KDialog) infoDialog).hideDialog();
						((KComponent) infoDialog).destroy();
						infoDialog = null;
					}
				});
			}
		} catch (final Throwable e) {
			Logger.error("Error while disposing pairing request dialog!", e);
		}
	}

	/**
	 * A user-language change destroys the dialogs and rebuilds them from the application's
	 * localizer.
	 */
	public void handleEvent(final Event event) {
		disposeDialogs();
		initDialogs(ctx.getApplicationService().getLocalizer());
	}

}
