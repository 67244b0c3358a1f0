/*
 * Adds a single E-Mail node to the settings tree, with a fixed path key and a localized display
 * name. It creates an EMailSettingsPanel on demand and destroys it again.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;

/**
 * 
 * The settings panel for the E-Mail application.
 * 
 * 
 */

public class EMailSettings implements SingleEntry {

	private ApplicationContext appContext;
	private EMailSettingsPanel settingsPanel;

	public EMailSettings(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public String[] getTreePath() {
		return new String[] { "EmailSettings" };
	}

	public String[] getNodesDisplayNames() {
		return new String[] { appContext.getApplicationService().getLocalizer().getLocalizedProperty(
				"Email.Label.Settings") };
	}

	public void setTreeRow(TreeRow row) {
	}

	public KComponent createPanel() {
		settingsPanel = new EMailSettingsPanel(appContext);
		return settingsPanel;
	}

	/**
	 * Ignores the argument and destroys the panel that createPanel made last, so it must follow a
	 * createPanel call.
	 */
	public void destroyPanel(KComponent component) {
		settingsPanel.destroy();
		settingsPanel = null;
	}

}
