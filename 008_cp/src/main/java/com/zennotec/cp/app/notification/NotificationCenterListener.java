package com.zennotec.cp.app.notification;

import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;

/**
 * Receives change events from NotificationCenter after they take effect. Each callback is invoked
 * just after the change, so a removed category or notification is passed after removal and should
 * be used only for its data. Registration goes through addNotificationCenterListener and
 * removeNotificationCenterListener.
 */
public interface NotificationCenterListener {

    /**
     * Callback method, invoked just after new category has been added to notification center
     *
     * @param category {@link CategoryData} instance
     */
    void categoryAdded(CategoryData category);

    /**
     * Callback method, invoked just after a category has been deleted from notification center
     *
     * @param category {@link CategoryData} instance
     */
    void categoryRemoved(CategoryData category);

    /**
     * Callback method, invoked just after new notification has been added to notification center
     *
     * @param parentCategory this notification's parent category
     * @param notificationData {@link NotificationData} instance
     */
    void notificationAdded(CategoryData parentCategory, NotificationData notificationData);

    /**
     * Callback method, invoked just after some of the notifications has been deleted from notification center
     *
     * @param parentCategory this notification's parent category
     * @param notificationData {@link NotificationData} instance
     */
    void notificationRemoved(CategoryData parentCategory, NotificationData notificationData);

    /**
     * Callback method, indicates that notification is read and should be no more marked as UNREAD
     * @param categoryData {@link CategoryData} instance
     * @param notificationData {@link NotificationData} instance
     */
    void notificationMarkedAsRead(CategoryData categoryData, NotificationData notificationData);
}
