/*
 * Registers the screen-saver page in the settings tree as a single entry under the path
 * "ScreenSaverSettings". It supplies a localized display name, builds a ScreenSaverSettingsPanel
 * from the stored application context on demand, and destroys a panel when asked.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zalnoren.util.resprovider.ResourceProvider;

public class ScreenSaverSettings implements SingleEntry {

    private ApplicationContext appContext;

    public ScreenSaverSettings(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String[] getTreePath() {
        return new String[] { "ScreenSaverSettings" };
    }

    /**
     * Looks up TITLE in the localized resources and falls back to "Screen Saver" when no resource
     * provider exists or the key returns null, so the tree always gets a non-null name.
     */
    public String[] getNodesDisplayNames() {
        ResourceProvider resProvider = 
            ApplicationLocalizer.getResourceProvider();
        String title = null;
        if (resProvider != null) {
            title = resProvider.getString(Activator.APPLICATION_TYPES,
                    "TITLE");
        }
        if (title == null) {
            title = "Screen Saver";
        }
        return new String[] { title };
    }

    public KComponent createPanel() {                
        return new ScreenSaverSettingsPanel(appContext);
    }

    public void setTreeRow(TreeRow row) {     
    }

    public void destroyPanel(KComponent panel) {        
        panel.destroy();        
    }

}
