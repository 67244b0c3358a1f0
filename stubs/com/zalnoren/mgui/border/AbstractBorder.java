// Stand-in for com.zalnoren.mgui.border.AbstractBorder (maker's mgui GUI toolkit): base of the component borders.
// Plain: an empty border that paints nothing.
package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

public class AbstractBorder {

    public boolean isOpaque() {
        return false;
    }

    public void paint(PComponent comp, Graphics g, int x, int y, int width, int height) {
    }

    public Insets getBorderInsets(PComponent comp) {
        return Insets.getInsets(0, 0, 0, 0);
    }

    public Insets getBorderInsets(PComponent comp, Insets insets) {
        return insets == null ? getBorderInsets(comp) : insets;
    }
}
