/*
 * A system notification whose text comes from a SystemNotificationDataProvider instead of keys.
 * The superclass receives null title and description keys. getTitle and getDescription are
 * overridden to ask the provider, passing a localizer that the notification center picks by the
 * provider's application type and instance ID. The blocking, subtype and sound flags are forwarded
 * from the provider unchanged.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;

/**
 * System notification whose title and description are localized by its data provider.
 */
public class SystemNotificationDataImpl extends NotificationDataImpl implements SystemNotificationData {

    private final int type;
    private final SystemNotificationDataProvider localizedData;

    public SystemNotificationDataImpl(NotificationCenterImpl notificationCenter, CategoryConatiner parentCategory, int type, long timestamp, int id,
            SystemNotificationDataProvider data) {
        // data must be non-null, because it is dereferenced here before any field is assigned.
        super(notificationCenter, parentCategory, null, null, data.getApplicationType(), timestamp, id);
        this.type = type;
        this.localizedData = data;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getTitle() {
        return this.localizedData.getLocalizedTitle(getLocalizer());
    }

    @Override
    public String getDescription() {
        return this.localizedData.getLocalizedMessage(getLocalizer());
    }

    public String getMessageKey() {
        return super.descriptionKey;
    }

    @Override
    public boolean blockCurrentThread() {
        return this.localizedData.blockCurrentThread();
    }

    @Override
    public String getAppSubType() {
        return this.localizedData.getAppSubType();
    }

    private ApplicationLocalizer getLocalizer() {
        // Looked up from the center on every title or description call, not cached.
        return super.notificationCenter.getApplicationLocalizer(this.localizedData.getApplicationType(), this.localizedData.getApplicationInstanceID());
    }

    @Override
    public boolean isForceStopSound() {
        return this.localizedData.isForceStopSound();
    }
}
