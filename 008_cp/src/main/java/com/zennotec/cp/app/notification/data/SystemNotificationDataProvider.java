package com.zennotec.cp.app.notification.data;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;

/**
 * Provider of SystemNotification specifics, such as the localized title and message,
 * the source application type and it's sub-type.
 *
 */
public interface SystemNotificationDataProvider {

    /**
     * Returns the title for this message
     *
     * @param localizer the localizer to be used
     * @return the localized title
     */
    String getLocalizedTitle(ApplicationLocalizer localizer);

    /**
     * Returns the localized message.
     */
    String getLocalizedMessage(ApplicationLocalizer localizer);

    /**
     * @return true if this message must block next message(s)
     */
    boolean blockCurrentThread();

    /**
     * A SystemNotification could be resolved by it's type and sub-type
     */
    String getAppSubType();

    /**
     * Returns application type
     *
     * @return application type
     */
    String getApplicationType();

/**
 * Returns application instance ID of message sender
 *
 * @return application instance ID of message sender
 */
public int getApplicationInstanceID();

/**
 * Returns true if this notification must stop sound playback
 */
public boolean isForceStopSound();
}
