/*
 * Places the Miele device settings in the control panel settings tree as a single node and manages
 * that node's panel. Callers read the node's path and localized name, then call createPanel, which
 * keeps the new panel. Later, destroyPanel destroys the given component and drops the kept
 * reference.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zalnoren.util.resprovider.ResourceProvider;

/**
* Settings tree entry for Miele devices
*/
public class MieleSettingsGUI implements SingleEntry {
  // identifies the position in the control panel settings tree
  private static final String MIELE_SETTINGS_ROOT = "miele.settings.root";

  MieleSettingsProvider provider;
  /**
   * Set by createPanel and cleared by destroyPanel, so it is null whenever no panel is open.
   */
  MieleSettingsPanel panel;

  public MieleSettingsGUI(MieleSettingsProvider provider) {
        this.provider = provider;
  }

  public String[] getTreePath() {
        return new String[] {MIELE_SETTINGS_ROOT};
  }

  public String[] getNodesDisplayNames() {
    ResourceProvider locale = ApplicationLocalizer.getResourceProvider();

    String treeEntryName;
    // Without a resource provider, the node falls back to a fixed English label.
    if (locale != null) {
      treeEntryName = locale.getString(MieleSettingsPanel.MIELE_GW_RES_TYPES, "Settings.Title");
    } else {
      treeEntryName = "Miele Devices";
    }

    return new String[] {treeEntryName};
  }

  public KComponent createPanel() {
    panel = new MieleSettingsPanel(this);
    return panel;
  }

  public void setTreeRow(TreeRow row) {
  }

  public void destroyPanel(KComponent KCmp) {
    KCmp.destroy();
    panel = null;
  }
}
