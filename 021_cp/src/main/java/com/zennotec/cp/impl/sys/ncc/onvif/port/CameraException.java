package com.zennotec.cp.impl.sys.ncc.onvif.port;

import com.zennotec.cp.sys.ncc.NetworkCameraException;

/**
 * Failure of an onvif request. Its code is one of the NetworkCameraException error codes, so
 * callers of the camera control see it as a NetworkCameraException.
 */
public class CameraException extends NetworkCameraException
{
    /** The camera could not be reached, or answered with an error or a fault. */
    public static final int COMMUNICATION_ERROR = CONNECTION_FAILED_ERROR_CODE;

    /** The camera refused the credentials (HTTP 401 or SOAP NotAuthorized). */
    public static final int UNAUTHORIZED = UNAUTHORIZED_HTTP_ERROR_CODE;

    /** The camera did not answer within the request timeout. */
    public static final int TIMEOUT = CAMERA_NOT_FOUND_ERROR_CODE;

    public CameraException(String message, int code, Throwable cause)
    {
        // The super constructor takes the code as a byte, so getCode returns it narrowed to that
        // range.
        super(message, (byte) code);
        // Set only when given, since initCause may be called at most once.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * One of COMMUNICATION_ERROR, UNAUTHORIZED, TIMEOUT.
     */
    public int getCode()
    {
        return getErrorCode();
    }
}
