/*
 * A flag with a wide OK area and a narrow cancel area that supplies a TemporaryApplicationFlagUI
 * as its component UI instead of adding child components. Its init overrides skip the background
 * and the content and keep only the FlagData, which provides the title. setParent aligns the flag
 * with the parent's left or right side depending on how much room is left. A press picks the area,
 * and the release sends ACTION_PUSH_LEFT or ACTION_PUSH_RIGHT through Flag.releasedShort, which
 * hides the flag and notifies the listener.
 */
package com.zennotec.cp.app.gui.additional.flag;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.ui.TemporaryApplicationFlagUI;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public class TemporaryApplicationFlag extends Flag {

  public static final int FLAG_OK_WIDTH = KUtils.is9Inch() ? 167 : 232;

  public static final int FLAG_CANCEL_WIDTH = KUtils.is9Inch() ? 54 : 72;

  /**
   * Not 9-inch: 232 + 72 + 2 = 306.
   */
  public static final int FLAG_WIDTH = FLAG_OK_WIDTH + FLAG_CANCEL_WIDTH + 2;

  public static final int FLAG_HEIGHT = KUtils.is9Inch() ? 61 : 77;

  /**
   * The paddings are negative, so subtracting them moves the flag right and down; not 9-inch, x
   * becomes parent x + 8 and y becomes parent y + 8 - 77.
   */
  public static final int FLAG_LEFT_PADDING = KUtils.is9Inch() ? -3 : -8;

  public static final int FLAG_BOTTOM_PADDING = KUtils.is9Inch() ? -5 : -8;

  private KComponentUI componentUI;

  private boolean isOkPressed;

  private boolean isCancelPressed;

  private boolean isMirrored;

  private FlagData data;

  public TemporaryApplicationFlag(String title) {
    super(title);
  }

  @Override
  protected void initFlag() {
    setSize(FLAG_WIDTH, FLAG_HEIGHT);
    setOpacity(0);
    setZValue(18);
  }

  @Override
  protected void initComponents(FlagData data) {
    // Only stores the data; no child component is created here.
    this.data = data;
  }

  public KComponentUI getComponentUI() {
    if (componentUI == null) {
      componentUI = new TemporaryApplicationFlagUI();
    }
    return componentUI;
  }

  public boolean isOkPressed() {
    return isOkPressed;
  }

  public boolean isCancelPressed() {
    return isCancelPressed;
  }

  public boolean isMirrored() {
    return isMirrored;
  }

  public String getTitle() {
    return data != null ? data.getTitle() : "";
  }

  @Override
  public void setParent(KComponent parent) {
    this.parent = parent;
    QPointF location = parent.scenePos();
    // Example, scene width 1024, parent x 700, not 9-inch: 700 + 8 + 306 = 1014, which is not
    // below 994, so the flag is mirrored and its right edge sits 8 pixels left of the parent's
    // right edge.
    if (location.x() - FLAG_LEFT_PADDING + FLAG_WIDTH < GUIConstants.getSceneBounds().width() - 30) {
      dialogPosition = new QPointF(location.x() - FLAG_LEFT_PADDING, location.y() - FLAG_BOTTOM_PADDING - FLAG_HEIGHT);
      obscuredParentPosition = new QPointF(location.x() - FLAG_LEFT_PADDING, GUIConstants.getSceneBounds().height() - FLAG_HEIGHT);
      isMirrored = false;
    } else {
      dialogPosition = new QPointF(location.x() + parent.getWidth() + FLAG_LEFT_PADDING - FLAG_WIDTH, location.y()
          - FLAG_BOTTOM_PADDING - FLAG_HEIGHT);
      obscuredParentPosition = new QPointF(location.x() + parent.getWidth() + FLAG_LEFT_PADDING - FLAG_WIDTH, GUIConstants
          .getSceneBounds().height() - FLAG_HEIGHT);
      isMirrored = true;
    }
  }

  public void mousePressEvent(QGraphicsSceneMouseEvent event) {
    event.accept();
    isCancelPressed = false;
    isOkPressed = false;

    QPointF p = event.pos();
    int x = (int) p.x();
    // Not 9-inch, a press at x up to 233 counts as OK and anything to the right counts as cancel;
    // both flags are reset first, so exactly one of them is true.
    if (x <= FLAG_OK_WIDTH + 1) {
      isOkPressed = true;
    } else {
      isCancelPressed = true;
    }
    repaint();
  }

  public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
    // Uses the state from the last press; if no press preceded the release, isOkPressed is false
    // and the flag sends ACTION_PUSH_RIGHT.
    super.releasedShort(new KAction(this, isOkPressed ? KAction.ACTION_PUSH_LEFT : KAction.ACTION_PUSH_RIGHT));
  }
}
