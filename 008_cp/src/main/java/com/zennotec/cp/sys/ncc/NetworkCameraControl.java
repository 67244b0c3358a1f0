package com.zennotec.cp.sys.ncc;

import java.util.ArrayList;

/**
 * Interface to interact with a network camera.
 */

public interface NetworkCameraControl {    
    
    /** 
     * Indicates that the camera is correctly initialzed. 
     */
    public final static int STATUS_OK = 0;
    
    /**
     * Indicates that there is a connection problem to the camera.
     */
    public final static int STATUS_NOSIGNAL = 1;
    
    /**
     * Indicates that the camera does not provide video but audio.
     */
    public final static int STATUS_AUDIO_ONLY = 2;
    
    /**
     * Indicates that the camera is not available.
     */
    public final static int STATUS_UNAVAILABLE = 3; 
    
    /**
     * Indicates that the camera's access has been blocked by another client.
     */
    public final static int STATUS_ACCESS_DENIED = 4;
    
	/**
	 * Adds a ConnectionStatusListener.
	 * @param conListener connection status listener to register.
	 */
    public void addConnectionStatusListener(ConnectionStatusListener conListener);
    
	/**
	 * Removes the connection status listener.
	 * @param conListener connection status listener to remove.
	 */
    public void removeConnectionStatusListener(ConnectionStatusListener conListener);
       
	/**
	 * Gets the status of the camera.
	 * @return The status of the camera.
	 */
    public int getStatus();
    
    /**
	 * Returns a snapshot from the still image.
	 * @return A byte array of a snapshot from the still image.
	 * @throws NetworkCameraException if an internal error occurs during capturing the image.
	 */
    public byte[] captureSnapshot()
        throws NetworkCameraException;
    
	/**
	 * Returns the URL that points to a MJPEG stream of the current 
	 * video profile using the preferred resolution.
	 * @return the URL that points to a MJPEG stream. 
	 * @throws NetworkCameraException if an internal error occurs.
	 */
    public String getVideoURL() 
        throws NetworkCameraException;
    
    /**
     * Returns the URL that points to a MJPEG stream of the current 
     * video profile using the preferred resolution.
     * @param addAuthorization If true authorization user and password are added to the URL string.
     * @return the URL that points to a MJPEG stream. 
     * @throws NetworkCameraException if an internal error occurs.
     */
    public String getVideoURL(boolean addAuthorization) 
        throws NetworkCameraException;
    
	/**
	 * Stop all started camera movements.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void stopTransmitting()
        throws NetworkCameraException;
    
	/**
	 * Step up one position.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void stepUp()
        throws NetworkCameraException;
    
	/**
	 * Step down one position.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void stepDown() 
        throws NetworkCameraException;

	/**
	 * Step left one position.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void stepLeft()
        throws NetworkCameraException;

	/**
	 * Step right one position.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void stepRight()
        throws NetworkCameraException;

	/**
	 * Start zooming out.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void zoomOut()
        throws NetworkCameraException;

	/**
	 * Start zooming in.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public void zoomIn()
        throws NetworkCameraException;
    
	/**
	 * Returns whether the camera has PTZ features or not
	 * @return true if PTZ features are available.
	 * @throws NetworkCameraException if an internal error occurs
	 */
    public boolean hasPTZ()
        throws NetworkCameraException;
    

	/**
	 * Returns a context(profile) list
	 * @return list of profiles
	 */
    public ArrayList listProfiles()
        throws NetworkCameraException;
    
	/**
	 * Returns the current context(profile)
	 * @return current context(profile)
	 */
    public String getCurrentProfile()
        throws NetworkCameraException;
    
	/**
	 * Sets the active context(profile)
	 * @param profile profile to use
	 */
    public void setCurrentProfile(String profile)
        throws NetworkCameraException;
        
	/**
	 * Returns a resolution list
     * @return list of resolutions
	 */
    public ArrayList listResolutions()
        throws NetworkCameraException;
    
	/**
	 * Returns the current resolution setting
     * @return current resolution setting
	 */
    public String getCurrentResolution()
        throws NetworkCameraException;
    
	/**
	 * Sets the current resolution
     * @param resolution resolution
	 */
    public void setCurrentResolution(String resolution)
        throws NetworkCameraException;
        
	/**
	 * Sets the current resolution setting as perferred,
     * (used by getVideoURL()).
     * @param resolution preferred resolution
	 */
    public void setPreferedResolution(String resolution)
        throws NetworkCameraException;       
}
