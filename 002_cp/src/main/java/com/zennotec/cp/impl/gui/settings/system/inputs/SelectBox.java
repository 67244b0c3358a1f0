/*
 * A drop-down counterpart of ListSelection: it lists a setting's selection names and returns the
 * selection value at the chosen position.
 */
package com.zennotec.cp.impl.gui.settings.system.inputs;

import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.settings.SystemSetting;

public class SelectBox extends KSelectbox implements SystemPropertyContainer {

    private final SystemSetting property;

    public SelectBox(SystemSetting property) {
        this.property = property;

        final String[] names = property.getSelectionNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            addElement(name);
        }
    }

    public SystemSetting getSystemProperty() {
        return property;
    }

    public Object getSelectedValue() {
        // The selection index maps into getSelectionValues, so the values array must be parallel
        // to the names added above.
        return property.getSelectionValues()[getSelection()];
    }
}
