/*
 * Registers camera surveillance as a single settings-tree node, builds its settings panel from the
 * application context, and destroys that panel when the tree releases it.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zalnoren.util.resprovider.ResourceProvider;

public class CameraSurveillanceSettings implements SingleEntry {

	private ApplicationContext appContext;
	
	public CameraSurveillanceSettings(ApplicationContext appContext) {
		this.appContext = appContext;
	}
	
	public String[] getTreePath() {
		return new String[]{"CameraSurveillanceSettings"};
	}

	public String[] getNodesDisplayNames() {
		ResourceProvider resProvider = ApplicationLocalizer.getResourceProvider();
		String title = null;
		// The title is read from the CP-CAM resource group, with an English fallback when there is
		// no provider or no entry.
		if(resProvider != null)
			title = resProvider.getString(new String[] { "CP-CAM"}, "TITLE");
		if(title == null)
			title = "Camera Surveillance";
		return new String[]{title};
	}

	public KComponent createPanel() {
		return new CameraSurveillanceSettingsPanel(appContext);
	}

	public void setTreeRow(TreeRow row) {		
	}

	public void destroyPanel(KComponent panel) {
		panel.destroy();
	}
}
