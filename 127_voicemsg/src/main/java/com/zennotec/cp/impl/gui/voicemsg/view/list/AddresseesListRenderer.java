/*
 * Builds a new cell component for each row and column of an AddresseesList: a label with the name,
 * or a centred checkbox set from the row data. Releasing a checkbox copies its state back into the
 * data and notifies the listener given to the constructor. The all row's checkbox is also handed
 * to the list so it can drive the other rows.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.list;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;

public class AddresseesListRenderer extends KListRenderer {

    public static final int NAME_COLUMN = 0;
    public static final int ASSIGN_COLUMN = 1;
    /**
     * Inset of 8 on 9-inch screens and 10 otherwise, shared by all name labels of this renderer.
     */
    private final KInsets TEXT_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);
    final KChangeListener checkedChangedListener;

    public AddresseesListRenderer(KChangeListener checkedChangedListener) {
        this.checkedChangedListener = checkedChangedListener;
    }

    public KScrollableComponent getCellComponent(KList list, Object object, int column) {
        final AddresseesListData data = (AddresseesListData) object;
		final AddresseesList thisList = (AddresseesList) list;
        if (column == NAME_COLUMN) {
            KLabel label = new KLabel(data.name);
            label.setTextInsets(TEXT_INSETS);
            return label;
        } else if (column == ASSIGN_COLUMN) {
        	final KCheckBox checkBox = new KCheckBox();
        	checkBox.setChecked(data.isSelected());
            checkBox.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
            checkBox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
            // The all checkbox gets two listeners: the list's, which sets every row, and the one
            // below, which records its own state in the data.
            if (data.isAll) {
                thisList.addAllCheckBoxListener(checkBox);
            }
            checkBox.addKActionListener(new KActionAdapter() {

                public void releasedLong(KAction action) {
                    releasedShort(action);
                }

                public void releasedShort(KAction l_action) {
                    data.setSelected(checkBox.isChecked());
                    // Passes a null event, so the listener cannot rely on its argument.
                    checkedChangedListener.stateChanged(null);
                }
            });
            return checkBox;
        } else {
            // Only the two column indexes are valid; any other index throws.
            throw new IllegalArgumentException("Unexcpected column index: " + column);
        }
    }
}
