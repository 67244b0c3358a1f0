package com.zennotec.cp.app.notification;

import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;

/**
 * Registry of notification categories and their entries, with listener callbacks on changes.
 * Categories are addressed by the id returned from addCategory. The getters, however, take an
 * index, which is not necessarily the same value.
 */
public interface NotificationCenter {

    /** Max number of entries per category  */
    int MAX_ENTRIES_PER_CATEGORY = 15;

    /** The application type of system notifications as required by <code>postInfo</code>, <code>postWarning</code>, <code>postError</code>.  */
    String APP_TYPE = "CP-NOTIF";

    /**
     * Adds new category
     * @param category category to be added to notifications table
     * @return new category's id
     */
    int addCategory(NotificationCategory category);

    /**
     * Removes category given by specified id
     * @param categoryId id of category to be removed
     */
    void removeCategory(int categoryId);

    /** 
     * Posts new notification to given category.  
     * The message will have applicationType as the default one (see <code>APP_TYPE</code>).
     * @param categoryId id of category which entry must be added to
     * @param msgTitle entry's message title
     * @param msgDescription entry's description
     * @param msgTimestamp entry's timestamp
     * @return notification's id
     */
    int postNotification(int categoryId, String msgTitle, String msgDescription, long msgTimestamp);


    /**
     * Posts new notification to given category.
     * @param categoryId id of category which entry must be added to
     * @param msgTitle entry's message title
     * @param msgDescription entry's description
     * @param applicationType custom application type 
     * @param msgTimestamp entry's timestamp
     * @return notification's id
     */
    int postNotification(int categoryId, String msgTitle, String msgDescription, String applicationType, long msgTimestamp);

    /**
     * Interprets msgDescription as a key, then format and localize description.
     * For explanation about meaning of parameters, see <code>postNotification</code>.
     */
    int postLocalizedConfigDescription(int categoryId, String msgTitle, String msgDescription, String applicationType, long msgTimestamp);

    /**
     * Interprets msgDescription as a key, then format and localize description. 
     * For explanation about meaning of parameters, see <code>postNotification</code>.
     */
    int postLocalizedConfigDescription(int categoryId, String msgTitle, String msgDescription, Object[] arguments, String applicationType, long msgTimestamp);

    /**
     * Removes posted notification with specified id, from given category.
     *
     * @param categoryId category to remove notifications from
     * @param notificationId notification to be removed
     */
    void removeNotification(int categoryId, int notificationId);

    /**
     * Registers new notification center event listener
     * @param listener {@link NotificationCenterListener} to be added
     */
    void addNotificationCenterListener(NotificationCenterListener listener);

    /**
     * Removes registered before notification center's event listener
     * @param listener {@link NotificationCenterListener} to be removed
     */
    void removeNotificationCenterListener(NotificationCenterListener listener);

    /**
     * Returns the existing categories of notification center
     * @return {@link CategoryData} instances array
     */
    CategoryData[] getCategories();

    /**
     * Returns notifications from specified category
     * @param categoryIndex index of category to get it's notifications
     * @return {@link NotificationData} instances array
     */
    NotificationData[] getNotifications(int categoryIndex);

    /**
     * Returns certain notification data.
     *
     * @param categoryIndex index of category to look in
     * @param notificationIndex index of notification to return
     * @return {@link NotificationData} instance
     */
    NotificationData getNotification(int categoryIndex, int notificationIndex);
}
