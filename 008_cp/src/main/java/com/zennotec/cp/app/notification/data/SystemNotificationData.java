package com.zennotec.cp.app.notification.data;

/**
 * Descriptor of system notification item
 */
public interface SystemNotificationData extends NotificationData {

    /**
     * Values returned by getType, matching postInfo, postWarning and postError respectively;
     * numbering starts at 1, not 0.
     */
    int TYPE_INFO = 1;
    int TYPE_WARNING = 2;
    int TYPE_ERROR = 3;

    /**
     * @return the type of message
     */
    int getType();

    /**
     * @return true if this message must be displayed in modal messagebox asap
     */
    boolean blockCurrentThread();

    /**
     * A SystemNotification could be resolved by it's type and sub-type
     */
    String getAppSubType();

    /**
     * Returns true if current notification must stop sound playback
     */
    boolean isForceStopSound();
}
