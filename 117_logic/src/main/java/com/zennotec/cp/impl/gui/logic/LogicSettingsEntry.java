/*
 * A settings-tree entry with one node, logic.settings.root, labeled with the TITLE text.
 * createPanel builds a LogicSettingsPanel whose button opens the LogicSettingsDialog. The dialog
 * is created on first use and kept until destroy. Both destroyPanel and Activator.stop go through
 * destroy, which removes the panel and the dialog.
 */
package com.zennotec.cp.impl.gui.logic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.logic.ui.LogicSettingsPanel;

public class LogicSettingsEntry implements SingleEntry {
	private LogicSettingsPanel panel;

	private KPushButton viewButton;
	private LogicSettingsDialog settingsDialog;

	public String[] getTreePath() {
		return new String[] { "logic.settings.root" };
	}

	public String[] getNodesDisplayNames() {
		return new String[] { Activator.getResource("TITLE") };
	}

	public KComponent createPanel() {
		this.panel = new LogicSettingsPanel();

		// Sized to one grid cell. A short or long release opens the dialog.
		this.viewButton = new KPushButton("", false, true);
		this.viewButton.setIcon(KSkinManager.getImage("06", "115"));
		this.viewButton.setBounds(0.0d, 0.0d,
				GUIConstants.getCellWidth(1),
				GUIConstants.getCellHeight(1));
		this.viewButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				this.releasedShort(action);
			}

			public void releasedShort(KAction action) {
				LogicSettingsEntry.this.showDialog();
			}
		});

		this.panel.addSettingsButton(this.viewButton);

		return this.panel;
	}

	/**
	 * The tree row is not used.
	 */
	public void setTreeRow(TreeRow row) {
		;
	}

	public void destroyPanel(KComponent panel) {
		this.destroy();
	}

	protected void destroy() {
		if (this.panel != null) {
			this.panel.destroy();
			this.panel = null;
		}
		this.hideDialog();
		this.viewButton = null;
	}

	/**
	 * The dialog is built once and reused on later calls until hideDialog discards it.
	 */
	final void showDialog() {
		if (this.settingsDialog == null)
			this.settingsDialog = new LogicSettingsDialog();

		this.settingsDialog.showDialog(false);
	}

	/**
	 * The dialog is destroyed rather than hidden, so the next showDialog builds a new one.
	 */
	private void hideDialog() {
		if (this.settingsDialog != null) {
			this.settingsDialog.destroy();
			this.settingsDialog = null;
		}
	}
}
