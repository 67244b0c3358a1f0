/*
 * Checked exception for panel client failures that carries an integer error code with the message,
 * so callers can branch on the kind of failure.
 */
package com.zennotec.cp.sys.rm.client;

public class CPException extends Exception {
	public static final int GENERAL_ERROR_CODE = 0;

	public static final int LOGIN_FAILED_ERROR_CODE = 1;

	public static final int CONNECTION_FAILED = 2;

	public static final int CONNECTION_CLOSED = 3;

	public static final int USB_NOT_FOUND = 5;

	public static final int SD_NOT_FOUND = 6;

	public static final int NO_FREE_SPACE = 7;

	public static final int IOEXCEPTION_OCCURED = 8;

	/**
	 * Although declared out of order, value 4 fills the gap after CONNECTION_CLOSED, so the codes
	 * use each of 0 to 12 once.
	 */
	public static final int NO_SERVER_RESPONSE = 4;

	public static final int GENERAL_SERVER_ERROR_CODE = 9;

	public static final int GENERAL_RESPONSE_ERROR_CODE = 10;

	public static final int NOT_SUPPORTED_ERROR_CODE = 11;

	public static final int BAD_ARGUMENTS_ERROR_CODE = 12;

	/**
	 * The single constructor always overwrites this default with the code passed in.
	 */
	private int errorCode = GENERAL_ERROR_CODE;

	public CPException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void finalize() throws Throwable {

	}
}
