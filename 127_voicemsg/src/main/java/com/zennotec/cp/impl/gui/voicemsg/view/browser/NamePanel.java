/*
 * Renders a list cell that shows a read or unread bullet icon, followed by a name label. The
 * label's x offset is derived from the icon padding and size. The label's width and height follow
 * the panel's own size whenever it is resized.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

public class NamePanel extends KPanel
{
  private final int ICON_LEFT_PADDING = 12;
  private final int ICON_RIGHT_PADDING = 8;
  /**
   * Sets the title offset: 12+9+8=29, or 12+6+8=26 on the smaller screen.
   */
  private final int ICONS_SIZE = KUtils.is9Inch() ? 6 : 9;
  private final int TITLE_X = ICON_LEFT_PADDING + ICONS_SIZE + ICON_RIGHT_PADDING;
  
  private final static String BULLET_POINT_IMAGE = "004";
  /**
   * Both icons come from the same skin image; frame 0 marks read and frame 1 marks unread.
   */
  private QPixmap ICON_READ = KSkinManager.getImage("08", BULLET_POINT_IMAGE).getFrame(0);
  private QPixmap ICON_UNDREAD = KSkinManager.getImage("08", BULLET_POINT_IMAGE).getFrame(1);

  private KLabel icon = new KLabel();
  private KLabel title;
  
  public NamePanel(String name, boolean isUnread)
  {
    icon.setPos(ICON_LEFT_PADDING, 0);
    icon.setIcon(isUnread ? ICON_UNDREAD : ICON_READ);
    icon.setWidth(ICONS_SIZE);
    icon.setVerticalAlignment(ALIGNMENT_VCENTER);
    // Mouse events on the icon are passed on, so clicking the bullet behaves like clicking the
    // row.
    icon.setPropagateMouseEvents(true);
    this.add(icon);

    title = new KLabel(name);
    title.setPos(TITLE_X, 0);
    title.setVerticalAlignment(ALIGNMENT_VCENTER);
    title.setForeground(KSkinManager.getColor("SelectionList", "Foreground"));
    this.add(title);
  }
  
  protected void release()
  {
    icon = null;
    title = null;
    
    super.release();
  }
  
  public void setHighlighted(boolean isHighlighted)
  {
    title.setHighlighted(isHighlighted);
    super.setHighlighted(isHighlighted);
  }
  
  public void setHeight(double height)
  {
    // Both children take the full panel height, so their vertical centering lines up.
    title.setHeight(height);
    icon.setHeight(height);
    super.setHeight(height);
  }
  
  public void setWidth(double width)
  {
    // The title fills what is left after the icon area, e.g. a width of 200 gives the title 171.
    title.setWidth(width - TITLE_X);
    super.setWidth(width);
  }
}
