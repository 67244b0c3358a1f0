package com.zennotec.cp.sys.ncc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Base class for concrete implementations of the NetworkCameraControl interface. This class provides several common
 * methods used by concrete implementations.
 *
 */
public abstract class AbstractNetworkControl implements NetworkCameraControl {

    /**
     * The IP address of the camera
     */
    protected String ipAddress = null;
    /**
     * The port on which the camera listens on
     */
    protected int port;
    /**
     * The username to use to authenticate to camera. Can be null. Indicates none required.
     */
    protected String username;
    /**
     * The password to use to authenticate to the camera. Can be null. Indicate none required.
     */
    protected String password;
    /**
     * The Basic Authorization string to use for authenticating to the camera.
     */
    protected String authorization;
    /**
     * Properties used for the next request. Cleared after each request.
     */
    protected Properties requestProperties = null;

    /**
     * Constructor.
     *
     * @param ipAddress The IP address of the camera
     * @param port The port on which the camera listens on
     * @param username The username to use to authenticate to camera. Can be null. Indicates none required.
     * @param password The password to use to authenticate to the camera. Can be null. Indicate none required
     */
    public AbstractNetworkControl(String ipAddress, int port, String username, String password) {
        this.ipAddress = ipAddress;
        this.port = port;

        // An empty username or password counts as no credentials at all, and both are cleared
        // together. For example ("admin", "") yields no Authorization header instead of encoding
        // "admin:".
        if ("".equals(username) || "".equals(password)) {
            username = null;
            password = null;
        }

        // Store the normalised values, so subclasses see null rather than "" when no login is
        // needed.
        this.username = username;
        this.password = password;

        // The Basic credential is encoded once here and reused for every request. When either
        // value is null, authorization stays null and requests go out without an Authorization
        // header.
        if (username != null && password != null) {
            this.authorization = NetworkCameraRequest.encodeBase64(username, password);
        }

        // Subclasses fill this before a send call, and each send call clears it afterwards. It is
        // shared per instance, so concurrent requests on one control would mix their parameters.
        requestProperties = new Properties();
    }

    /**
     * Send a request that will return a String response
     *
     * @param controlURI The request URI on the camera
     * @return The response as a string
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    protected String sendRequest(String controlURI) throws NetworkCameraException {
        // Returns the whole body decoded with the platform default charset. Returns null when the
        // camera answers 204, because NetworkCameraRequest then sends no read.
        try {
            String res = (String) NetworkCameraRequest.sendRequest(NetworkCameraRequest.STRING_RESPONSE_TYPE, ipAddress,
                    port, controlURI, requestProperties, authorization);

            return res;
        } finally {
            // The clear runs even when the request throws, so parameters meant for a failed
            // request never leak into the next one.
            requestProperties.clear();
        }
    }

    /**
     * Send a request that will return a byte array response
     *
     * @param controlURI The request URI on the camera
     * @return The response as a byte array
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    protected byte[] sendRequestAsByteArray(String controlURI) throws NetworkCameraException {
        // Returns the raw body bytes, or null on a 204 response.
        try {
            byte[] res = (byte[]) NetworkCameraRequest.sendRequest(NetworkCameraRequest.BYTE_ARRAY_RESPONSE_TYPE, ipAddress, port,
                    controlURI, requestProperties, authorization);

            return res;
        } finally {
            // Cleared on success and on failure alike, as in sendRequest.
            requestProperties.clear();
        }
    }

    /**
     * Send a request that will return a InputStream response
     *
     * @param controlURI The request URI on the camera
     * @return The response as a InputStream
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    protected InputStream sendRequestAsStream(String controlURI) throws NetworkCameraException {
        // The returned stream is built from a body that has already been read in full and the
        // connection closed, so reading it does no network I/O.
        try {
            InputStream in = (InputStream) NetworkCameraRequest.sendRequest(NetworkCameraRequest.STREAM_RESPONSE_TYPE, ipAddress,
                    port, controlURI, requestProperties, authorization);

            return in;
        } finally {
            // Cleared on success and on failure alike, as in sendRequest.
            requestProperties.clear();;
        }
    }

    /* This method finds the string that has the given beginning of a string
     *
     */
    protected String getMatchedLine(InputStream in, String matchingLine) {
        // Reads line by line until a line begins with matchingLine and returns that whole line,
        // prefix included. Returns null when no line matches or a read fails. The stream is always
        // closed before returning.
        BufferedReader input = null;
        String line = null;
        try {
            input = new BufferedReader(new InputStreamReader(in));
            while ((line = input.readLine()) != null) {
                if (line.startsWith(matchingLine)) {
                    return line;
                }
            }
        } catch (IOException ioe) {
            // A read error ends the search and is not rethrown, so callers see the same null as
            // for "not found".
            ioe.printStackTrace();
        } finally {
            if ( input != null ) {
                try {
                    // Closing the reader also closes the stream passed in.
                    input.close();
                } catch( Exception e ) {
                }
            }
        }
        return null;
    }
    /**
     * Perform an up motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void stepUp() throws NetworkCameraException;

    /**
     * Perform a down motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void stepDown() throws NetworkCameraException;

    /**
     * Perform a left motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void stepLeft() throws NetworkCameraException;

    /**
     * Perform a right motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void stepRight() throws NetworkCameraException;

    /**
     * Perform a zoom-in motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void zoomIn() throws NetworkCameraException;

    /**
     * Perform a zoom-out motion
     *
     * @exception NetworkCameraException Thrown if an error occurred.
     */
    public abstract void zoomOut() throws NetworkCameraException;

    /**
     * Indicate whether the camera support pan-tilt-zoom actions. If the camera does not support any of the stepUp(), stepDown(),
     * stepLeft(), stepRight(), zoomIn() and zoomOut() actions, it is not considered to have PTZ.
     *
     * @return true if the camera has pan-tilt-zoom capability
     * @exception NetworkCameraException Thrown if an error occurred. Some derivative classes may not throw the exception.
     */
    public abstract boolean hasPTZ() throws NetworkCameraException;

    /**
     * Stop transmitting live stream to video server. This method stops transmitting video and audio.
     *
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public abstract void stopTransmitting() throws NetworkCameraException;

    /**
     * Get the URL used to get a live stream with only video (no audio). If for some reason the stream could
     * not be created at this point, null is returned. The error code must then be checked for access denied.
     *
     * @return A string with a URL which can be passed to JSR-135 <code>Manager.createPlayer(String)</code> method,
     * to get a Player which plays the live stream.
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public abstract String getVideoURL() throws NetworkCameraException;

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
    public abstract String getVideoURL(boolean audioEnabled) throws NetworkCameraException;

    /**
     * Captures a single encoded image using the camera. The image encoding is dependent on the camera, but usually JPEGs. The image size
     * is dependent on the camera. Typically no scaling will be done.
     *
     * @return The captured image as a byte[]
     * @exception NetworkCameraException Thrown if an error occurred
     */
    public abstract byte[] captureSnapshot() throws NetworkCameraException;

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
    public abstract int getStatus();

    /**
     * Add a connection status listener.
     *
     * @param listener The <code>ConnectionStatusListener</code> to add.
     */
    public abstract void addConnectionStatusListener(ConnectionStatusListener listener);

    /**
     * Remove a connection status listener.
     *
     * @param listener The <code>ConnectionStatusListener</code> to remove.
     */
    public abstract void removeConnectionStatusListener(ConnectionStatusListener listener);
}
