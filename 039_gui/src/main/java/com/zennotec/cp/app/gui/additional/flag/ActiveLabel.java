/*
 * A label showing a pixmap that turns a left-button release into a push action for its listener,
 * and lets go of that listener when released.
 */
package com.zennotec.cp.app.gui.additional.flag;

import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

class ActiveLabel extends KLabel implements Clickable {

  private KActionListener listener;

  ActiveLabel(QPixmap icon, KActionListener listener) {
    super(icon);
    this.listener = listener;
  }

  @Override
  protected Qt.MouseButton[] getAcceptedMouseButtons() {
    return new Qt.MouseButton[] { Qt.MouseButton.LeftButton };
  }

  @Override
  public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
    // The release position is ignored, so any release on the label sends an ACTION_PUSH whose
    // source is this label; FlagComponent compares that source against its icons.
    if (listener != null) {
      listener.releasedShort(new KAction(this, KAction.ACTION_PUSH));
    }
  }

  public boolean playTickAt(int x, int y) {
    return true;
  }

  @Override
  protected void release() {
    super.release();
    listener = null;
  }
}
