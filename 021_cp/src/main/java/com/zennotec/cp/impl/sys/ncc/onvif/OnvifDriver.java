/*
 * Supplies OnvifNCC camera controls for camera type index 3.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;

public class OnvifDriver implements NetworkCameraDriver {
    public static final int CAMERA_TYPE_INDEX = 3;

    @Override
    public NetworkCameraControl createNetworkCameraControl(String url, int portNumber, String username, String password, String applicationName) {
        // applicationName is accepted but not passed to the control.
        return new OnvifNCC(url, portNumber, username, password);
    }
    
    @Override
    public int getCameraTypeIndex() {
        return CAMERA_TYPE_INDEX;
    }

}
