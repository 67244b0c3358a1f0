/*
 * Pairs a float reading with the Date it was taken.
 */
package com.zennotec.cp.app.logger.impl;

import java.util.Date;

public class DateValuePair {

	DateValuePair(float value, Date timeStamp) {
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public float value;

	public Date timeStamp;
}
