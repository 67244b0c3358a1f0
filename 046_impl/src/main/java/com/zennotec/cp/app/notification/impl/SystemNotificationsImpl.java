/*
 * Registers itself with the notification center as a category and as a listener when constructed,
 * and offers info, warning and error posting. Each public overload fills in defaults (TITLE_KEY,
 * null parameters, the current time, non-blocking) and ends in the private postSystemNotification.
 * That method wraps the arguments in a DefaultSystemNotificationDataProvider and hands it to the
 * center under this category's ID with type code 1, 2 or 3. close undoes both registrations.
 * Clicking an entry removes it, and removal events for this category drop its ID from
 * dialogInfosMap.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * System notification manager implementation. It uses passed Notification Center.
 * 
 */
public class SystemNotificationsImpl implements SystemNotifications, NotificationCategory, NotificationCenterListener {

    /**
     * Default title key for the overloads that take no titleKey.
     */
    private static final String TITLE_KEY = "TITLE";
    private static final String SYSTEM_NOTIFICATIONS_TITLE = "SYS.NOTIF.TITLE";
    private static final String MESSAGE_TITLE_NOTE = "Message.Title.Note";
    private static final String MESSAGE_TITLE_WARNING = "Message.Title.Warning";
    private static final String MESSAGE_TITLE_ERROR = "Message.Title.Error";
    private static final String ICON_KEY = "022";
    private final NotificationCenterImpl notificationCenter;
    private final ApplicationLocalizer localizer;
    private final int categoryID;
    /**
     * Raw map whose keys are Integer notification IDs; entries are removed in notificationRemoved,
     * and the map has no synchronization.
     */
    private final Map dialogInfosMap = new HashMap();

    /**
     * Initializes new instance of SystemNotificationsImpl.
     * 
     * @param notificationCenter
     * @param localizer
     */
    public SystemNotificationsImpl(NotificationCenterImpl notificationCenter, ApplicationLocalizer localizer) {
        this.notificationCenter = notificationCenter;
        this.localizer = localizer;
        // The ID returned here tags every notification this object posts and is used to filter
        // removal events.
        this.categoryID = notificationCenter.addCategory(this);
        notificationCenter.addNotificationCenterListener(this);
    }

    /**
     * Removes the listener first, then the category, undoing the constructor in reverse order.
     */
    public void close() {
        this.notificationCenter.removeNotificationCenterListener(this);
        this.notificationCenter.removeCategory(this.categoryID);
    }

    @Override
    public void postInfo(String applicationType, String messageKey) {
        postInfo(applicationType, messageKey, null, System.currentTimeMillis());
    }

    @Override
    public void postInfo(String titleKey, String applicationType, String messageKey) {
        postInfo(titleKey, applicationType, messageKey, null, System.currentTimeMillis());
    }

    @Override
    public void postInfo(String applicationType, String messageKey, Object[] messageParameters, long timestamp) {
        postInfo(TITLE_KEY, applicationType, messageKey, messageParameters, timestamp);
    }

    @Override
    public void postInfo(String titleKey, String applicationType, String messageKey, Object[] messageParameters, long timestamp) {
        // Info uses type 1 with the note title key; warnings use 2 with the warning key, and
        // errors use 3 with the error key.
        postSystemNotification(1, titleKey, MESSAGE_TITLE_NOTE, applicationType, messageKey, messageParameters, timestamp, false);
    }

    @Override
    public void postWarning(String applicationType, String messageKey) {
        postWarning(applicationType, messageKey, null, System.currentTimeMillis());
    }

    @Override
    public void postWarning(String applicationType, String messageKey, Object[] messageParameters, long timestamp) {
        // A warning posted without a title key uses TITLE_KEY and does not block the posting
        // thread.
        postWarning(TITLE_KEY, applicationType, messageKey, messageParameters, timestamp, false);
    }

