/*
 * Settings entry that the ServiceWrapper registers as a SingleEntry service while a bridge app is
 * assigned. It places one node under the "phb.settings.root" path, names that node from a
 * localized resource, and builds a new PHBSettingsPanel on each createPanel call.
 */
package com.zennotec.cp.impl.gui.philipshue.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.philipshue.ServiceWrapper;

public class PHBSettings implements SingleEntry {

    /**
     * The service wrapper
     */
    private ServiceWrapper service;
    
    /**
     * Create new SingleEntry
     * @param service the service wrapper
     */
    public PHBSettings(ServiceWrapper service) {
        this.service = service;
    }

    public void setTreeRow(TreeRow tr) {
        // NOOP
    }

    /**
     * Each panel is built fresh by createPanel, so it is destroyed here rather than kept.
     */
    public void destroyPanel(KComponent panel) {
        panel.destroy();
    }

    public String[] getTreePath() {
        return new String[] {"phb.settings.root"}; //$NON-NLS-1$
    }

    public String[] getNodesDisplayNames() {
        // Reads the localizer of the wrapper's current application context, which is set only
        // while an app is assigned.
        return new String[] {service.getResource("settings.displayname")}; //$NON-NLS-1$
    }

    public KComponent createPanel() {
        return new PHBSettingsPanel(service);
    }
    
}
