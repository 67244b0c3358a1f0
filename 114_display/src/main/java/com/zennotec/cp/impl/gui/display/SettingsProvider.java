/*
 * Publishes one "display" entry in the settings tree by registering itself as a SingleEntry
 * service when it is constructed. Each panel it creates is a new DisplaySettings built from the
 * config and localizer it holds. close unregisters the service and clears the registration, so it
 * must run only once.
 */
package com.zennotec.cp.impl.gui.display;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SettingsProvider implements SingleEntry {

	private ApplicationLocalizer localizer;
	private CPConfigurable config;
	private BundleContext bc;
	private ServiceRegistration registration;
	
	public SettingsProvider(BundleContext bc, CPConfigurable config, ApplicationLocalizer localizer) {
		this.bc = bc;
		this.localizer = localizer;
		this.config = config;
		// No service properties are given.
		registration = bc.registerService(SingleEntry.class.getName(), this, null);
	}
	
	public void close() {
		registration.unregister();
		registration = null;
	}
	
	public String[] getTreePath() {
		return new String[]{"display"};
	}

	public String[] getNodesDisplayNames() {
		// One localized name, matching the single element of the tree path.
		return new String[]{localizer.getExternalLocalizedProperty("TITLE", DisplaySettings.RESOURCE_TYPE)};
	}

	public KComponent createPanel() {
		return new DisplaySettings(bc, config, localizer);
	}

	public void setTreeRow(TreeRow row) {
	}

	public void destroyPanel(KComponent panel) {
		panel.destroy();
	}
	
}
