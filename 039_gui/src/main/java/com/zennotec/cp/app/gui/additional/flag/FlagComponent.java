/*
 * Lays out a flag's content as an icon at each side with a title wrapped to two lines between
 * them, and turns a release on either icon into ACTION_PUSH_LEFT or ACTION_PUSH_RIGHT for its
 * listener. Flag registers itself as that listener in initComponents, so a push travels from
 * ActiveLabel to this panel and then to Flag.
 */
package com.zennotec.cp.app.gui.additional.flag;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QPixmap;

public class FlagComponent extends KPanel implements KActionListener {

  private static final String STATUS_BAR_FLAG_SECTION = "StatusBarFlag";

  private static final String CONTENT_FONT = "Content Font";

  private static final int FLAG_WIDTH = KUtils.is9Inch() ? 191 : 244;

  private static final int FLAG_HEIGHT = KUtils.is9Inch() ? 61 : 77;

  private static final int ICON_SIZE = KUtils.is9Inch() ? 40 : 50;

  private static final int ICON_OUTER_PADDING = KUtils.is9Inch() ? 8 : 8;

  private static final int ICON_TEXT_PADDING = KUtils.is9Inch() ? 8 : 10;

  private static final int ICON_Y = KUtils.is9Inch() ? 5 : 7;

  /**
   * Not 9-inch: 8 + 50 + 10 = 68, so TEXT_WIDTH is 244 - 2 * 68 = 108.
   */
  private static final int TEXT_X_OFFSET = ICON_OUTER_PADDING + ICON_SIZE + ICON_TEXT_PADDING;

  private static final int TEXT_WIDTH = FLAG_WIDTH - 2 * TEXT_X_OFFSET;

  private static final int TAIL_HEIGHT = KUtils.is9Inch() ? 6 : 12;

  /**
   * Not 9-inch: 77 - 12 = 65, so the title is centered within the body and does not extend into
   * the tail.
   */
  private static final int CONTENT_HEIGHT = FLAG_HEIGHT - TAIL_HEIGHT;

  private KLabel icon1;

  private KLabel icon2;

  private KLabel title;

  private KActionListener listener;

  public FlagComponent(QPixmap icon1, QPixmap icon2, String title) {
    super("flag component", true);

    setBounds(0, 0, FLAG_WIDTH, FLAG_HEIGHT);

    this.icon1 = createIconLabel(icon1);
    this.icon1.setLocation(ICON_OUTER_PADDING, ICON_Y);
    add(this.icon1);

    this.icon2 = createIconLabel(icon2);
    // The right icon starts where the text area ends; not 9-inch, that is 244 - 68 = 176, which
    // equals 68 + 108.
    this.icon2.setLocation(FLAG_WIDTH - TEXT_X_OFFSET, ICON_Y);
    add(this.icon2);

    this.title = new KLabel(title);
    this.title.setBounds(TEXT_X_OFFSET, 0, TEXT_WIDTH, CONTENT_HEIGHT);
    this.title.setWordwrap(true);
    this.title.setWordwrapLines(2);
    this.title.setHorizontalAlignment(ALIGNMENT_LEFT);
    this.title.setVerticalAlignment(ALIGNMENT_VCENTER);
    this.title.setFont(KSkinManager.getFont(STATUS_BAR_FLAG_SECTION, CONTENT_FONT));
    add(this.title);
  }

  void setKActionListener(KActionListener listener) {
    this.listener = listener;
  }

  private KLabel createIconLabel(QPixmap icon) {
    // Each icon reports to this panel, so releasedShort can tell the icons apart by the event's
    // source.
    ActiveLabel i = new ActiveLabel(icon, this);
    i.setSize(ICON_SIZE, ICON_SIZE);
    return i;
  }

  /**
   * Listener implementation methods
   */

  public void releasedShort(KAction event) {
    if (listener != null) {
      KComponent component = event.getSource();
      // A push from any other source, or any push while no listener is set, is dropped.
      if (component == icon1) {
        listener.releasedShort(new KAction(this, KAction.ACTION_PUSH_LEFT));
      } else if (component == icon2) {
        listener.releasedShort(new KAction(this, KAction.ACTION_PUSH_RIGHT));
      }
    }
  }

  public void releasedLong(KAction event) {
  }

  public void risingEdge(KAction event) {

  }

  public void longPress(KAction event) {

  }

  @Override
  protected void release() {
    // The listener is cleared before the panel itself is released.
    listener = null;
    super.release();
  }
}
