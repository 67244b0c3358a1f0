package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The dimmer3 control frame GUI.
 */
public class KDimmerControl3 extends KDimmerControl2 {

    private KLabel labLeft;
    private KLabel labRight;

    /**
     * Creates dimmer3 control frame GUI with given number of touch areas.
     *
     * @param numCols the number of touch areas
     */
    public KDimmerControl3(int numCols) {
        // Skips the parent's layout so the two labels can sit beside the slider.
        super(numCols, false);

        createTouchButtons();

        // now add all touch-areas
        addTouchAreaComps(new PComponent[] {
            this.toggle, this.minus, this.labLeft, this.slider, this.slider,
            this.slider, this.slider, this.labRight, this.plus
        });
    }

    /**
     * Creates the touch buttons.
     */
    protected void createTouchButtons() {
        super.createTouchButtons();

        // Throws NumberFormatException if the look-and-feel value is not an integer.
        int fontSize = Integer.valueOf(LookAndFeel.getLFString("Slider", "Slider Label"));
        // The top inset is 31 minus the font size, which pushes smaller text down; e.g. a font
        // size of 20 gives an inset of 11.
        Insets insets = Insets.getInsets(31 - fontSize, 0, 0, 0);
        this.labLeft = new KLabel("", insets, 0);
        this.labRight = new KLabel("", insets, 0);

        Color sliderLabelColor = LookAndFeel.getLFColor("Dimmer3", "Slider Label" + " Color");
        ((PComponent) this.labLeft).setForeground(sliderLabelColor);
        ((PComponent) this.labRight).setForeground(sliderLabelColor);
    }

    /**
     * Sets the raise position of the dimmer.
     * If orientation is normal (value true) for the plus increases the
     * level and for the minus decreases the level.
     *
     * @param normal if orientation is normal
     */
    public void setRaisePosition(boolean normal) {
        // change the label position
        if (this.isIncreaseRight != normal) {
            Rectangle leftOld = ((PComponent) this.labLeft).getBounds();
            Rectangle rightOld = ((PComponent) this.labRight).getBounds();
            ((PComponent) this.labLeft).setBounds(rightOld.x, rightOld.y, rightOld.width, rightOld.height);
            ((PComponent) this.labRight).setBounds(leftOld.x, leftOld.y, leftOld.width, leftOld.height);
        }
        super.setRaisePosition(normal);
    }

    /**
     * Returns the type of this control frame GUI.
     * @return the type which is one of the supported KControlFrames.
     */
    public int getType() {
        return 6;
    }

    /**
     * Sets the text displayed at the left of the slider.
     */
    public void setLeftText(String text) {
        this.labLeft.setText(text);
    }

    /**
     * Returns the text displayed at the left of the slider.
     */
    public String getLeftText() {
        return ((PLabel) this.labLeft).getText();
    }

    /**
     * Sets the text displayed at the right of the slider.
     */
    public void setRightText(String text) {
        this.labRight.setText(text);
    }

    /**
     * Returns the text displayed at the right of the slider.
     */
    public String getRightText() {
        return ((PLabel) this.labRight).getText();
    }

    /**
     * Disposes an GUI and all its children.
     */
    public void dispose() {
        super.dispose();
        this.labLeft = null;
        this.labRight = null;
    }
}
