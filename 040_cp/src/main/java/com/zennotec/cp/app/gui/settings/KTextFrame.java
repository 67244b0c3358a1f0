package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Insets;

/**
 * KTextFrame.
 * 
 * <pre>
 * Technical note: This componennt assumes, that you use it only inside the 
 *                 given widht
 * </pre>
 */
public class KTextFrame extends KPanel {

    /** The headline. */
    protected KLabel headline;

    /** The field for the number. */
    protected KPushButton numberButton;

    /**
     * Creates a new KTextFrame object with a headline and a string.
     */
    public KTextFrame() {
        // Same 191x75 layout as the other frames; setSize below keeps the children at full width
        // when the frame is resized.
        super(null, "Text frame");

        setSize(191, 75);

        headline = new KLabel();
        headline.setBounds(0, 0, getWidth(), 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        Color color = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headline.setForeground(color);
        add(headline);

        // The button receives no action listener, so it only displays the text.
        numberButton = new KPushButton("", false, true);
        numberButton.setBounds(0, 26, getWidth(), 49);
        numberButton
                .setTextInsets(numberButton.isRightToLeft()
                        ? Insets.getInsets(0, 0, 0, 6)
                        : Insets.getInsets(0, 6, 0, 0));
        numberButton.setHorizontalAlignment(2);
        numberButton.setHorizontalTextPosition(2);
        add(numberButton);
    }

    /**
     * Sets the headline string.
     * 
     * @param aHeadline the new headline
     */
    public void setHeadline(String aHeadline) {
        headline.setText(aHeadline);
    }

    /**
     * Sets the text field.
     * 
     * @param text the text
     */
    public void setField(String text) {
        ((AbstractButton) numberButton).setText(text);
    }

    /**
     * Returns the text field.
     * 
     * @return the text field
     */
    public String getField() {
        return ((AbstractButton) numberButton).getText();
    }

    /**
     * @see com.zalnoren.mgui.PComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean aFlag) {
        super.setEnabled(aFlag);
        headline.setEnabled(aFlag);
        numberButton.setEnabled(aFlag);
    }

    /**
     * Sets the size.
     * 
     * @param aWidth the width
     * @param aHeight the height
     */
    public void setSize(int aWidth, int aHeight) {
        super.setSize(aWidth, aHeight);
        // The null checks are needed because the super constructor's setSize call runs before the
        // child fields are assigned.
        if (headline != null) {
            headline.setBounds(0, 0, getWidth(), 25);
        }
        if (numberButton != null) {
            numberButton.setBounds(0, 26, getWidth(), 49);
        }
    }
}
