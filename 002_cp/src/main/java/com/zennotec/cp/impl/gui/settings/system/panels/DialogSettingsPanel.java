/*
 * Shows the first two dialog settings as drop-downs stacked in column 0, in rows 0 and 1; the
 * array must hold at least two entries.
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;

import org.osgi.framework.BundleContext;

public class DialogSettingsPanel extends BaseSystemSettingsPanel {

    public DialogSettingsPanel(BundleContext bc, SystemPreferences preferences) {
        super(bc, preferences);

        SystemSetting[] settings = preferences.getDialogSettings();
        SystemSetting dialogSetting = settings[0];
        addSelect(dialogSetting, 0, 0);

        dialogSetting = settings[1];
        addSelect(dialogSetting, 1, 0);
    }
}
