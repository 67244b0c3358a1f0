/*
 * Shows one chat-room thumbnail inside a KRoomNavigation and keeps its look in step with that
 * navigator's shared selected index. A left-button release toggles selection through the navigator
 * and fires its change event. select and deselect move and resize the label between the
 * navigator's normal and selected geometry. paint reads the selected index on every repaint to
 * decide whether to draw a border.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

/**
 * Thumbnail view of a chat room: used on the chat room navigator widget
 */
class ThumbnailView extends KLabel implements Clickable {

  private final int index;

  /**
   * Shared navigator holding the selected index, colours and size constants that every method here
   * reads, so it must be set until release.
   */
  KRoomNavigation roomNav;

  public ThumbnailView(KRoomNavigation roomNav, int index) {
    this.index = index;
    this.roomNav = roomNav;
  }

  protected void release() {
    roomNav = null;

    super.release();
  }

  protected Qt.MouseButton[] getAcceptedMouseButtons() {
    return new Qt.MouseButton[] { Qt.MouseButton.LeftButton };
  }

  /**
   * Handle mouse releases
   **/
  public void mouseReleaseEvent(com.trolltech.qt.gui.QGraphicsSceneMouseEvent
    mouseEvent)
  {
    try {
      // Clicking the already selected thumbnail fires (0, -1) and leaves the selected index
      // unchanged; any other thumbnail is made selected before (1, index) is fired.
      if (roomNav.selected == index) {
          roomNav.fireChangeEvent(0, -1);
      } else {
          roomNav.setSelected(index);
          roomNav.fireChangeEvent(1, index);
      }
    }
    catch (Throwable e) {
      Logger.error("Exception in mouseReleaseEvent: " + this, e);
      if (KUtils.isDebugOn())
        e.printStackTrace();
    }
  }

  /**
   * Select the relevant thumbnail
   */
  public final void select() {
    // Shifts left by HORIZONTAL_GAP and up by NORMAL_THUMB_Y_OFFSET; deselect applies the opposite
    // shift, so calls must alternate or the thumbnail drifts.
    setBounds(getX() - roomNav.HORIZONTAL_GAP, getY()
        - roomNav.NORMAL_THUMB_Y_OFFSET, roomNav.THUMB_SELECTED_SIZE.width(),
        roomNav.THUMB_SELECTED_SIZE.height());
  }

  /**
   * Deselect the relevant thumbnail
   */
  public final void deselect() {
    setBounds(getX() + roomNav.HORIZONTAL_GAP, getY()
        + roomNav.NORMAL_THUMB_Y_OFFSET, roomNav.THUMB_NORMAL_SIZE.width(),
        roomNav.THUMB_NORMAL_SIZE.height());
  }

  /**
   * Paint the thumbnail that the user sees
   */
  public void paint(QPainter painter, QStyleOptionGraphicsItem option,
      QWidget widget) {
    try {
      QRectF br = boundingRect();

      int brX = (int) br.x();
      int brY = (int) br.y();
      int brW = (int) br.width();
      int brH = (int) br.height();

      QPixmap background = null;
      QBrush backBrush = getBackgroundBrush();
      if (backBrush instanceof KBrush)
        background = ((KBrush) backBrush).getPixmap();

      if (roomNav.selected == index) {
        painter.fillRect(brX, brY, brW, brH, roomNav.selectedColor);
        // Insets the pixmap by BORDER_WIDTH on every side, e.g. a 100x80 box with border 3 draws a
        // 94x74 pixmap at (3,3), leaving a coloured frame.
        painter.drawPixmap(roomNav.BORDER_WIDTH, roomNav.BORDER_WIDTH, brW - 2
            * roomNav.BORDER_WIDTH, brH - 2 * roomNav.BORDER_WIDTH, background);
      }
      else {
        painter.drawPixmap(brX, brY, brW, brH, background);
      }

      KUtils.refQObject(background);
    }
    catch (Throwable e) {
      Logger.error("Exception in paint method: " + this, e);
      if (KUtils.isDebugOn())
        e.printStackTrace();
    }
  }

  /**
   * Reports a hit for every point.
   */
  public boolean playTickAt(int x, int y) {
    return true;
  }

}
