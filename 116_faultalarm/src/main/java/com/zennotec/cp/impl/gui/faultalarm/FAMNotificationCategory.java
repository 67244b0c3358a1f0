/*
 * A notification-center category for fault-alarm entries, named from the localized "TITLE"
 * property. When an entry is clicked, it reopens the application's GUI for its type and instance.
 * The entry id is passed in the properties under NOTIFICATION_ENTRY_ID, which FAMApplicationGUI
 * reads to select the matching message.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

public class FAMNotificationCategory implements NotificationCategory
{
    /**
     * The key shared with FAMApplicationGUI.getNotificationMessage, which reads the Integer stored
     * under it.
     */
    static final String NOTIFICATION_ENTRY_ID = "props.fam.notification_entry_id";
    private ApplicationContext appContext;

    public FAMNotificationCategory(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String getName() {
        return appContext.getApplicationService().getLocalizer().getLocalizedProperty("TITLE");
    }

    public String getIconKey() {
        return "030";
    }

    /**
     * Does nothing when no context was given.
     */
    public void onNotificationEntryClicked(int entryID) {
        if (appContext != null) {
            ApplicationService application = appContext.getApplicationService();
            Hashtable props = new Hashtable();
            props.put(NOTIFICATION_ENTRY_ID, new Integer(entryID));
            appContext.showApplicationGUI((((DefaultCPConfigurable)application).getType()), ((DefaultCPConfigurable)application).getInstanceId(), props);
        }
    }
}
