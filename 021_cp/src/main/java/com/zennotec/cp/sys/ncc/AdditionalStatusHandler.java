package com.zennotec.cp.sys.ncc;

/**
 * This is a special interface used as a workaround for JSR-135 to support encoder specific status.
 *
 */
public interface AdditionalStatusHandler {

    /**
     * Constant for property name used to indicate name of application 
     * that will handle additional network camera status the property 
     * is set to.
     */
    public static final String APP_NAME_SERVICE_KEY = "app";
    /**
     * Get the unique application name identifying this handler.
     *
     * @return The application name as a String
     */
    public String getAppName();

    /**
     * Handle the Camera status and return same status or a new status.
     *
     * @param message Message describing the status
     * @param status The current camera status
     * @return The camera status to return or another status if it makes sense for this handler's class
     */
    public int handleCameraStatus(String message, int status);
}
