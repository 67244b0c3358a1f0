package com.zennotec.cp.impl.gui.cloudservices;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;

/**
 * Single entry settings page provider for Cloud Services settings.
 *
 * @see #createPanel()
 * @see #destroyPanel(com.zennotec.cp.app.gui.basic.KComponent)
 */
public class CloudServicesSettingsEntry implements SingleEntry {

    /** Main settings panel. */
    private BaseSettingsPanel mainPanel;

    public String[] getTreePath() {
        // Fixed tree path key under which the settings tree places this page.
        return new String[]{"cloudservices.settings.root"};
    }

    public String[] getNodesDisplayNames() {
        // Resolved on each call, so the name follows the current resource provider and may be null
        // without one.
        return new String[]{Activator.getResource("TITLE")};
    }

    public KComponent createPanel() {
        // Only the latest panel is kept; a previous one is not destroyed here.
        mainPanel = new CloudServicesSettingsPanel();
        return mainPanel;
    }

    public void setTreeRow(TreeRow row) {
    }

    public void destroyPanel(KComponent panel) {
        // The panel argument is ignored; the one stored by createPanel is destroyed.
        destroy();
    }

    /** Destroys the main panel, if one was created. */
    protected void destroy() {
        if (mainPanel != null) {
            mainPanel.destroy();
            mainPanel = null;
        }
    }
}
