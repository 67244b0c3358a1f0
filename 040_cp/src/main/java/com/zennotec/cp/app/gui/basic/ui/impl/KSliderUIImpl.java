/*
 * Draws a horizontal slider and turns mouse input into slider values. Painting draws a three-piece
 * track image, then a filled bar from the inner left edge to the thumb centre and an empty bar
 * from there to the inner right edge, and finally the thumb image. Pressing on the thumb starts a
 * drag that snaps the thumb to extent-sized pixel steps, and the value taken from that pixel
 * length is pushed to the slider by the scroll timer and again on release. Pressing beside the
 * thumb steps the value by its extent and repeats on the timer until the thumb reaches the press
 * point. In right-to-left mode a value v is shown at max + min - v.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ScrollBarUIImpl;

public class KSliderUIImpl extends ScrollBarUIImpl implements KSections, KColors, KImages {
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case; every debug call below is guarded by this flag.
     */
    public static boolean debug = Boolean.getBoolean("bje.cp.slider.debug");

    /**
     * Timer delay set when dragging starts; mousePressed first sets 10 for repeated block steps.
     */
    protected static int DRAG_TIMER_DELAY = 250;
    protected static int COLOR_VALUE = 153;
    protected static int COLOR_VALUE_DISABLED = 102;

    protected Insets insets = null;

    // Colors
    protected Color emptyArea = null;
    protected Color filledArea = null;

    protected Image trackLeftEnd = null;
    protected Image trackRightEnd = null;
    protected Image trackCenter = null;
    protected Image trackLeftEndDis = null;
    protected Image trackRightEndDis = null;
    protected Image trackCenterDis = null;

    /**
     * Press coordinates, kept so the timer can stop once the thumb covers the press point.
     */
    protected int currentMouseX = 0;
    protected int currentMouseY = 0;
    /**
     * Distance from the thumb's left edge to the press point; set on a thumb press and reset to 0
     * on release.
     */
    protected int offset = 0;

    // Image int data
    protected int[] leftImageData = null;
    protected int[] rightImageData = null;
    protected int[] centerImageData = null;

    /**
     * Pixel distance from the inner left edge of the track to the thumb centre, in screen order
     * (already mirrored in right-to-left mode); converted to a value with length as the full
     * range.
     */
    protected double filledLength = 0;
    /**
     * Usable track width in pixels, recomputed at the start of each paint, so it is 0 until the
     * first paint.
     */
    protected double length = 0;
    protected KSlider scrollbar;

    /**
     * Direction seen by the last paint; when it changes, paint swaps the filled and empty colours.
     */
    protected boolean isRTL = false;

    public static ComponentUI createUI(PComponent c) {
        return new KSliderUIImpl();
    }

    /**
     * The component must be a KSlider, because it is cast and kept as scrollbar for all later
     * value reads and writes.
     */
    protected void installDefaults(PComponent comp) {
        if (debug) debug("install defaults for component: " + comp);
        super.installDefaults(comp);
        this.scrollbar = (KSlider)comp;
        // Add colors.
        this.filledArea = LookAndFeel.getLFColor("Slider", "Filled Slider Area");
        this.emptyArea = LookAndFeel.getLFColor("Slider", "Empty Slider Area");

        // Inner margins of the track: the coloured bars are drawn inside them, and the thumb
        // centre moves only between the left and right margins.
        insets = new Insets(3, 24, 3, 24);

        super.horThumbBI = getNormalImage("CP_CF_APP_slider_thumb");
        trackCenter = getNormalImage("CP_CF_APP_slider_middle");
        trackLeftEnd = getNormalImage("CP_CF_APP_slider_left");
        trackRightEnd = getNormalImage("CP_CF_APP_slider_right");

        // Disabled track pieces are only drawn; their sizes are taken from the normal images.
        trackCenterDis = getDisabledImage("CP_CF_APP_slider_middle");
        trackLeftEndDis = getDisabledImage("CP_CF_APP_slider_left");
        trackRightEndDis = getDisabledImage("CP_CF_APP_slider_right");
    }

    private Image getNormalImage(String imageKey) {
        return ImageManager.getImage("CP_CF_APP_slider", imageKey);
    }

    private Image getDisabledImage(String imageKey) {
        return ImageManager.getImage("CP_CF_APP_slider", "dis", imageKey);
    }

    /**
     * Clears this class's colours, insets and images before the superclass uninstall runs.
     */
    protected void uninstallDefaults(PComponent comp) {
        this.filledArea = null;
        this.emptyArea = null;
        insets = null;

        super.horThumbBI = null;
        trackCenter = null;
        trackLeftEnd = null;
        trackRightEnd = null;

        trackCenterDis = null;
        trackLeftEndDis = null;
        trackRightEndDis = null;

        super.uninstallDefaults(comp);

    }

    public void update(Graphics g, PComponent c) {
        paint(g, c);
    }

    /**
     * Thumb placement must come before the track, because paintTrack reads thumbRect.x to find
     * where the filled bar ends.
     */
    public void paint(Graphics g, PComponent c) {
        this.length = (double)(super.trackRect.width - (insets.left + insets.right));
        // Swapping only when the direction changes keeps the colours stable across repaints and
        // swaps them back when it changes again.
        if (isRTL != scrollbar.isRightToLeft()) {
            final Color temp = this.filledArea;
            this.filledArea = this.emptyArea; // switch the colors of the empty and filled slider areas
            this.emptyArea  = temp;

            this.isRTL = scrollbar.isRightToLeft();
        }
        evaluateThumbLocation(this.scrollbar);
        paintTrack(g, c);
        paintThumb(g, c);
    }

    protected void paintTrack(Graphics g, PComponent c) {
        if (debug)
            debug("Paint track");
        KSlider slider = (KSlider)c;

        // Gives the thumb a width before paintThumb first sets it from the thumb image.
        if (super.thumbRect.width == 0) {
            super.thumbRect.width = 63;
        }
        // Thumb centre, with the half width rounded up: x = 100 and a 21-pixel thumb give 100 + 11
        // = 111.
        int separator = super.thumbRect.x + (super.horThumbBI.getWidth() + 1) / 2;

        // Centres the track image within the track height, e.g. height 30 and image height 10 give
        // y = 10; paintThumb later overwrites trackRect.y with the thumb's centred y.
        super.trackRect.y = super.trackRect.height / 2 - trackCenter.getHeight() / 2;

        paintTrackOval(g,slider);

        // paint slider areas
        if (c.isEnabled())
            paintSliderArea(g, c, separator);
    }

    /**
     * Sizes thumbRect from the thumb image and centres it vertically in the component, moving the
     * track's y with it.
     */
    protected void paintThumb(Graphics g, PComponent c) {
        if (super.thumbRect != null && c.isEnabled()) {
            super.thumbRect.width = super.horThumbBI.getWidth();
            super.thumbRect.height = super.horThumbBI.getHeight();
            super.trackRect.y = super.thumbRect.y = c.getHeight()/2 - super.thumbRect.height/2;
            if (debug)
                debug("Thumb x: " + super.thumbRect.x);
            if (debug)
                debug("Thumb separator line: " + (super.thumbRect.x + super.thumbRect.width / 2));
            g.drawImage(super.horThumbBI, super.thumbRect.x, super.thumbRect.y, super.thumbRect.width, super.thumbRect.height);
        }
    }

    /**
     * Bars are inset from the track image by the insets on every side, so their height is the
     * track image height minus the top and bottom insets.
     */
    protected void paintSliderArea(Graphics g, PComponent c, int separator) {
        if (debug)
            debug("Slider rectangle height: " + (trackCenter.getHeight() - (insets.top + insets.bottom)));
        if (debug)
            debug("Track rect: " + super.trackRect);
        if (debug)
            debug("Filled area x: " + (super.trackRect.x + insets.left));
        if (debug)
            debug("Filled area length: " + (separator - super.trackRect.x - insets.left));

        if (debug)
            debug("Empty area x: " + separator);
        if (debug)
            debug("Empty area length: " + (super.trackRect.x + super.trackRect.width - insets.left - separator));

        if (debug)
            debug("Separator: " + separator);

        boolean allFilled = false;

        // With trackRect x = 0, width 300 and right inset 24 the inner right edge is 276; a
        // separator at 280 marks the track as full, so no empty bar is drawn.
        if (separator > super.trackRect.x + super.trackRect.width - insets.right) {
            allFilled = true;
        }

        // Filled width runs from the inner left edge to the separator; it is 0 or negative when
        // the thumb sits at the far left, and then nothing is drawn.
        int width = separator - super.trackRect.x - insets.left;

        if (width > 0) {
        g.setColor(filledArea);
            g.fillRect(super.trackRect.x + insets.left, super.trackRect.y + insets.top,
                    width, (trackCenter.getHeight() - (insets.top + insets.bottom)));
        }

        width = allFilled ? 0 : super.trackRect.x + super.trackRect.width - insets.right - separator;

        if (width > 0) {
            g.setColor(emptyArea);
            g.fillRect(separator, super.trackRect.y + insets.top, width,
                        allFilled ? 0 : (trackCenter.getHeight() - (insets.top + insets.bottom)));
        }
    }

    /**
     * Left and right ends keep their natural widths at the track's two edges, and the centre image
     * is stretched over the gap between them.
     */
    protected void paintTrackOval(Graphics g, PComponent c) {
        if (debug) {
        debug("Paint track oval");
            debug("left   - x=" + super.trackRect.x + "; width=" + trackLeftEnd.getWidth());
            debug("center - x=" + (super.trackRect.x + trackLeftEnd.getWidth()) + "; width=" + (super.trackRect.width - trackLeftEnd.getWidth() - trackRightEnd.getWidth()));
            debug("right  - x=" + (super.trackRect.width - trackRightEnd.getWidth()) + "; width=" + trackRightEnd.getWidth());
        }
        g.drawImage(c.isEnabled() ? trackLeftEnd : trackLeftEndDis, super.trackRect.x, super.trackRect.y,
                trackLeftEnd.getWidth(), trackLeftEnd.getHeight());
        g.drawImage(c.isEnabled() ? trackCenter : trackCenterDis,
                super.trackRect.x + trackLeftEnd.getWidth(), super.trackRect.y,
                super.trackRect.width - trackLeftEnd.getWidth() - trackRightEnd.getWidth(), trackCenter.getHeight());
        g.drawImage(c.isEnabled() ? trackRightEnd : trackRightEndDis,
                super.trackRect.x + super.trackRect.width - trackRightEnd.getWidth(), super.trackRect.y,
                trackRightEnd.getWidth(), trackRightEnd.getHeight());
    }

    /**
     * The track takes the whole component area inside the component insets, and the thumb is then
     * placed from the current value.
     */
    protected void layHorScrollbar(PScrollBar sb) {
        Dimension sbSize = ((PComponent)sb).getSize();
        Insets ins = ((PComponent)sb).getInsets();

        int sbh = sbSize.height - (ins.top + ins.bottom);
        int sbw = sbSize.width - (ins.left + ins.right);

        super.trackRect.setBounds(ins.left, ins.top, sbw, sbh);
        evaluateThumbLocation(sb);
    }

    /**
     * Only moves the thumb and records filledLength; the slider value is written by the timer and
     * on release.
     */
    public void mouseDragged(MouseEvent e) {
        if (!((PComponent)scrollbar).isEnabled()) return;
        if (super.isDragging) {
            int width = super.trackRect.x + super.trackRect.width - insets.right;
            int xpos = super.trackRect.x + insets.left;
            int w = e.getX();

            // clamp the event position to the usable track area
            w = w > width ? width : (w < xpos ? xpos : w);
            filledLength = (double)(w - super.trackRect.x - insets.left);
            filledLength = calculateFilledLength();

            // Puts the thumb centre on the snapped pixel position.
            int newPos = super.trackRect.x + (int)Math.round(filledLength) + insets.left - super.horThumbBI.getWidth() / 2;

            setThumbBounds(newPos, super.thumbRect.y, super.thumbRect.width, super.thumbRect.height);

            if (debug)
                debug("Mouse dragged");
            if (debug)
                debug("Event x coordinate: " + w);
            if (debug)
                debug("Filled length: " + filledLength);
            if (debug)
                debug("Length: " + length);
            if (debug)
                debug("Value: " + (int)((filledLength / length) * (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum())));
        }
    }

    /**
     * Snaps filledLength to the nearest multiple of the extent in pixels. With extent 10 over a
     * range of 100 and length 200 the step is 20 px; 23 px loops to count 1 with remainder 3 and
     * snaps to 20, while 33 px leaves remainder 13 and snaps to 40. An input of 0 leaves count at
     * -1 and returns 0.
     */
    private double calculateFilledLength() {
        double extent = scrollbar.getDoubleExtent();
        extent = (extent * length) / (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum());
        int count = -1;
        double filled = filledLength;

        // A zero extent falls back to one-pixel steps so the loop below can end.
        if (extent == 0) extent = 1;

        while (filled > 0) {
            filled -= extent;
            count++;
        }
        filled = filledLength - count * extent;

        if (2 * filled > extent)
            return (count + 1) * extent;
        else
            return count * extent;
    }

    /**
     * A drag is committed here from filledLength; with min 0, max 100, length 200 and filledLength
     * 50 the value is 25, or 75 in right-to-left mode. The timer is stopped and adjusting cleared
     * on every release.
     */
    public void mouseReleased(MouseEvent e) {
    	mousePressed = false;
        if (debug)
            debug("Mouse released");
        if (super.isDragging) {
            double d = scrollbar.getDoubleMinimum() + (filledLength / length) * (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum());
            d = isRTL ? scrollbar.getDoubleMaximum() + scrollbar.getDoubleMinimum() - d : d;

            scrollbar.setValueDouble(d);

            if (debug)
                debug("Filled length: " + filledLength);
            if (debug)
                debug("Value: " + d);
            super.isDragging = false;
        }
        offset = 0;
        super.scrollTimer.stop();
        scrollbar.setValueIsAdjusting(false);
    }
    
    /**
     * Lets the timer handler stop repeating once the button is up.
     */
    private boolean mousePressed;

    public void mousePressed(MouseEvent e) {
    	mousePressed = true;
        if (debug)
            debug("Mouse pressed");
        // The short delay is set even when the slider is disabled and the press is otherwise
        // ignored.
        super.scrollTimer.setDelay(10);
        if (! ((PComponent)scrollbar).isEnabled()) return;
        scrollbar.setValueIsAdjusting(true);
        currentMouseX = e.getX();
        currentMouseY = e.getY();
        double d = scrollbar.getDoubleValue();
        d = isRTL ? scrollbar.getDoubleMaximum() + scrollbar.getDoubleMinimum() - d : d;
        // Turns the current value into pixels, e.g. value 30 with min 0, max 100 and length 200
        // gives 60, or 140 in right-to-left mode where 30 is mirrored to 70.
        filledLength = ((d - scrollbar.getDoubleMinimum()) * length) / (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum());
        if (super.thumbRect.contains(currentMouseX, currentMouseY)) {
            if (debug)
                debug("Dragging");
            if (debug)
                debug("Thumb rectangle: " + super.thumbRect);
            if (debug)
                debug("Current mouse coordinates (" + currentMouseX + ", " + currentMouseY + ")");
            offset = currentMouseX - super.thumbRect.x;
            super.isDragging = true;
            super.scrollTimer.setDelay(DRAG_TIMER_DELAY);
            super.scrollTimer.restart();
        } else {
            super.isDragging = false;
            // Pressing right of the thumb centre steps forward (+1), anywhere else steps back
            // (-1).
            super.direction = currentMouseX > super.thumbRect.x + super.thumbRect.width / 2 ? 1 : -1;
            if (debug)
                debug("Scrolling by block to the " + (super.direction == 1 ? "right" : "left"));
            scrollByBlock(super.direction);
            // The timer repeats the step only if the thumb does not already cover the press point.
            if (!super.thumbRect.contains(currentMouseX, currentMouseY)) {
                super.scrollTimer.restart();
            }
        }
    }

    /**
     * Handles only scroll timer ticks. While dragging, each tick writes the value taken from
     * filledLength and stops the timer once the value no longer changes (within 0.00001). While
     * stepping, it keeps stepping until the thumb centre reaches the press point, then switches to
     * drag mode so later ticks set the value from filledLength.
     */
    public void actionPerformed(ActionEvent e) {
        if (((Event)e).getSource() == super.scrollTimer) {
            if (super.isDragging) {
                double newValue = scrollbar.getDoubleMinimum() +
                        (filledLength / length) * (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum());
                newValue = isRTL ? scrollbar.getDoubleMaximum() + scrollbar.getDoubleMinimum() - newValue : newValue;
                double currentValue = scrollbar.getDoubleValue();
                if (debug)
                    debug("Set value while dragging.");
                if (debug)
                    debug("min: " + scrollbar.getDoubleMinimum());
                if (debug)
                    debug("max: " + scrollbar.getDoubleMaximum());
                if (debug)
                    debug("filled: " + filledLength);
                if (debug)
                    debug("len: " + length);
                if (debug)
                    debug("old value: " + currentValue);
                if (debug)
                    debug("new value: " + newValue);
                if (Math.abs(currentValue - newValue) < 0.00001) {
                    super.scrollTimer.stop();
                }
                scrollbar.setValueDouble(newValue);
            } else {
                if (shouldScroll(true, super.direction)) {
                    if (debug)
                        debug("Scrolling by block to the " + (super.direction == 1 ? "right" : "left"));
                    scrollByBlock(super.direction);
                } else {
                    super.isDragging = true;
                    super.scrollTimer.setDelay(DRAG_TIMER_DELAY);
                    super.scrollTimer.restart();
                }
            }
            // Both checks run after either branch, so a tick after release or with the thumb under
            // the press point ends the repeats.
            if (!mousePressed)
                super.scrollTimer.stop();
            boolean thumbReachedMouse = super.thumbRect.contains(currentMouseX, currentMouseY);
            if (debug)
                debug("mouse at " + currentMouseX + ", thumb at " + super.thumbRect.x + ", contains: " + thumbReachedMouse);
            
            if (thumbReachedMouse)
                super.scrollTimer.stop();
        }
    }

    /**
     * Steps by the extent, negated in right-to-left mode because the stored value runs opposite to
     * the screen. With min 0, max 100, extent 10 and value 40, a forward step in right-to-left
     * mode stores 30 and shows it at 70, moving the thumb right. Locked on the slider so the value
     * read and write stay together.
     */
    protected void scrollByBlock(int direction) {
        synchronized (scrollbar) {
            double blockIncrement = scrollbar.getDoubleExtent();
            double delta = blockIncrement * (direction > 0 ? +1 : -1);
            delta = isRTL ? -delta : delta;
            double value = scrollbar.getDoubleValue() + delta;
            // The stepped value is mirrored in right-to-left mode only for the pixel length, in the
            // same way that painting reads the stored value.
            double shown = isRTL ? scrollbar.getDoubleMaximum() + scrollbar.getDoubleMinimum() - value : value;

            filledLength = ((shown - scrollbar.getDoubleMinimum()) * length) / (scrollbar.getDoubleMaximum() - scrollbar.getDoubleMinimum());
            // Marks the side just stepped toward: 2 forward, 1 back.
            super.trackHighlight = (direction > 0) ? 2 : 1;
            scrollbar.setValueDouble(value);
            ((PComponent)scrollbar).repaint();
            if (debug)
                debug("Scroll by block");
            if (debug)
                debug("Value: " + value);
            if (debug)
                debug("Filled length: " + filledLength);
        }
    }

    /**
     * True while the thumb centre is still strictly short of the press point in the step
     * direction; equal or past it returns false.
     */
    private boolean shouldScroll(boolean useBlockIncrement, int direction) {
        if (direction > 0) {
            if (super.thumbRect.x + super.thumbRect.width / 2 >= currentMouseX)
                return false;
        } else {
            if (super.thumbRect.x + super.thumbRect.width / 2 <= currentMouseX)
                return false;
        }

        return true;
    }

    /**
     * Maps the value to the thumb's x. With min 0, max 100, value 50, trackRect x 0, width 300 and
     * insets of 24, the usable length is 252, filled is 126, and a 21-pixel thumb gives x = 24 +
     * 126 - 10 = 140. Filled is capped only at the top. Without a thumb image the thumb sits at
     * the inner left edge.
     */
    protected void evaluateThumbLocation(PScrollBar sb) {
        double max = ((KSlider)sb).getDoubleMaximum();
        double min = ((KSlider)sb).getDoubleMinimum();
        double range = max - min;
        double value = ((KSlider)sb).getDoubleValue();
        value = isRTL ? max + min - value : value;
        double filledLegth = ((value - min) / range) * (super.trackRect.width - (insets.left + insets.right));
        filledLegth = filledLegth > super.trackRect.width - (insets.left + insets.right) ? super.trackRect.width - (insets.left + insets.right) : filledLegth;
        int thumbX = super.trackRect.x + insets.left;

        if (super.horThumbBI != null)
            thumbX = super.trackRect.x + insets.left + (int)Math.round(filledLegth) - super.horThumbBI.getWidth() / 2;

        if (debug)
            debug("value: " + value);
        if (debug)
            debug("max: " + max);
        if (debug)
            debug("min: " + min);
        if (debug)
            debug("filled len: " + filledLegth);
        if (debug)
            debug("thumb icon width: " + super.horThumbBI.getWidth());
        if (debug)
            debug("track rect x: " + super.trackRect.x);
        if (debug)
            debug("left inset: " + insets.left);
        if (debug)
            debug("thumb x: " + thumbX);
        setThumbBounds(thumbX, super.trackRect.y, super.thumbRect.width, super.thumbRect.height);
    }

    /**
     * Prints to standard output with a millisecond timestamp.
     */
    protected void debug(String s) {
        System.out.println(System.currentTimeMillis() + " > " + s);
    }

    /**
     * Returns the same Rectangle the UI keeps updating, not a copy.
     */
    public Rectangle getThumbBounds() {
        return super.thumbRect;
    }
}
