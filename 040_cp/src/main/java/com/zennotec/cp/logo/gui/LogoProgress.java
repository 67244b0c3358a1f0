/*
 * Draws a 262 by 20 progress bar from three skin images and two colors, filling the share of its
 * scale given by value over max. The skin name passed to the constructor (black, blue or light,
 * case ignored) picks the images and the empty color. setValue stores a clamped value and
 * repaints. dispose frees the images.
 */
package com.zennotec.cp.logo.gui;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * <p>
 * A class that represent logo style progress bar.
 * </p>
 * 
 */
public class LogoProgress extends PPanel {

    /**
     * Number of steps that maps to a full bar; paintComponent divides by it.
     */
    protected int         max;

    protected int         value;

    protected Image       leftEnd;
    protected Image       rightEnd;
    protected Image       center;

    /**
     * Color of the unfilled part of the scale; the filled color is white for all three skins.
     */
    protected Color       empty;
    protected Color       filled;

    /**
     * Constructor. Set the maximal number of steps.
     */
    public LogoProgress(String skin, int maxSteps) {
        super(null);
        max = maxSteps;
        // paintComponent's offsets assume this width: a 2-pixel margin around the track and a
        // 26-pixel inset for the scale.
        setSize(262, 20);
        initDefaults(skin);
    }

    private void initDefaults(String skin) {
        if (skin.equalsIgnoreCase("black")) {
            leftEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_left_BK.png"));
            rightEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_right_BK.png"));
            center = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_middle_BK.png"));
            empty = new Color(153, 153, 153);
            filled = new Color(255, 255, 255);
        }
        else if (skin.equalsIgnoreCase("blue")) {
            leftEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_left_BLU.png"));
            rightEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_right_BLU.png"));
            center = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_middle_BLU.png"));
            empty = new Color(130, 146, 163);
            filled = new Color(255, 255, 255);
        }
        else if (skin.equalsIgnoreCase("light")) {
            leftEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_left_LI.png"));
            rightEnd = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_right_LI.png"));
            center = Env.getShared().createImage(
                    getClass().getResourceAsStream("images/CP_CF_APP_slider_middle_LI.png"));
            empty = new Color(146, 157, 173);
            filled = new Color(255, 255, 255);
        }
    }

    public void dispose() {
        super.dispose();
        // Each image is nulled after disposal, so a second dispose skips it.
        if (leftEnd != null) {
            leftEnd.dispose();
            leftEnd = null;
        }
        if (rightEnd != null) {
            rightEnd.dispose();
            rightEnd = null;
        }
        if (center != null) {
            center.dispose();
            center = null;
        }
    }

    /**
     * Set the current value of the progress bar.
     * 
     * @param value the current value. Should be less than maximal number of
     *            steps.
     */
    public void setValue(int value) {
        // Only the upper bound is clamped: 12 with max 10 is stored as 10.
        if (value > max) {
            value = max;
        }
        this.value = value;
        repaint();
    }

    /**
     * Overrides {@link PComponent#paintComponent(Graphics)}
     */
    public void paintComponent(Graphics g) {
        g.drawImage(leftEnd, 2, 0);
        // The middle image is stretched to fill the gap between the two end images.
        g.drawImage(center, 2 + leftEnd.getWidth(), 0, getWidth() - 4 - leftEnd.getWidth() - rightEnd.getWidth(), 20);
        g.drawImage(rightEnd, getWidth() - 2 - rightEnd.getWidth(), 0);

        // At width 262 the scale is 210 wide and runs from x=26 to x=236.
        int scaleWidth = getWidth() - 4 - 48;
        // Example: value 5 of max 10 gives round(1050/10) = 105 filled pixels, so the empty part
        // starts at x=131 and is 105 wide.
        int filledLength = Math.round((float) (scaleWidth * value) / max);

        g.setColor(filled);
        g.fillRect(26, 3, filledLength, 14);
        g.setColor(empty);
        g.fillRect(26 + filledLength, 3, scaleWidth - filledLength, 14);
    }
}
