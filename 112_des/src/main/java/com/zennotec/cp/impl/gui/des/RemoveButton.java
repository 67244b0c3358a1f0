package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.trolltech.qt.gui.QPixmap;

class RemoveButton extends KPushButton{

  /**
   * The history event this button deletes, read by HistoryPanel when it is pressed.
   */
  DESHistoryEvent event;
  
  /**
   * Creates a button that removes the given history event.
   */
  public RemoveButton(QPixmap icon,DESHistoryEvent event ) {
    // Shows only an icon, with no text.
    super("", icon);
    this.event = event;
  }


}
