/*
 * Builds a camera description from one configuration node, with fields set once in getCamera since
 * the constructor is private: the node's name becomes the camera ID, its address, port and
 * credentials open a NetworkCameraControl through the given handler, and the share flag is true
 * only for R2 applications whose node has SHARE_NAME.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

public class CameraImpl implements com.zennotec.cp.app.camera.Camera {
    public static final int DEFAULT_PORT = 80;

    public static final byte CAMERA_TYPE_INTERNAL = 3;


    private String cameraID;
    private String cameraName;
    private NetworkCameraControl cameraControl;
    private boolean hasShare;
    private byte cameraType;

    private CameraImpl() {
    }

    /**
     * Create and configure camera
     * @param networkHandler NetworkCameraHandler
     * @param cameraConfig camera config
     * @param isR2 is R2 application
     * @return configured camera
     */
    public static CameraImpl getCamera(NetworkCameraHandler networkHandler,
            ConfigNode cameraConfig, boolean isR2) {

        if(cameraConfig == null){
            throw new IllegalArgumentException("Camera config is null");
        }
        // ADDRESS is the only required property; without it getCamera throws before any camera
        // object or control is created.
        String host = getString(cameraConfig, "ADDRESS",
                                null);
        if (host == null) {
            throw new IllegalArgumentException(
                    "Missing ADDRESS property for camera.");
        }

        // Missing $PORT gives 80; missing $USERNAME or $PASSWORD gives an empty string.
        int port = getInt(cameraConfig, "$PORT",
                          DEFAULT_PORT);
        String username = getString(cameraConfig,
                                    "$USERNAME", "");
        String password = getString(cameraConfig,
                                    "$PASSWORD", "");

        CameraImpl camera = new CameraImpl();
        // TYPE must be stored as a Byte; when absent, -1 is passed to the handler as the camera
        // type.
        camera.cameraType = getByte(cameraConfig,
                                    "TYPE",
                                    (byte) -1);

        camera.cameraID = cameraConfig.getName();
        camera.cameraName = getString(cameraConfig, "NAME", camera.cameraID);
        camera.cameraControl = networkHandler.getNetworkCameraControl(camera.cameraType, host,
                                              port, username, password,
                                              "CP-CAM");

        // Without isR2 the share flag stays false even if SHARE_NAME is configured.
        if (isR2) {
            Object share = cameraConfig
                    .getProperty("SHARE_NAME");
            camera.hasShare = share != null;
        } else {
            camera.hasShare = false;
        }
        return camera;
    }

    public byte getCameraType() {
        return cameraType;
    }

    public String getCameraID() {
        return cameraID;
    }

    public NetworkCameraControl getNetworkCameraControl() {
        return cameraControl;
    }

    public String getCameraName() {
        return cameraName;
    }

    public boolean hasShare() {
        return hasShare;
    }

    public byte getAspectRatio() {
        // Always 4:3, a constant inherited from the Camera interface.
        return ASPECT_RATIO_4_3;
    }

    /**
     * Each helper returns def only for a missing property; a value of another type than the cast
     * expects throws ClassCastException.
     */
    private static byte getByte(ConfigNode config, String key, byte def) {
        Object obj = config.getProperty(key);
        if (obj == null) {
            return def;
        }
        return ((Byte) obj).byteValue();
    }

    private static int getInt(ConfigNode config, String key, int def) {
        Object obj = config.getProperty(key);
        if (obj == null) {
            return def;
        }
        return ((Integer) obj).intValue();
    }

    private static String getString(ConfigNode config, String key, String def) {
        Object obj = config.getProperty(key);
        if (obj == null) {
            return def;
        }
        return (String) obj;
    }
}
