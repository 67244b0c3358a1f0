package com.zennotec.cp.app.mobile;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

/**
 * Exception to be thrown to mobile clients when any specific situation occurs.
 * 
 */
public class MobileException extends RemoteServiceException {
	/** Incorrect input parameters */
	public static final int INCORRECT_INPUT_PARAMS = 400; 
	/** The device is not trusted to manage this box: It must be paired */ 
	public static final int DEVICE_NOT_TRUSTED = 401; 
	/** The user canceled the device pairing request */
	public static final int PAIR_CANCELED = 402;
	/** The device pairing has failed because an incorrect pin was typed */
	public static final int WRONG_PINCODE = 403;
	/** The request resource is not found */
	public static final int RESOURCE_NOT_FOUND = 404;
	/** This device is already trusted */
	public static final int DEVICE_ALREADY_TRUSTED = 409;
	/** Internal server error */
	public static final int INTERNAL_SERVER_ERROR = 500;
	/** Backend related error */
	public static final int BACKEND_ERROR = 600;
	/** Cloud related error */
	public static final int CLOUD_ERROR = 700;
	

	/**
	 * Constructs new mobile error
	 * 
	 * @param message The message of the error
	 * @param responseCode The response code of the error
	 */
	public MobileException(String message, int responseCode) {
		// The response code is passed unchanged to the remote JSON exception; the constants above
		// follow HTTP status numbering up to 500, and 600 and 700 are custom.
		super(message, responseCode);
	}
}