    @Override
    public void postWarning(String titleKey, String applicationType, String messageKey) {
        postWarning(titleKey, applicationType, messageKey, false);
    }

    @Override
    public void postWarning(String titleKey, String applicationType, String messageKey, boolean blockCurrentThread) {
        postWarning(titleKey, applicationType, messageKey, null, System.currentTimeMillis(), blockCurrentThread);
    }

    @Override
    public void postWarning(String titleKey, String applicationType, String messageKey, Object[] messageParameters, long timestamp, boolean blockCurrentThread) {
        postSystemNotification(2, titleKey, MESSAGE_TITLE_WARNING, applicationType, messageKey, messageParameters, timestamp,
                blockCurrentThread);
    }

    @Override
    public void postError(String applicationType, String messageKey) {
        postError(applicationType, messageKey, null, System.currentTimeMillis());
    }

    @Override
    public void postError(String titleKey, String applicationType, String messageKey) {
        postError(titleKey, applicationType, messageKey, false);
    }

    @Override
    public void postError(String titleKey, String applicationType, String messageKey, boolean blockCurrentThread) {
        postError(titleKey, applicationType, messageKey, null, System.currentTimeMillis(), blockCurrentThread);
    }

    @Override
    public void postError(String applicationType, String messageKey, Object[] messageParameters, long timestamp) {
        // As with the other short overloads, errors without a title key default to TITLE_KEY and
        // do not block.
        postError(TITLE_KEY, applicationType, messageKey, messageParameters, timestamp, false);
    }

    @Override
    public void postError(String titleKey, String applicationType, String messageKey, Object[] messageParameters, long timestamp, boolean blockCurrentThread) {
        postSystemNotification(3, titleKey, MESSAGE_TITLE_ERROR, applicationType, messageKey, messageParameters, timestamp,
                blockCurrentThread);
    }

    @Override
    public void postSystemNotification(int type, long timestamp, SystemNotificationDataProvider data) {
        // Any Throwable from the center, Errors included, is logged and swallowed, so no post
        // method ever throws from this call.
        try {
            this.notificationCenter.postSystemNotification(this.categoryID, type, timestamp, data);
        } catch (Throwable e) {
            Logger.error("Error while posting notification.", e);
        }
    }

    @Override
    public String getName() {
        // The category name is localized on every call through the localizer given to the
        // constructor.
        return this.localizer.getLocalizedProperty(SYSTEM_NOTIFICATIONS_TITLE);
    }

    @Override
    public String getIconKey() {
        return ICON_KEY;
    }

    @Override
    public void onNotificationEntryClicked(int entryID) {
        // A click removes the entry from this category instead of marking it read.
        this.notificationCenter.removeNotification(this.categoryID, entryID);
    }

    @Override
    public void categoryAdded(CategoryData category) {
        // nothing to do
    }

    @Override
    public void categoryRemoved(CategoryData category) {
        // nothing to do
    }

    @Override
    public void notificationAdded(CategoryData category, NotificationData notification) {
        // do nothing
    }

    @Override
    public void notificationRemoved(CategoryData category, NotificationData notification) {
        // Events from other categories are ignored; the ID is boxed because the raw map holds
        // object keys.
        if (category.getID() == this.categoryID) {
            this.dialogInfosMap.remove(new Integer(notification.getId()));
        }
    }

    @Override
    public void notificationMarkedAsRead(CategoryData category, NotificationData notification) {
        // do nothing
    }

    private void postSystemNotification(int type, String titleKey, String messageTypeKey, String applicationType, String messageKey, Object[] messageParameters,
            long timestamp, boolean blockCurrentThread) {
        // The provider gets this class's localizer plus the message type key, so type-specific
        // title lookup happens inside the provider.
        SystemNotificationDataProvider data = new DefaultSystemNotificationDataProvider(this.localizer, titleKey, applicationType, messageTypeKey, messageKey,
                messageParameters, blockCurrentThread);
        postSystemNotification(type, timestamp, data);
    }
}
