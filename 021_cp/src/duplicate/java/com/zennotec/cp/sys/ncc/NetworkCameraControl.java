package com.zennotec.cp.sys.ncc;

/**
 * Interface to control a network camera's PTZ motions, status, connection status, image and live stream capture.
 * Depending on the camera model the request commands may have little effect.
 *
 */
public interface NetworkCameraControl {

    /**
     * Constant used to indicate the camera is OK and ready.
     */
    public final static int STATUS_OK = 0;
    /**
     * Constant used to indicate that the camera has no signal.
     */
    public final static int STATUS_NOSIGNAL = 1;
    /**
     * Constant used to indicate that only audio is OK. Video will not work.
     */
    public final static int STATUS_AUDIO_ONLY = 2;
    /**
     * Constant used to indicate the camera is unavailable. No video or audio will be present.
     */
    public final static int STATUS_UNAVAILABLE = 3;
    /**
     * Constant used to indicate that you no longer have access to communicate with the camera.
     */
    public final static int STATUS_ACCESS_DENIED = 4;

    /**
     * Add a connection status listener.
     *
     * @param listener The <code>ConnectionStatusListener</code> to add.
     */
    public void addConnectionStatusListener(ConnectionStatusListener listener);

    /**
     * Remove a connection status listener.
     *
     * @param listener The <code>ConnectionStatusListener</code> to remove.
     */
    public void removeConnectionStatusListener(ConnectionStatusListener listener);

    /**
     * Get the status of the camera.
     *
     * @return An int indicating the camera:
     * <ul>
     * <li><code>STATUS_OK</code>: Camera can provide video and audio
     * <li><code>STATUS_NOSIGNAL</code>: Camera is up but no signal is currently detected
     * <li><code>STATUS_AUDIO_ONLY</code>: Camera can provide audio but not video
     * <li><code>STATUS_UNAVAILABLE</code>: Camera cannot provide video and audio at this point
     * <li><code>STATUS_ACCESS_DENIED</code>: Access is denied to this user
     * </ul>
     */
    public int getStatus();

    /**
     * Captures a single encoded image using the camera. The image encoding is dependent on the camera, but usually JPEGs. The image size
     * is dependent on the camera. Typically no scaling will be done.
     *
     * @return The captured image as a byte[]
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public byte[] captureSnapshot() throws NetworkCameraException;

    /**
     * Get the URL used to get a live stream with only video (no audio). If for some reason the stream could
     * not be created at this point, null is returned. The error code must then be checked for access denied.
     *
     * @return A string with a URL which can be passed to JSR-135 <code>Manager.createPlayer(String)</code> method,
     * to get a Player which play the live stream.
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public String getVideoURL() throws NetworkCameraException;

    /**
     * Get the URL used to get a live stream with an optional audio stream. If for some reason the stream could
     * not be created at this point, null is returned. The error code must then be checked for access denied.
     * If audio is requested but not available on the camera, no audio will be present in the Player.
     *
     * @param audioEnabled Indicates whether audio should be included in the stream.
     * @return A string with a URL which can be passed to JSR-135 <code>Manager.createPlayer(String)</code> method,
     * to get a Player which play the live stream.
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public String getVideoURL(boolean audioEnabled) throws NetworkCameraException;

    /**
     * Stop transmitting live stream to video server. This method stops transmitting video and audio.
     *
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public void stopTransmitting() throws NetworkCameraException;

    /**
     * Perform an up motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void stepUp() throws NetworkCameraException;

    /**
     * Perform a down motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void stepDown() throws NetworkCameraException;

    /**
     * Perform a left motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void stepLeft() throws NetworkCameraException;

    /**
     * Perform a right motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void stepRight() throws NetworkCameraException;

    /**
     * Perform a zoom-in motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void zoomIn() throws NetworkCameraException;

    /**
     * Perform a zoom-out motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public void zoomOut() throws NetworkCameraException;

    /**
     * Indicate whether the camera supports pan-tilt-zoom actions. Generally this means that the camera supports any of the stepUp(), stepDown(), stepLeft(),
     * stepRight(), zoomIn() and zoomOut() actions.
     *
     * @return true if the camera has pan-tilt-zoom capability
     * @exception NetworkCameraException Thrown if an error occurred. Concrete implementations may choose not to throw the exception as
     * the information might have been known via a cache.
     */
    public boolean hasPTZ() throws NetworkCameraException;

}
