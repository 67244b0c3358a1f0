package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.TreeRow;

/**
 * Interface that runs lifecycle callbacks for the settings panel of a single
 * tree item.
 * 
 * The panel is created when the item is selected in the tree and destroyed
 * when another item is selected.
 */
public interface PanelLifecycleManager
{
    /**
     * Called when the item is selected.
     * @return the settings panel to show
     */
    KComponent createPanel();
    
    /**
     * Called when the panel created by createPanel is no longer shown.
     * @param panel the panel to release
     */
    void destroyPanel(KComponent panel);
    
    /**
     * Hands over the tree row of the item, so it can be enabled or disabled.
     * @param row the tree row
     */
    void setTreeRow(TreeRow row);
}
