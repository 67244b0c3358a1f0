package com.zennotec.cp.app.gui.additional;

/**
 * Date control
 *
 */
public class KDateControl {
	
	 /**
     * Sets the date format; currently has no effect
     *
     * @param dateFormat the date format
     */
    public void setDateFormat(int dateFormat) {
    }
    

}
