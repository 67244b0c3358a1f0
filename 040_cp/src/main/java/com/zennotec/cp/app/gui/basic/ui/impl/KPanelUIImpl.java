package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.PanelUIImpl;

/**
 * This class represents the user interface implementation of the panel.
 */
public class KPanelUIImpl extends PanelUIImpl {
    /**
     * Create a Panel (Defined by {@link KPanel}) 
     * UI implementation of this object and return it.
     *
     * @param component
     *            A component to have UI installed.
     * @return UI object for this component.
     */
    public static ComponentUI createUI(final PComponent component) {
        return new KPanelUIImpl();
    }

    /**
     * Paint the component with graphics device.
     *
     * @param graphics
     *            graphics device.
     * @param comp
     *            to paint.
     */
    public void paint(final Graphics graphics, final PComponent comp) {
        // The base panel is painted first so the function line and watermark are drawn over it.
        super.paint(graphics, comp);

        if (!(comp instanceof KPanel)) {
            return;
        }

        final KPanel panel = (KPanel) comp;
        final Color fline = panel.getFunctionLine();
        final int fLineHeight = panel.getFunctionLineHeight();

        if (fline != null) {
            graphics.setColor(fline);
            // The function line covers the top fLineHeight rows across the full width.
            graphics.fillRect(0, 0, comp.getWidth(), fLineHeight);
        }

        final Image swImage = panel.getWatermark();

        if (swImage != null) {
            // The watermark is anchored to the bottom right corner of the panel.
            graphics.drawImage(
                swImage,
                panel.getWidth() - swImage.getWidth(),
                panel.getHeight() - swImage.getHeight());
        }
    }

    public static Color SCREEN_BACKGROUND = null;
}
