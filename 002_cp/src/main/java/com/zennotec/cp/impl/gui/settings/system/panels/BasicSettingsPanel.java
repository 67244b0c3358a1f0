/*
 * Shows the first three basic settings as drop-downs: two in row 0 (columns 0 and 1) and one in
 * row 1, column 0. It needs at least three entries in the array.
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;

import org.osgi.framework.BundleContext;

public class BasicSettingsPanel extends BaseSystemSettingsPanel {

    public BasicSettingsPanel(BundleContext bc, SystemPreferences preferences) {
        super(bc, preferences);

        SystemSetting[] settings = preferences.getBasicSettings();
        SystemSetting basicSetting = settings[0];
        addSelect(basicSetting, 0, 0);

        basicSetting = settings[1];
        addSelect(basicSetting, 0, 1);

        basicSetting = settings[2];
        addSelect(basicSetting, 1, 0);
    }
}
