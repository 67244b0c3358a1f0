/*
 * Settings panel with one labelled cell at position 0,0, which holds the button passed to
 * addSettingsButton.
 */
package com.zennotec.cp.impl.gui.logic.ui;

import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.impl.gui.logic.Activator;

public class LogicSettingsPanel extends BaseSettingsPanel {
	public LogicSettingsPanel() {
		super(null, null, null);
	}

	public void addSettingsButton(KPushButton pushButton) {
		addCell(Activator.getResource("BUTTON_OPEN_SETTINGS"), pushButton, 0, 0);
	}
}
