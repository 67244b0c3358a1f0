package com.zennotec.cp.gui.settings;

import com.zennotec.cp.app.gui.basic.KComponent;

/**
 * Classes implementing this interface bring knowledge about single entry on a settings tree. It
 * represents settings screen for a single topic.
 */

public interface SingleEntry {
    /**
     * Path of nodes leading to this entry in the settings tree.
     */
    public String[] getTreePath();

    public String[] getNodesDisplayNames();

    public KComponent createPanel();

    public void setTreeRow(TreeRow row);

    /**
     * Receives the panel created by createPanel so it can be released.
     */
    public void destroyPanel(KComponent panel);

}
