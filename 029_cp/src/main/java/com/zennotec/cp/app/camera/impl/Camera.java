package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.sys.ncc.NetworkCameraException;

/**
 * Represents network camera.
 */
public interface Camera
{
    /**
     * Port used when a camera gives none, the standard HTTP port.
     */
    public static final int DEFAULT_PORT = 80;
    
    /**
     * Status codes returned by getStatus(), which returns int although these are bytes.
     */
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_NOSIGNAL = 1;
    public static final byte STATUS_UNAVAILABLE = 2;
    
    /**
     * @return a unique camera id.
     */
    public String getCameraID();
    
    /**
     * Destroy the camera. Stop recording, close connection etc.
     */
    public void destroyCamera();
    
    /**
     * @return a camera status (OK, UNAVAILABLE etc.)
     */
    public int getStatus();
    
    /**
     * @return a video stream URL (e.g. http://host:port/MJPEGFORM)
     */
    public String getVideoURL() throws NetworkCameraException;
    
    /**
     * Move the camera step up.
     */
    public void stepUp()throws NetworkCameraException;
    
    /**
     * Move the camera step down.
     */
    public void stepDown()throws NetworkCameraException;
    
    /**
     * Move the camera step to left.
     */
    public void stepLeft()throws NetworkCameraException;
    
    /**
     * Move the camera step to right.
     */
    public void stepRight()throws NetworkCameraException;
    
    /**
     * Zoom in.
     */
    public void zoomIn()throws NetworkCameraException;
    
    /**
     * Zoom out.
     */
    public void zoomOut()throws NetworkCameraException;
    
    /**
     * Get a current image from the camera.
     */
    public byte[] captureSnapshot()throws NetworkCameraException;
    
    /**
     * Returns true if the camera is part of the Control Panel installation and not external
     */
    public boolean isInternal();
    
    /**
     * Returns the URL to retrieve the media audio stream from for Audio and Video (audio/video stream)
     */
    public String getAudioURL() throws NetworkCameraException;
    
    /**
     * Stops the transmission to the Network Camera (BabyMinder Receiving Panel)
     */
    public void stopTransmitting() throws NetworkCameraException;
}
