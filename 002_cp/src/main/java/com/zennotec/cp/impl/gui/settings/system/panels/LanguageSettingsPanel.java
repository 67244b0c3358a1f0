/*
 * Builds a system settings panel from the first five entries of the preferences' system settings,
 * each shown as a select at positions (0,0), (0,1), (1,0), (1,1) and (2,0); fewer than five
 * entries throws ArrayIndexOutOfBoundsException.
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;

import org.osgi.framework.BundleContext;

public class LanguageSettingsPanel extends BaseSystemSettingsPanel {
    public LanguageSettingsPanel(BundleContext bc, SystemPreferences systemPreferences) {
        super(bc, systemPreferences);
        
        SystemSetting[] systemSettings = systemPreferences.getSystemSettings();
        
        addSelect(systemSettings[0], 0, 0);
        addSelect(systemSettings[1], 0, 1);
        
        addSelect(systemSettings[2], 1, 0);
        addSelect(systemSettings[3], 1, 1);
        
        addSelect(systemSettings[4], 2, 0);
    }
}
