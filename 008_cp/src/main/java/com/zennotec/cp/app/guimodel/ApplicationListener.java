package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationService;

/**
 * Listens for application services being created or deleted. The listener is
 * registered through the whiteboard model. Its <code>APP_TYPE</code> property
 * may be used to limit the notifications to certain application type. If this
 * property is not set, notifications about applications of any type are sent.
 */
public interface ApplicationListener {

    /**
     * This <code>String</code> constant represents
     * the registration property for limiting the notifications to certain
     * application type.
     */
    public static final String APP_TYPE = "appType";

    /**
     * This <code>String</code> constant represents
     * the registration property for limiting the notifications to certain
     * application identification.
     */
    public static final String APP_ID = "appId";

    /**
     * Defines a generic filter if so is needed.
     */
    public static final String APP_FILTER = "appFilter";

    /**
     * Notifies the listener that an application service has been created.
     */
    public void applicationCreated(ApplicationService app);

    /**
     * Notifies the listener that an application service is being deleted.
     */
    public void applicationDeleting(ApplicationService app);
}
