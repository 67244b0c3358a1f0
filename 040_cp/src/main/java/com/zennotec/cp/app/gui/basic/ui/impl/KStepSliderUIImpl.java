/*
 * Draws a step slider with no thumb: the track is split into a fixed number of equal segments
 * separated by one-pixel gaps, and the leading segments are filled according to the value. The
 * insets come from the component at each paint, so segment sizes follow the component's settings.
 * Presses do nothing here, and block steps move an integer value by the block increment, mirrored
 * in right-to-left mode.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ScrollBarUIImpl;

public class KStepSliderUIImpl extends KSliderUIImpl {

    protected static int separatorWidth = 1;
    /**
     * Set false after the first paint, so the right-to-left mirroring of the value runs at most
     * once.
     */
    protected boolean isFirst = true;

    public static ComponentUI createUI(PComponent c) {
        return new KStepSliderUIImpl();
    }

    protected void installDefaults(PComponent comp) {
        super.installDefaults(comp);
    }

    protected void paintThumb(Graphics g, PComponent c) {}

    /**
     * With usable length 252 and 4 steps each segment is 63 px wide, and segment i starts 64 * i
     * px after the inner left edge. With value 6 and visible amount 3, part is 2, so two segments
     * are filled and two are empty. The value is read before the first-paint mirroring, so that
     * paint uses the unmirrored value.
     */
    protected void paintSliderArea(Graphics g, PComponent c, int separator) {
        KStepSlider stepSwitch = (KStepSlider)c;
        int steps = stepSwitch.getSteps();
        int trackLength = ((ScrollBarUIImpl)this).trackRect.width - (super.insets.left + super.insets.right);
        int partLength = trackLength / steps;
        int value = ((KSlider)stepSwitch).getValue();
        if (isFirst && super.isRTL) {
            ((KSlider)stepSwitch).setValue(((KSlider)stepSwitch).getMaximum() - value);
        }
        isFirst = false;
        // Integer division, so a partial step does not fill a segment.
        int part = value / ((PScrollBar)stepSwitch).getVisibleAmount();

        g.setColor(super.filledArea);
        for (int i = 0; i < part; i++)
            g.fillRect(((ScrollBarUIImpl)this).trackRect.x + super.insets.left + i * (partLength + 1),
                    ((ScrollBarUIImpl)this).trackRect.y + super.insets.top, partLength,
                    (super.trackCenter.getHeight() - (super.insets.top + super.insets.bottom)));

        g.setColor(super.emptyArea);

        for (int i = part; i < steps; i++)
            g.fillRect(((ScrollBarUIImpl)this).trackRect.x + super.insets.left + i * (partLength + 1),
                    ((ScrollBarUIImpl)this).trackRect.y + super.insets.top, partLength,
                    (super.trackCenter.getHeight() - (super.insets.top + super.insets.bottom)));
    }

    /**
     * Takes the insets from the component before the inherited track painting uses them.
     */
    protected void paintTrack(Graphics g, PComponent c) {
        super.insets = ((KStepSlider)c).getSliderInsets();
        super.paintTrack(g, c);
    }

    public void mousePressed(MouseEvent e) {
    }

    /**
     * In right-to-left mode the value is mirrored as max - value and the step is negated, so with
     * max 10, value 3 and block increment 1, a forward step stores 6. Only the track area is
     * repainted.
     */
    protected void scrollByBlock(int direction) {
        synchronized (super.scrollbar) {
            int blockIncrement = ((PScrollBar)super.scrollbar).getBlockIncrement();
            int delta = blockIncrement * (direction > 0 ? +1 : -1);

            delta  = isRTL ? -delta : delta;
            int   value = super.scrollbar.getValue();

            value = isRTL ? super.scrollbar.getMaximum() - value : value;
			super.scrollbar.setValue(value + delta);
            ((ScrollBarUIImpl)this).trackHighlight = (direction > 0) ? 2 : 1;
            ((PComponent)super.scrollbar).repaint(((ScrollBarUIImpl)this).trackRect.x, ((ScrollBarUIImpl)this).trackRect.y,
                ((ScrollBarUIImpl)this).trackRect.width, ((ScrollBarUIImpl)this).trackRect.height);
        }
    }
}
