package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KPeakDisplayR1;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ScrollBarUIImpl;

/**
 * The look and feel implementation for a peak display component.
 *
 */
public class KPeakDisplayR1UIImpl extends KStepSliderUIImpl {
    /**
     * Create an KPeakDisplayR1 UI implementation of this object and return it.
     *
     * @param component
     *            A component to have UI installed.
     * @return UI object for this component.
     */
    public static ComponentUI createUI(final PComponent component) {
        return new KPeakDisplayR1UIImpl();
    }

    /**
     * Install the default properties for the component.
     *
     * @param component
     *            Component to have installed
     */
    protected void installDefaults(final PComponent component) {
        // The parent defaults are installed first, then the thumb image is replaced with the peak
        // triangle.
        super.installDefaults(component);
        peakDisplay = (KPeakDisplayR1) component;

        aboveThreshold = LookAndFeel.getLFColor("PeakDisplay", "Above Threshold Area");
        belowThreshold = LookAndFeel.getLFColor("PeakDisplay", "Below Threshold Area");

        ((ScrollBarUIImpl) this).horThumbBI = ImageManager.getImage("CP-MC_peak", "CP-MC_peak_triangle");
    }

    /**
     * Uninstall the default properties for the component.
     *
     * @param component
     *            Component to have uninstalled
     */
    protected void uninstallDefaults(final PComponent component) {
        this.aboveThreshold = null;
        this.belowThreshold = null;
        ((ScrollBarUIImpl) this).horThumbBI = null;

        // Own resources are cleared before the parent uninstalls its defaults, reversing the
        // install order.
        super.uninstallDefaults(component);
    }

    /**
     * Paint method for a peak display R1 component.
     *
     * @param graphics
     *            Graphics used to paint the component
     * @param component
     *            KPeakDisplayR1 that needs to be painted.
     */
    public void paint(final Graphics graphics, final PComponent component) {
        // Updates length and direction before the thumb location is evaluated, which may depend on
        // them.
        length = trackRect.width - (insets.left + insets.right);
        isRTL = this.scrollbar.isRightToLeft();

        this.evaluateThumbLocation(this.scrollbar);
        this.paintTrack(graphics, component);
        paintThumb(graphics, component);
    }

    /**
     * Paint method for the thumb of the peak display R1 component.
     *
     * @param graphics
     *            Graphics used to paint the component
     * @param component
     *            KPeakDisplayR1 that needs to be painted.
     */
    protected void paintThumb(final Graphics graphics, final PComponent component) {
        final int steps = ((KStepSlider) peakDisplay).getSteps();
        final int length = trackRect.width - (insets.left + insets.right);
        // Each step is length / steps pixels wide, rounded down; steps of 0 would divide by zero.
        // E.g. 200 / 10 = 20.
        final int partWidth = length / steps;
        final int value = ((KSlider) peakDisplay).getValue();
        // The step index is value divided by the visible amount; e.g. value 35 with amount 10
        // gives step 3.
        final int part = value / ((PScrollBar) peakDisplay).getVisibleAmount();

        // Steps are spaced partWidth + 1 apart, and the triangle is centred on the step's left
        // edge below the track.
        graphics.drawImage(
            horThumbBI,
            trackRect.x + insets.left + part * (partWidth + 1) - horThumbBI.getWidth() / 2,
            trackRect.y + trackCenter.getHeight());
    }

    /**
     * Paints the slider area of the peak display component.
     *
     * @param graphics
     *            Graphics used to paint the component.
     * @param component
     *            KPeakDisplayR1 that needs to be painted.
     * @param w
     *            Not used by this implementation.
     */
    protected void paintSliderArea(final Graphics graphics, final PComponent component, final int w) {
        final int steps = ((KStepSlider) peakDisplay).getSteps();
        final int length = trackRect.width - (insets.left + insets.right);
        final int partWidth = length / steps;
        final int threashold = peakDisplay.getThresholdValue();
        final int endOfScale = peakDisplay.getEndOfScale();

        if (isRTL) {
            graphics.setColor(belowThreshold);

            // In right-to-left mode the same bands are filled from the right: below-threshold
            // steps occupy the last threashold slots.
            for (int i = steps - 1; i >= steps - threashold; i--) {
                fillRect(graphics, partWidth, i);
            }

            graphics.setColor(aboveThreshold);

            for (int i = steps - threashold - 1; i >= steps - endOfScale; i--) {
                fillRect(graphics, partWidth, i);
            }

            graphics.setColor(emptyArea);

            for (int i = steps - endOfScale - 1; i >= 0; i--) {
                fillRect(graphics, partWidth, i);
            }
        } else {
            // Steps below the threshold, those from threshold up to end of scale, and the rest get
            // three different colours; threshold above end of scale leaves the middle band empty.
            graphics.setColor(belowThreshold);

            for (int i = 0; i < threashold; i++) {
                fillRect(graphics, partWidth, i);
            }

            graphics.setColor(aboveThreshold);

            for (int i = threashold; i < endOfScale; i++) {
                fillRect(graphics, partWidth, i);
            }

            graphics.setColor(emptyArea);

            for (int i = endOfScale; i < steps; i++) {
                fillRect(graphics, partWidth, i);
            }
        }
    }

    /**
     * Fills the rectangle of one part of the slider.
     *
     * @param graphics
     *            Graphics used to paint the component.
     * @param partWidth
     *            The width of each step of the steps.
     * @param i
     *            Indicates whick part of steps is to be filled.
     */
    private void fillRect(final Graphics graphics, final int partWidth, final int i) {
        // The one pixel gap between steps comes from the partWidth + 1 spacing.
        graphics.fillRect(
            trackRect.x + insets.left + i * (partWidth + 1),
            trackRect.y + insets.top,
            partWidth,
            trackCenter.getHeight() - (insets.top + insets.bottom));
    }

    /**
     * The peak display component.
     */
    protected KPeakDisplayR1 peakDisplay;

    /**
     * The color used for the part of peak display that is above the threshold.
     */
    protected Color aboveThreshold;

    /**
     * The color used for the part of peak display that is bellow the threshold.
     */
    protected Color belowThreshold;
}
