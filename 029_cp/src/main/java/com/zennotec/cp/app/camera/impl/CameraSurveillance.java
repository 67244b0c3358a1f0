/*
 * Contract of the camera surveillance application: it takes configuration, exposes the configured
 * cameras and snapshot interval, stores integer properties, and owns the archive and each camera's
 * archive flag.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.camera.impl.gui.CameraFullScreenApplication;
import com.zennotec.cp.sys.config.ConfigNode;

public interface CameraSurveillance {
    void setConfig(ConfigNode config);

    CameraImpl[] getAvailableCameras();

    int getSnapshotInterval();

    void setApplication(CameraFullScreenApplication app);

    void saveProperty(String name, int value);

    CameraArchive getCameraArchive();

    boolean isR2();

    boolean isArchive(CameraImpl camera);

    void setCameraArchive(String cameraID, boolean enabled);

}
