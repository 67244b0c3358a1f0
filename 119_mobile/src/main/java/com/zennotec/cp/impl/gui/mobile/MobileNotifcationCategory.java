/*
 * Describes the mobile GUI's notification category: the display name "Mobile", a fixed icon key,
 * and no action when an entry is clicked.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.NotificationCategory;

/**
 * Notification category of mobile GUI.
 * 
 */
public class MobileNotifcationCategory implements NotificationCategory {

	private ApplicationService appService = null;

	public MobileNotifcationCategory(final ApplicationService appService) {
		this.appService = appService;
	}

	public String getName() {
		return "Mobile";
	}

	public String getIconKey() {
		return "022";
	}

	/**
	 * Clicking an entry in this category has no effect.
	 */
	public void onNotificationEntryClicked(final int entryID) {
	}

}
