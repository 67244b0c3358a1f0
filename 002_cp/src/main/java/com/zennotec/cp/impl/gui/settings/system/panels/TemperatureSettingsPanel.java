/*
 * Builds the temperature settings panel: the first temperature setting becomes a select, and the
 * second becomes an integer input seeded with its current value and placed at (1,0).
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;
import com.zennotec.cp.impl.gui.settings.system.inputs.IntegerInput;

import org.osgi.framework.BundleContext;

public class TemperatureSettingsPanel extends BaseSystemSettingsPanel {
    public TemperatureSettingsPanel(BundleContext bc, SystemPreferences preferences) {
    	super(bc, preferences);
        SystemSetting[] settings = preferences.getTemperatureSettings();

        addSelect(settings[0], 0, 0);

        SystemSetting offsetProperty = settings[1];
        // The selected value must be a non-null Byte: another type throws ClassCastException and
        // null fails at byteValue().
        Byte value = (Byte) getSelectedValue(offsetProperty);
        // The bounds -128 to 127 are exactly the byte range, matching the Byte read above.
        IntegerInput offsetInput = new IntegerInput(offsetProperty, localizer.getLocalizedProperty("Button.OK"), value.byteValue(), -128, 127);
        addCell(offsetProperty.getDisplayName(),
               offsetInput,
               1, 0);
    }
}
