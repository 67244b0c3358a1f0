/*
 * Mirrors a list of messages as entries in the NotificationCenter service. The constructor opens
 * an OSGi ServiceTracker with this object as its customizer. When a center appears, the object
 * registers itself as a category and keeps the categoryID it gets back. postNewMessages receives
 * the complete current list of MessageData. It removes notifications whose message is no longer
 * listed, then posts one for each listed message not yet shown, and records notificationID →
 * MessageData. A click is mapped back through that record to a VoiceMessageNotificationCallback
 * service. Losing the center drops the category and every record. close() stops the tracking.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageNotificationCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Listening for changes in voice message service and posts notifications.
 *
 */
public class VMNotificationCategory implements NotificationCategory, ServiceTrackerCustomizer {

	private final ServiceTracker notificationCenterTracker;
	private final ApplicationLocalizer localizer;
	private final BundleContext bc;
	private final VoiceMessageControl control;
	/**
	 * Keys are the IDs returned by postLocalizedConfigDescription; values are matched by
	 * MessageData.equals.
	 */
	private final Map notifications = new HashMap(); // Integer(notificationID) --> MessageData
	
	/**
	 * Stays 0 until addingService runs for a center.
	 */
	private int categoryID;

	/**
	 * Creates new empty notification category. 
	 * The categoryID given by the notification center is available only after opening the ServiceTracker.
	 * 
	 * @param bc bundle context for tracking.
	 * @param control voice message control with data needed to create notifications.
	 * @param localizer localizer for texts
	 */
	public VMNotificationCategory(BundleContext bc, VoiceMessageControl control, ApplicationLocalizer localizer) {
		this.bc = bc;
		this.localizer = localizer;
		this.control = control;

		notificationCenterTracker = new ServiceTracker(bc, NotificationCenter.class.getName(),
				this);
		// Opening can call addingService for an already registered center before the constructor
		// returns, so bc must be assigned above this line.
		notificationCenterTracker.open();
	}

	public void close(){
		notificationCenterTracker.close();
	}

	public void postNewMessages(List newMessages) {
		NotificationCenter notificationCeter = getNotificatioCenter();
		if (notificationCeter == null) {
			// With no center, nothing is posted or removed and the record stays as it is, so a
			// later call catches up.
			return;
		}
		// Removal runs before posting. Example: record {7→A, 8→B} and list [B, C] removes 7, keeps
		// 8 and posts only C.
		removeStaleNotifications(notificationCeter, newMessages);
		postNewNotifications(notificationCeter, newMessages);
	}

	/* NotificationCategory impl
	 * ===================================================================== */
	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.notification.NotificationCategory#getName()
	 */
	public String getName() {
		return localizer.getLocalizedProperty("TITLE");
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.notification.NotificationCategory#getIconKey()
	 */
	public String getIconKey() {
		return "027";
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.notification.NotificationCategory#onNotificationEntryClicked(int)
	 */
	public void onNotificationEntryClicked(int entryID) {
		// The callback is looked up on each click instead of being tracked; nothing happens when
		// none is registered.
		ServiceReference ref = bc.getServiceReference(VoiceMessageNotificationCallback.class.getName());
		VoiceMessageNotificationCallback callback = ref == null ? null : 
			(VoiceMessageNotificationCallback) bc.getService(ref);
		if (callback == null) {
			return;
		}
		try {
			MessageData data = (MessageData) notifications.get(new Integer(entryID));
			callback.onMessageClicked(data.addressantID, data.messageID);
		} finally {
			// Releases the reference taken by getService even if the callback throws.
			bc.ungetService(ref);
		}
	}
	/* END NotificationCategory impl
	 * ===================================================================== */

	/* ServiceTrackerCustomizer impl
	 * ===================================================================== */
	public Object addingService(ServiceReference reference) {
		NotificationCenter notificationCeter = (NotificationCenter) bc.getService(reference);
		categoryID = notificationCeter.addCategory(this);
		// Returning the center makes the tracker keep it, so getNotificatioCenter later receives
		// it from notificationCenterTracker.getService().
		return notificationCeter;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		NotificationCenter notificationCeter = (NotificationCenter) service;
		notificationCeter.removeCategory(categoryID);
		// The recorded notification IDs belonged to the departed center, so they are dropped with
		// its category.
		notifications.clear();
		// Balances the getService call made in addingService.
		bc.ungetService(reference);
	}

	private NotificationCenter getNotificatioCenter() {
		NotificationCenter notificationCeter = (NotificationCenter) notificationCenterTracker.getService();
		if (notificationCeter == null) {
			Logger.error("NotificationCenter not found!");
		}
		return notificationCeter;
	}
	/* END ServiceTrackerCustomizer impl
	 * ===================================================================== */
	
	private void postNewNotifications(NotificationCenter notificationCenter, List newMessages) {
		// A live view of the map, so a message listed twice in newMessages is found after its
		// first posting and is posted only once.
		Collection messages = notifications.values();
		String[] addrNameParams = new String[1];
		for (Iterator i = newMessages.iterator(); i.hasNext();) {
			MessageData msg = (MessageData) i.next();
			if (!messages.contains(msg)) {
				VoiceMessage message = control.getMessage(msg.messageID);
				String addrNameConfigKey = control.getAddressantNameConfigKey(msg.addressantID);
				// the model's addressantID is shifted by one for the description parameter
				addrNameParams[0] = String.valueOf(msg.addressantID - 1);
				// Posted under this category with the addressant's name key, the shifted ID as
				// parameter and the message's own timestamp.
				int notificationID = notificationCenter.postLocalizedConfigDescription(categoryID, "TITLE", addrNameConfigKey, addrNameParams, 
						VoiceMessageControl.CP_VOICEMSG, message.getTimestamp());
				notifications.put(new Integer(notificationID), msg);
			}
		}
	}

	private void removeStaleNotifications(NotificationCenter notificationCenter, List newMessages) {
		// Entries are removed through the iterator, so deleting while iterating does not throw
		// ConcurrentModificationException.
		for (Iterator i = notifications.keySet().iterator(); i.hasNext();) {
			Integer notificationID = (Integer) i.next();
			MessageData msg = (MessageData) notifications.get(notificationID);
			if (!newMessages.contains(msg)) {
				notificationCenter.removeNotification(categoryID, notificationID);
				i.remove();
			}
		}
	}

}
