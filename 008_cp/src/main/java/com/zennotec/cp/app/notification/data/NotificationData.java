package com.zennotec.cp.app.notification.data;

/**
 * Descriptor of notification item
 */
public interface NotificationData {
    /**
     * @return parent category data
     */
    CategoryData getParentCategory();

    /**
     * @return an notification title to be used into display description
     */
    String getTitle();

    /**
     * @return notification description
     */
    String getDescription();

    /**
     * @return application type
     */
    String getApplicationType();

    /**
     * @return notification timestamp
     */
    long getTime();

    /**
     * @return the notification's id
     */
    int getId();

    /**
     * Marks this notification as read, e.g. not UNREAD anymore. This change
     * will be notified to all registered notification center listeners.
     */
    void markAsRead();

    /**
     * Unread notifications as such are shown with red color
     *
     * @return true if the notification is NOT yet read
     */
    boolean isUnread();
}
