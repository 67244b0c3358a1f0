package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;

/**
 * KBooleanFrame is a panel class that represents a boolean value frame with a headline
 * and two {@link KRadioButton KRadioButtons}.
 *
 */
public class KBooleanFrame extends KPanel {

    protected KLabel headline = null;
    protected KPanel radioPanel = null;
    protected KRadioButton trueButton = null;
    protected KRadioButton falseButton = null;
    private ButtonGroup buttonGroup = null;
    
    /**
     * The value last passed to setValue; isModified compares the current selection against it.
     */
    protected boolean initialValue = false;
    
    /**
     * Constructs a new instance of this class with given parameter.
     * 
     * @param textTrue The text for the True button.
     * @param textFalse The text for the False button.
     */
    public KBooleanFrame(String textTrue, String textFalse) {
        super(null, "Boolean frame");
        this.setSize(391, 75);
        headline = new KLabel();
        headline.setBounds(0, 0, this.getWidth(), 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        Color foreground = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headline.setForeground(foreground);
        this.add(headline);
        
        radioPanel = new KPanel(null, "Radio panel");
        radioPanel.setBounds(0, 26, this.getWidth(), 49);
        radioPanel.setBackgroundImage(ImageManager.getImage(
                "CP_CF", "def", "CP_CF6.4.1-app"));
        radioPanel.setBackgroundImageDrawStyle(5);
        radioPanel.addFunctionLine(LookAndFeel.getLFColor(
                "ControlFrame", "Function Line Neutral"));
        radioPanel.setFunctionLineHeight(1);
        this.add(radioPanel);
           
        // ButtonGroup to handle the behavior of the RadioButtons.
        buttonGroup = new ButtonGroup();
           
        trueButton = new KRadioButton();
        trueButton.setText(textTrue);
        trueButton.setBounds(0, 0, 191, 49);
        // Both buttons share one group so selecting one deselects the other.
        buttonGroup.add(trueButton);
        radioPanel.add(trueButton);
           
        falseButton = new KRadioButton();
        falseButton.setText(textFalse);
        // Starts at 200, leaving a 9 pixel gap after the 191 wide true button within the 391 wide
        // panel.
        falseButton.setBounds(200, 0, 191, 49);
        buttonGroup.add(falseButton);
        radioPanel.add(falseButton);
    }

    /**
     * Sets the headline for the KBooleanFrames headline KLabel.
     * 
     * @param headline The headline String.
     */
    public void setHeadline(String headline) {
        this.headline.setText(headline);
    }
    
    /**
     * Sets the value <code>true</code> or <code>false</code> for the KRadioButtons.
     * 
     * @param value The boolean value that should be set.
     */
    public void setValue(boolean value) {
        // Only the matching button is selected; the group clears the other one.
        if (value) {
            trueButton.setSelected(true);
        } else {
            falseButton.setSelected(true);
        }
        initialValue = value;
    }
    
    /**
     * Returns the selected boolean value (<code>true</code> or <code>false</code>).
     * 
     * @return The boolean value represented as KRadioButtons output.
     */
    public Boolean getValue() {
        // Only the true button is read, so with neither button selected the result is FALSE.
        boolean value = trueButton.isSelected();
        return (value ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
     * Returns the current modification status of the KBooleanFrame.
     * 
     * @return <code>true</code> if its content has been changed, 
     *         otherwise <code>false</code>.
     */
    public boolean isModified() {
        boolean value = trueButton.isSelected();
        // With no button selected and an initial value of false, this reports unmodified.
        return (value == initialValue ? false : true);
    }
    
}
