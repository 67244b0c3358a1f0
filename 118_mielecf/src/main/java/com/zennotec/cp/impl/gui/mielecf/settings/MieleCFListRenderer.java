/*
 * Draws each configured control frame as a row of three left-aligned, vertically centred labels.
 * getCellComponent builds a new label and fills it through updateCellComponent, which reads a
 * MieleCFListEntry.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;

/**
* Renders the list of Miele Control Frame's configured in the settings panel
*/
class MieleCFListRenderer extends KListRenderer {
  public int getInsetBetweenColumns() {
    return super.COLUMN_INSETS.left;
  }
  
  public KScrollableComponent getCellComponent(KList list, Object listEntry, int column) {
    KLabel cellComponent = new KLabel();
    cellComponent.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
    cellComponent.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

    updateCellComponent(list, listEntry, column, cellComponent);
    return cellComponent;
  }

  public void updateCellComponent(KList list, Object listEntry, int column, KScrollableComponent cellComponent) {
    // Each list entry must be a MieleCFListEntry, or this cast throws ClassCastException.
    MieleCFListEntry entry = (MieleCFListEntry)listEntry;
    KLabel uidLabel = (KLabel)cellComponent;

    // Column 0 shows the appliance name, column 1 the uid and column 2 the status; any other
    // column index leaves the label text unchanged.
    if (column == 0) {
      uidLabel.setText(entry.appliance.getName());
    } else if (column == 1) {
      uidLabel.setText(entry.uid);
    } else if (column == 2) {
      uidLabel.setText(entry.status);
    }
  }
}
