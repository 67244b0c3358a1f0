package com.zennotec.cp.app.notification;

import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;

/**
 * System notifications' service<br>
 * This service manages system notifications
 */
public interface SystemNotifications {
    /**
     * Posts an <i>info</i> message to the Notification panel, located below the T-Bar
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     */
    void postInfo(String title, String messageProvider);

    /**
     * Posts an <i>info</i> message to the Notification panel, located below the T-Bar
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     * @param categoryName the name of the notification category
     */
    void postInfo(String title, String messageProvider, String categoryName);

    /**
     * Posts an <i>info</i> message to the Notification panel, located below the T-Bar
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     */
    void postInfo(String title, String messageProvider, Object[] args, long proxyServiceID);

    /**
     * Posts an <i>info</i> message to the Notification panel, located below the T-Bar
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     * @param categoryName the name of the notification category
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     */
    void postInfo(String title, String messageProvider, String categoryName, Object[] args, long proxyServiceID);

    /**
     * Posts an <i>warning</i> message to the Notification panel, located below the T-Bar
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     */
    void postWarning(String title, String messageProvider);

    /**
     * Posts an <i>warning</i> message to the Notification panel, located below the T-Bar
     *
     * @param title      the notification title resource key
     * @param messageProvider the notification message
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     */
    void postWarning(String title, String messageProvider, Object[] args, long proxyServiceID);

    /**
     * Posts an <i>warning</i> message to the Notification panel, located below the T-Bar
     *
     * @param messageProvider  the notification message
     * @param title         the notification title
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     * @param categoryName  the category of the associated notification
     * @param stopSound     whether the notification must stop sound playback
     */
    void postWarning(String title, String messageProvider, String categoryName, Object[] args, long proxyServiceID, boolean stopSound);

    /**
     * Posts an <i>warning</i> message to the Notification panel, located below the T-Bar
     *
     * @param messageProvider  the notification message
     * @param title         the notification title
     * @param categoryName  the category of the associated notification
     */
    void postWarning(String title, String messageProvider, String categoryName);

    /**
     * Same as postWarning with a category, plus stopSound to request that sound playback be
     * stopped.
     */
    void postWarning(String title, String messageProvider, String categoryName, boolean stopSound);

    /**
     * Posts an <i>error</i> message to the Notification panel, located below the T-Bar<br>
     * <strong>Note: </strong> The error user messages are with high priority<br>
     *
     * @param title   the notification title resource key
     * @param messageProvider the notification message
     */
    void postError(String title, String messageProvider);

    /**
     * Same as postError with a category, plus stopSound to request that sound playback be stopped.
     */
    void postError(String title, String messageProvider, String categoryName, boolean stopSound);

    /**
     * Posts an error message into the named category, with the same high priority as the other
     * postError overloads.
     */
    void postError(String title, String messageProvider, String categoryName);

    /**
     * Posts an <i>error</i> message to the Notification panel, located below the T-Bar<br>
     * <strong>Note: </strong> The error user messages are with high priority<br>
     *
     * @param title   the error title resource key
     * @param messageProvider the notification message
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     */
    void postError(String title, String messageProvider, Object[] args, long proxyServiceID);

    /**
     * Posts an <i>error</i> message to the Notification panel, located below the T-Bar<br>
     * <strong>Note: </strong> The error user messages are with high priority<br>
     *
     * @param title         the error title resource key
     * @param messageProvider the notification message
     * @param args          the arguments for the title resource key
     * @param proxyServiceID  the ID of the registered service which must implement the ClientContextProvider interface
     * @param categoryName  the category of the associated notification
     * @param stopSound     whether the notification must stop sound playback
     */
    void postError(String title, String messageProvider, String categoryName, Object[] args, long proxyServiceID, boolean stopSound);

    /**
     * Posts the specified notification to the Notification panel, located below the T-Bar
     * @param applicationInstanceID application instance id
     * @param type notification type
     * @param provider provider.
     */
    void postSystemNotification(int applicationInstanceID, long type, SystemNotificationDataProvider provider);
}
