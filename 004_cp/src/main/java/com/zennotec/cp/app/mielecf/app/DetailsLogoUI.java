package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.gui.basic.ui.impl.KPanelUIImpl;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * Modifies position of logo to prevent details from overwriting it.
 */
public class DetailsLogoUI extends KPanelUIImpl {
	private static final int LOGO_Y = 27;
  /**
   * @see com.zalnoren.mgui.PanelUI#drawBackgroundImage(com.zalnoren.mgui.gfx.Graphics, com.zalnoren.mgui.PComponent, com.zalnoren.mgui.gfx.Image, int, int, int, int, int)
   */
  protected void drawBackgroundImage(Graphics g, PComponent c, Image image,
      int style, int x, int y, int width, int height) {
    // Draws the logo from y 27 and cuts the height by the same amount so it stays inside the panel
    // below the title.
    super.drawBackgroundImage(g, c, image, style, x, LOGO_Y, width, height - LOGO_Y);
  }
}
