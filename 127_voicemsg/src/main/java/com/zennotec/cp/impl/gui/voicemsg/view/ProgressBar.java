/*
 * Keeps an integer range and a current value for a bar drawn by a ProgressBarUI instance that all
 * bars share. The dialog sets the range to the message length in seconds and the value to elapsed
 * seconds. Each setter checks its argument, throws IllegalArgumentException on invalid input, then
 * repaints.
 */
package com.zennotec.cp.impl.gui.voicemsg.view;

import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.voicemsg.view.ui.ProgressBarUI;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QLinearGradient;

/**
 * Progress bar showing the played or recorded time of a voice message
 * within a value range.
 */
public class ProgressBar extends KControlPanel {

    private static final ProgressBarUI UI = new ProgressBarUI();

    /**
     * Built from the skin's ControlFrame background gradient, running top to bottom over the bar's
     * height.
     */
    public final QBrush fillBrush;

    private int minValue, maxValue, value;

    public ProgressBar(int width, int height) {
        super("ProgressBar", false);
        setSize(width, height);

        // Separator runs along the top edge across the full width.
        QLine separatorLine = new QLine(0, 0, width, 0);

        setSeparator(separatorLine);
        QLinearGradient linearGradient = KSkinManager.getLinearGradient("ControlFrame",
                "Background", 0, 0, 0, height);
        fillBrush = new QBrush(linearGradient);

        setBackgroundBrush(new QBrush(KSkinManager.getColor("Slider", "Filled Slider Area")));
    }

    public void setRange(int min, int max) {
        // Equal bounds are allowed; the current value is not adjusted to the new range.
        if (min > max) {
            throw new IllegalArgumentException("Invalid range - lower bound should "
                    + "be less than or equal to the upper bound!");
        }
        minValue = min;
        maxValue = max;
        repaint();
    }

    public void setValue(int value) {
        // Both bounds are inclusive.
        if (value < minValue || value > maxValue) {
            throw new IllegalArgumentException("Value " + value + " is outside the range "
                    + "[" + minValue + ", " + maxValue + "]!");
        }
        this.value = value;
        repaint();
    }

    public double getFillPercentage() {
        // Value 30 in range 0..60 gives 0.5; a value of 0 returns 0 without dividing.
        return (value != 0 ? ((double) value / (maxValue - minValue)) : 0);
    }

    public KComponentUI getComponentUI() {
        return UI;
    }

}
