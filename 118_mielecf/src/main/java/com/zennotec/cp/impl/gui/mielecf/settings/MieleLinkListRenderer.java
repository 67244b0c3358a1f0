/*
 * Draws each homebus device as a row of two left-aligned, vertically centred labels.
 * getCellComponent builds a label and fills it through updateCellComponent.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.sys.mielegw.HomebusDevice;

/**
* Renders the list of homebus devices in the settings panel
*/
class MieleLinkListRenderer extends KListRenderer {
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
    // Entries here are HomebusDevice objects themselves, not wrapper entries; any other type makes
    // this cast fail.
    HomebusDevice homebusDevice = (HomebusDevice)listEntry;
    KLabel uidLabel = (KLabel)cellComponent;

    // Column 0 shows the device name and column 1 its UID; any other column index leaves the label
    // unchanged.
    if (column == 0) {
      uidLabel.setText(homebusDevice.getName());      
    } else if (column == 1) {
      uidLabel.setText(homebusDevice.getUID());
    }
  }
}
