/*
 * Declares what a settings provider offers: four groups of SystemSetting descriptors, applying
 * preferences from a ConfigNode, and one temperature listener.
 */
package com.zennotec.cp.app.settings;

import com.zennotec.cp.sys.config.ConfigNode;

public interface SystemPreferences {

    public SystemSetting[] getSystemSettings();
    public SystemSetting[] getDialogSettings();
    public SystemSetting[] getTemperatureSettings();
    public SystemSetting[] getBasicSettings();

    public void applySystemPreferences(ConfigNode node);
    public void setTemperatureListener(TemperatureListener templistener);

}
