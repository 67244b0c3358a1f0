/*
 * Paints a control frame. installUI puts a background image from ImageManager on the component.
 * update fills the dirty area with the background color when the frame is opaque, draws the
 * background image over the whole frame unless the frame prefers its color, paints the content,
 * then restores the clip.
 */
package com.zennotec.cp.app.gui.control.ui.impl;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.PanelUIImpl;

public class KControlFrameUIImpl extends PanelUIImpl implements KSections, KImages {
    protected Image background = null;

    public static ComponentUI createUI(PComponent c) {
        return new KControlFrameUIImpl();
    }

    public void installUI(PComponent c) {
        installDefaults(c);
    }

    public void uninstallUI(PComponent c) {
        uninstallDefaults(c);
    }

    protected void installDefaults(PComponent c) {
        // The image is loaded again on every install, and uninstallDefaults leaves it on the
        // component.
        background = ImageManager.getImage("CP_CF", "CP_CF4.4.1");
        c.setBackgroundImage(background);
        c.setBackgroundImageDrawStyle(5);
    }

    protected void uninstallDefaults(PComponent c) {
    }

    public void update(Graphics g, PComponent c) {
        // The cast means this delegate works only on KControlFrameGUI components; any other
        // component throws ClassCastException here.
        KControlFrameGUI frame = (KControlFrameGUI)c;
        Rectangle rect = g.getClipBounds();
        int w = frame.getWidth();
        int h = frame.getHeight();
        // A null clip is treated as the whole frame, e.g. 0, 0, w, h.
        if(rect == null) {
            rect = Rectangle.getRectangle(0, 0, w, h);
        } // end of if ()
        if(frame.isOpaque()) {
            g.setColor(frame.getBackground());
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        } // end of if ()

        if(! frame.preferBackgroundColor()) {
            Image img = frame.getBackgroundImage();
            if(img != null) {
                drawBackgroundImage(g, frame, img, frame.getBackgroundImageDrawStyle(), 0, 0, w, h);
            }
        }
        paint(g, frame);
        // Restores the clip saved before painting, since paint may narrow it. The rectangle is
        // then handed to Recycler and must not be kept.
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        Recycler.recycle(rect);
    }
}
