/*
 * Factory that builds a MobotixControl from host, port and credentials, ignoring the application
 * argument, and reports camera type index 2.
 */
package com.zennotec.cp.impl.sys.ncc.mobotix;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;

public class MobotixDriver implements NetworkCameraDriver {

    public static final int CAMERA_TYPE_INDEX = 2;

    @Override
    public NetworkCameraControl createNetworkCameraControl(String host, int port, String username, String password, String application) {
        return new MobotixControl(host, port, username, password);
    }

    @Override
    public int getCameraTypeIndex() {
        return CAMERA_TYPE_INDEX;
    }

}
