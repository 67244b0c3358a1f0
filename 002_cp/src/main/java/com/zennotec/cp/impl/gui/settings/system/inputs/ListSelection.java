/*
 * A single-column list that shows a setting's selection names as labels, one row each, and maps
 * the selected row back to the setting's selection value at the same position.
 */
package com.zennotec.cp.impl.gui.settings.system.inputs;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.settings.SystemSetting;

public class ListSelection extends KList implements SystemPropertyContainer {

    /**
     * The renderer returns the element itself as the cell, which works only because the
     * constructor adds nothing but KLabel instances.
     */
    protected static final KListRenderer LIST_RENDERED = new KListRenderer() {
        public KScrollableComponent getCellComponent(KList list, Object value, int column) {
            return (KLabel) value;
        }
    };
    /**
     * The left text inset is 8 on 9-inch displays and 10 otherwise.
     */
    protected final KInsets TEXT_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);

    private final SystemSetting property;

    public ListSelection(SystemSetting property) {
        super(new KListColumn[]{new KListColumn(property.getDisplayName())}, LIST_RENDERED, true);
        this.property = property;

        final String[] names = property.getSelectionNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            KLabel label = new KLabel(name);
            label.setTextInsets(TEXT_INSETS);
            addElement(label);
        }
    }

    public SystemSetting getSystemProperty() {
        return property;
    }

    public Object getSelectedValue() {
        // This relies on getSelectionValues lining up with getSelectionNames index by index, since
        // the rows were built from the names.
        return property.getSelectionValues()[getSelectedIndex()];
    }
}
