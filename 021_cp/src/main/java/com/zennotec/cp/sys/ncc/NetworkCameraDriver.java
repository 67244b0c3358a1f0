package com.zennotec.cp.sys.ncc;

/**
 * Interface to create <code>NetworkCameraControl</code> instances based on camera types that has a corresponding driver loaded.
 * The driver service is described by the following properties:
 * <ul>
 * <li>CAMERA_TYPE_KEY: Service property key used to identify a name in <code>String</code> format identifying the type of
 * camera driven by driver implementation, e.g. "Axis".
 * <li>CAMERA_TYPE_INDEX_KEY: Service property key used to  identify an index in <code>Integer</code> format that is unique
 * for the camera type.
 * </ul>
 *
 */
public interface NetworkCameraDriver {

    /**
     * Construct a control for a specific camera model.
     *
     * @param ip The IP address of the camera
     * @param port THe network port on which the camera listens (the HTTP port usually)
     * @param username The username if authentication is needed. Null indicates that none is needed.
     * @param password The password if authentication is needed. Null indicates that none is needed.
     * @param extra Extra information relevant to the implementation or null.
     */
    public NetworkCameraControl createNetworkCameraControl( String ip, int port, String username, String password, String extra);

    /**
     ** Constant used for service property key, used to identify a name in String format identifying the type of camera driven by driver implementation, e.g. "Axis". 
     */
    public static final String CAMERA_TYPE_KEY = "cameraType";
    /**
     * Constant used for service property key, used to identify an index in Integer format that is unique for the camera type.
     */
    public static final String CAMERA_TYPE_INDEX_KEY = "cameraTypeIndex";

    /**
    ** Get the index that is unique in the service tracker for the camera type.
    ** @return The index for the driver. Must be unique in the ServiceTracker.
    */
    public int getCameraTypeIndex();
}
