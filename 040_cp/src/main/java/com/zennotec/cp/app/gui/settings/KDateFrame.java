package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;

import java.util.Calendar;

/**
 * KDateFrame is a panel class that represents a date values frame with a headline
 * and a {@link KSpinButtonExt KSpinButton}.
 *
 */
public class KDateFrame extends KPanel {

    protected KSpinButtonExt spin = null;
    protected KLabel headlineLabel = null;
    /**
     * Values last set through setSpinValues; isModified compares the spin fields against them.
     */
    protected int left = -1;
    protected int center = -1;
    protected int right = -1;
    
    /**
     * Creates a new instance of KDateFrame that contains an
     * {@link KSpinButtonExt KSpinButton}.
     */
    public KDateFrame() {
        super(null, "Date frame");
        this.setSize(191, 130);
        
        spin = new KSpinButtonExt(3, 2);
        spin.setLocation(0, 0);
        spin.setMinHours(1); // day
        spin.setMinMinutes(1); // month
        // Maximum is one above the largest valid value, as with 13 for month and 100 for the year.
        spin.setMaxHours(32); // day
        spin.setMaxMinutes(13); // month
        spin.setMaxSeconds(100); // two-digit year
        spin.setFirstSeparatorChar((byte) 1);
        spin.setSecondSeparatorChar((byte) 1);
        spin.setCheck(true);
        spin.setMaxSeparatorWidth();
        this.add(spin);
        headlineLabel = new KLabel("");
        Calendar calendar = Calendar.getInstance();
        // Month is zero based in Calendar, hence the +1; the year is reduced to two digits, for
        // example 2024 becomes 24.
        setSpinValues(calendar.get(Calendar.DAY_OF_MONTH), 
                     (calendar.get(Calendar.MONTH) + 1), 
                      calendar.get(Calendar.YEAR) % 100);
    }

    /**
     * Sets the date format order for the KSpinButton
     * 
     * @param format The date format.
     */
    public void setDateFormat(byte format) {
        spin.setDateFormat(format);
    }
    
    /**
     * Sets the date value for the KSpinButton.
     * 
     * @param day the value for the first spin.
     * @param month the value for the second spin.
     * @param year the value for the third spin.
     */
    public void setSpinValues(int day, int month, int year) {
        left = day;
        spin.setLeft(day);
        center = month;
        spin.setCenter(month);
        right = year;
        spin.setRight(year);
    }
    
    /**
     * Sets the headline for the KDateFrames KSpinButton.
     * 
     * @param headline The headline String.
     */
    public void setSpinHeadline(String headline) {
        headlineLabel.setText(headline);
        spin.setHeadline(headlineLabel);
    }
    
    /**
     * Returns the date values of the KSpinButton.
     * 
     * @return The {int[]} value representation of the content
     *         of the days, month and years spin field.
     */
    public int[] getSpinValues() {
        return new int[] { spin.getLeft(), spin.getCenter(), spin.getRight() };
    }
    
    /**
     * Returns the text values of the KSpinButton.
     * 
     * @return The {String[]} value representation of the content
     *         of the days, month and years spin field.
     */
    public String[] getSpinTexts() {
        return new String[] { spin.getLeftText() , spin.getCenterText(), spin.getRightText() };
    }
    
    /**
     * Returns the the current modification status of the KDateFrame.
     * 
     * @return <code>true</code> if its content has been changed, 
     *         otherwise <code>false</code>.
     */
    public boolean isModified() {
        // True when any of day, month or year differs from the last values passed to
        // setSpinValues.
        return (left != spin.getLeft() 
           || center != spin.getCenter() 
           || right != spin.getRight());
    }

    /**
     * Sets the after-today check of the KSpinButton.
     * 
     * @param todayCheck The value passed to the KSpinButton.
     */
    public void setAfterToday(boolean todayCheck) {
        spin.setAfterToday(todayCheck);
    }
    
}
