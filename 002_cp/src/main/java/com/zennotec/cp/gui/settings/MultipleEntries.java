/*
 * Contract for a settings-tree node with several children keyed by string IDs, covering root path
 * and names, child IDs and names, tree enter and exit callbacks, and per-ID panels.
 */
package com.zennotec.cp.gui.settings;

import com.zennotec.cp.app.gui.basic.KComponent;

public interface MultipleEntries
{
    public static final String FORBID_SORTING_PROPERTY = "bje.settings.nosort";

    public String[] getRootPath();

    public String[] getRootDisplayNames();

    public String[] getChildrenIDs();

    public String[] getChildrenDisplayNames();

    public void onTreeEnter();

    public void onTreeExit();

    public KComponent createPanel(String id);

    public void setTreeRow(String id, TreeRow row);

    public void destroyPanel(String id, KComponent panel);
}
