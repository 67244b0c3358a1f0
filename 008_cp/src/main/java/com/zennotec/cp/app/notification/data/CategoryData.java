package com.zennotec.cp.app.notification.data;

public interface CategoryData {

    /** Name of category.  */
    String getName();

    /** A key of category's icon. */
    String getIconKey();

    /**
     * The ID of category which has been set by NotificationCenter during <code>addCategory</code>
     */
    int getID();

    /**
     * Number of entries in this category whose isUnread is still true.
     */
    int getUnreadNotificationsCount();

    /**
     * Handles a key-event for the currently selected category entry
     */
    void handleEntryClicked(NotificationData entryData);

    /**
     * Separates categories used for system notifications from ones added through addCategory.
     */
    boolean isSystemCategory();
    
    /**
     * Regulates the visibility of notification center.
     *  
     * @return true to keep notification center closed
     */
    boolean autoCloseNotificatioCenter();
}
