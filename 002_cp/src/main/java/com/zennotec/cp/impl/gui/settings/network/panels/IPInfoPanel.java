/*
 * Shows one label in a base settings panel, sized to the panel width and text height and placed at
 * the padding offsets.
 */
package com.zennotec.cp.impl.gui.settings.network.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleContext;

public class IPInfoPanel extends BaseSettingsPanel
{
    public static final String WLAN_KEY_LABEL = "NETWORK_SETTINGS.WLAN.KEY";

    public IPInfoPanel(BundleContext bc,
            CPConfigurable networkConfiguration, ApplicationLocalizer localizer)
    {
        super(bc, networkConfiguration, localizer);

        String str = "";
        // Builds a 64-character text of consecutive characters starting at 'A'; the label text
        // does not come from the configuration.
        for (int i = 0; i < 64; i++)
        {
            str += (char) ('A' + i);
        }
        KLabel wlanKey = new KLabel(str);
        wlanKey.setHeight(TEXT_HEIGHT);
        wlanKey.setWidth(WIDTH);
        wlanKey.setPos(H_PADDING, V_PADDING);
        add(wlanKey);
    }
}
