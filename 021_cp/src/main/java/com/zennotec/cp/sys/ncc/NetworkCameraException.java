package com.zennotec.cp.sys.ncc;

/**
 * Exception thrown when an error occurs in <code>NetworkCameraControl</code> and <code>NetworkCameraRequest</code> methods.
 * The exception has a general reason string and an associated error code, which provides more information.
 * 
 *
 */
public class NetworkCameraException extends Exception {
    /**
     * Constant error code for a general error
     */
    public static final byte GENERAL_ERROR_CODE = 0;
    /**
     * Constant error code for request were an HTTP error occured
     */
    public static final byte GENENERAL_HTTP_ERROR_CODE = 1;
    /**
     * Constant error code for request were an Unauthorized error occured
     */
    public static final byte UNAUTHORIZED_HTTP_ERROR_CODE = 2;
    /**
     * Constant error code for error where no driver is loaded for the chosen camera type or  
     * the index of the driver has changed:
     */
    public static final byte MISSING_DRIVER_ERROR_CODE = 3;
    
    /**
     * Constant error code for error where camera cannot be found
     */
    public static final byte CAMERA_NOT_FOUND_ERROR_CODE = 4;
    /**
     * Constant error code for error where camera connection fails
     */
    public static final byte CONNECTION_FAILED_ERROR_CODE = 5;
    /**
     * Constant error code for error where an operation is not supported
     */
    public static final byte NOT_SUPPORTED_ERROR_CODE = 6;
    /**
     * Constant error code for error where access is denied to camera
     */
    public static final byte ACCESS_DENIED_ERROR_CODE = 7;
    /**
     * Constant error code for error where a HTTP 404 is returned from the camera
     */
    public static final byte HTTP_404_NOT_FOUND_ERROR_CODE = 8;

    /**
     * Stays GENERAL_ERROR_CODE only if set that way. The single constructor always assigns it from
     * the argument.
     */
    private byte errorCode = GENERAL_ERROR_CODE;

    /**
     * Constructor with an error message and an associated error code.
     *
     * @param msg The error message
     * @param errorCode An code providing more information about the error
     */
    public NetworkCameraException(String msg, byte errorCode) {
        // The message describes the failure, and the error code below classifies it for callers
        // that branch on it.
        super( msg );
        // Not checked against the constants, so any byte value is stored as given.
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code, which is a byte.
     *
     * @return The error code, one of the <code>*_ERROR_CODE</code> constants, e.g.
     * <ul>
     * <li><code>GENERAL_ERROR_CODE</code> for general error
     * <li><code>UNAUTHORIZED_HTTP_ERROR_CODE</code> for a request which failed with an 'unauthorized' error from an HTTP server
     * </ul>
     */
    public byte getErrorCode() {
        // Callers can tell an HTTP 401 (UNAUTHORIZED_HTTP_ERROR_CODE) and a connect failure
        // (CONNECTION_FAILED_ERROR_CODE) apart from other errors.
        return errorCode;
    }
}
