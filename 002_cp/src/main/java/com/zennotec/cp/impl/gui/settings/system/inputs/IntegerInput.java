/*
 * A numeric input bound to one system setting, which reports its entered value as a Byte for
 * saving.
 */
package com.zennotec.cp.impl.gui.settings.system.inputs;

import com.zennotec.cp.app.settings.SystemSetting;
import com.zennotec.cp.gui.settings.utils.NumberInput;

public class IntegerInput extends NumberInput implements SystemPropertyContainer {
    private final SystemSetting property;

    public IntegerInput(SystemSetting property, String okButtonText, int value, int min, int max) {
        super(property.getDisplayName(), okButtonText, value, min, max, true);
        this.property = property;
    }

    public SystemSetting getSystemProperty() {
        return property;
    }

    public Object getSelectedValue() {
        // The value is narrowed to a byte, so anything outside -128..127 wraps; for example 200
        // becomes -56.
        return new Byte((byte) (int) getValue());
    }
}
