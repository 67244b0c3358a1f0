/*
 * Registers e-mail as a notification category with a localized name and icon key. When an entry is
 * clicked, it opens the e-mail application GUI and passes the entry id under
 * NOTIFICATION_ENTRY_ID. Clicks are ignored until setAppContext supplies a context.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

public class EMailNotificationCategory implements NotificationCategory
{

	/**
	 * The property key under which the clicked entry id is passed to the opened GUI.
	 */
	static final String NOTIFICATION_ENTRY_ID = "props.email.notification_entry_id";

	private ApplicationContext appContext;

	private final ApplicationLocalizer localizer;

	public EMailNotificationCategory(ApplicationService appService)
	{
		localizer = appService.getLocalizer();
	}

	public void setAppContext(ApplicationContext appContext)
	{
		this.appContext = appContext;
	}

	public String getName()
	{
		return localizer.getLocalizedProperty("TITLE");
	}

	public String getIconKey()
	{
		return "023";
	}

	public void onNotificationEntryClicked(int entryID)
	{
		if (appContext != null)
		{
			ApplicationService application = appContext.getApplicationService();
			Hashtable props = new Hashtable();
			props.put(NOTIFICATION_ENTRY_ID, new Integer(entryID));
		    // The application service must be a DefaultCPConfigurable, otherwise the cast throws
		    // ClassCastException.
		    appContext.showApplicationGUI(((DefaultCPConfigurable) application).getType(), ((DefaultCPConfigurable) application).getInstanceId(), props);
		}
	}
}
