package com.zennotec.cp.sys.ncc;

import java.util.Enumeration;

/**
 * Interface for classes that provide <code>NetworkCameraControl</code> instances from the available
 * <code>NetworkCameraDriver</code>s.
 *
 */
public interface NetworkCameraHandler {

  /**
   * Get a NetworkCameraControl for a specific camera type, which identifies the camera model. Drivers providing this information
   * register with 'CAMERA_TYPE_KEY' and 'CAMERA_TYPE_INDEX_KEY' service properties.
   *
   * @param cameraType The type identifying the camera model, e.g. Axis.
   * @param ip IP address of the camera
   * @param port Port on camera to connect to
   * @param username Username for authentication or null if not needed
   * @param password Password for authentication or null if not needed
   * @param extra Extra information for the camera factory or driver. Can be null.
   * @return A NetworcCameraControl for the specific camera model or <i>null</i> if no such driver exists.
   */
  public NetworkCameraControl getNetworkCameraControl(String cameraType, String ip, int port, String username, String password, String extra);

  /**
   * Get a NetworkCameraControl for a specific camera by index. The index is registered as a 'CAMERA_TYPE_INDEX_KEY' and is unique.
   *
   * @param cameraIndex The index for the specific camera.
   * @param ip IP address of the camera
   * @param port Port on camera to connect to
   * @param username Username for authentication or null if not needed
   * @param password Password for authentication or null if not needed
   * @param extra Extra information for the camera factory or driver. Can be null.
   * @return A NetworcCameraControl for the specific camera model or <i>null</i> if no such driver exists.
   */
  public NetworkCameraControl getNetworkCameraControl(int cameraIndex, String ip, int port, String username, String password, String extra);

  /**
   * Get a list of camera types, which identifies a camera model.
   *
   * @return An java.util.Enumeration over the camera types
   */
  public Enumeration listCameraTypes();

}
