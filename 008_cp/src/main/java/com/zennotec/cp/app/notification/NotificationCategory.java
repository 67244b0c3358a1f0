package com.zennotec.cp.app.notification;

/**
 * Descriptor of notification category
 */
public interface NotificationCategory {
    /** Name of category.  */
    String getName();

    /** A key of category's icon. */
    String getIconKey();

    /** Invoked when some of category's entries is clicked */
    void onNotificationEntryClicked(int entryId);
}
