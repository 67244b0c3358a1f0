package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;

import java.util.Calendar;

/**
 * The Class KTimeFrame.
 */
public class KTimeFrame extends KPanel {
    
    /** The spin. */
    protected KSpinButtonExt spin;

    /** The headline label. */
    protected KLabel headlineLabel;

    /** The left value. */
    protected int left = -1;

    /** The center value. */
    protected int center = -1;

    /** The right value. */
    protected int right = -1;

    /**
     * Creates a new KTimeFrame object.
     */
    public KTimeFrame() {
        // The frame starts at the current local time, which also becomes the baseline for
        // isModified.
        super(null, "Time frame");

        setSize(191, 130);

        // Hour, minute and second limits are passed as 24 and 60.
        spin = new KSpinButtonExt(3, 2);
        spin.setLocation(0, 0);
        spin.setMaxHours(24);
        spin.setMaxMinutes(60);
        spin.setMaxSeconds(60);
        spin.setFirstSeparatorChar((byte) 0);
        spin.setSecondSeparatorChar((byte) 2);
        add(spin);

        // The label is not added to the panel; it only reaches the screen when setSpinHeadline
        // hands it to the spin button.
        headlineLabel = new KLabel("");
        Color color = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headlineLabel.setForeground(color);

        Calendar calendar = Calendar.getInstance();
        setSpinValues(calendar.get(Calendar.HOUR_OF_DAY), calendar
                .get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * Set the value for the spin button.
     * 
     * @param aHour the a hour
     * @param aMin the a min
     * @param aSec the a sec
     */
    public void setSpinValues(int aHour, int aMin, int aSec) {
        // Each value is stored before it is passed to the spin button; these stored values are
        // what isModified compares against.
        left = aHour;
        spin.setLeft(aHour);
        center = aMin;
        spin.setCenter(aMin);
        right = aSec;
        spin.setRight(aSec);
    }

    /**
     * Sets a label for the value.
     * 
     * @param headline the headline
     */
    public void setSpinHeadline(String headline) {
        this.headlineLabel.setText(headline);
        spin.setHeadline(headlineLabel);
    }

    /**
     * Returns the spin values.
     * 
     * @return the spin values
     */
    public int[] getSpinValues() {
        // Order is hour, minute, second, as given to setSpinValues.
        int values[] = new int[3];
        values[0] = spin.getLeft();
        values[1] = spin.getCenter();
        values[2] = spin.getRight();
        return values;
    }

    /**
     * Returns the spin text values.
     * 
     * @return the spin text values
     */
    public String[] getSpinTexts() {
        String values[] = new String[3];
        values[0] = spin.getLeftText();
        values[1] = spin.getCenterText();
        values[2] = spin.getRightText();
        return values;
    }

    /**
     * Returns true if something is modified.
     * 
     * @return true if something is modified
     */
    public boolean isModified() {
        return ((left != spin.getLeft()) || (center != spin.getCenter()) || (right != spin.getRight()));
    }
}
