/*
 * Checked exception that OutTypeConverter.toExternalObject declares for values outside the target
 * range.
 */
package com.zennotec.cp.sys.automation;

public class OverflowException extends Exception {

	public OverflowException() {
		super();
	}
	
	public OverflowException(String s) {
		super(s);
	}

}
