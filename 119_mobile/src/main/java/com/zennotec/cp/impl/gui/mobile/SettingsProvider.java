/*
 * Adds a mobile settings branch to the settings tree by registering itself as a MultipleEntries
 * service in its constructor; close withdraws that registration. The tree reads the child IDs and
 * the display names, which are parallel arrays in the same order. It then asks createPanel for the
 * panel of a chosen child and destroyPanel to dispose of it.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.TreeRow;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SettingsProvider implements MultipleEntries {

	private static final String TRUSTED_DEVICES_NODE = "TrustedDevicesNode";
	private static final String QR_CODE_NODE = "QRCodeNode";
	private static final String IMPORT_NODE = "IMPORT";
	private static final String EXPORT_NODE = "EXPORT";
	
	private static final String SETTINGS_TITLE = "SETTINGS.TITLE";
	private static final String TRUSTED_DEVICES = "SETTINGS.TRUSTED_DEVICES";
	private static final String QR_CODE = "SETTINGS.QR_CODE";
	
	private ServiceRegistration serviceRegistration;
	private final BundleContext bc;
	private final ApplicationContext applicationContext;
	private final ApplicationLocalizer localizer;
	
	public SettingsProvider(BundleContext bc, ApplicationContext applicationContext) {
		this.bc = bc;
		this.applicationContext = applicationContext;
		localizer = applicationContext.getApplicationService().getLocalizer();
		serviceRegistration = bc.registerService(MultipleEntries.class.getName(), this, null);
	}
	
	public void close() {
		serviceRegistration.unregister();
	}

	public String[] getRootPath() {
		return new String[] {"MobileSettings" };
	}

	public String[] getRootDisplayNames() {
		return new String[] {localizer.getLocalizedProperty(SETTINGS_TITLE)};
	}

	public String[] getChildrenIDs() {
		return new String[] { TRUSTED_DEVICES_NODE, QR_CODE_NODE, IMPORT_NODE, EXPORT_NODE };
	}

	/**
	 * The import and export entries use their node IDs directly as localization keys.
	 */
	public String[] getChildrenDisplayNames() {
		return new String[] { localizer.getLocalizedProperty(TRUSTED_DEVICES),
				localizer.getLocalizedProperty(QR_CODE),
				localizer.getLocalizedProperty(IMPORT_NODE),
				localizer.getLocalizedProperty(EXPORT_NODE) };
	}

	public void onTreeEnter() {}
	public void onTreeExit() {}

	/**
	 * Import and export share ImportExportPanel, told apart by mode 1 or 2. Any other ID, null
	 * included, matches no branch and ends in an IllegalArgumentException.
	 */
	public KComponent createPanel(String childID) {
		if (TRUSTED_DEVICES_NODE.equals(childID)) {
			return new MobileSettingsPanel(bc, applicationContext);
		} else if (QR_CODE_NODE.equals(childID)) {
			return new QRCodePanel(bc);
		} else if (IMPORT_NODE.equals(childID)) {
			return new ImportExportPanel(bc, applicationContext, 1);
		} else if (EXPORT_NODE.equals(childID)) {
			return new ImportExportPanel(bc, applicationContext, 2);
		}
		throw new IllegalArgumentException("Unknown child node ID: '" + childID + "'!");
	}

	public void setTreeRow(String childID, TreeRow row) {
		// no specific row details
	}

	public void destroyPanel(String childID, KComponent panel) {
		// Every panel made by createPanel is destroyed the same way, whatever its child ID.
		panel.destroy();
	}
}
