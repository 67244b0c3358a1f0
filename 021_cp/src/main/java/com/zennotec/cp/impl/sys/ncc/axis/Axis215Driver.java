/*
 * Creates an Axis215Control for each host and credentials requested, and reports the fixed type
 * index that the handler's index lookup matches.
 */
package com.zennotec.cp.impl.sys.ncc.axis;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;

/**
 * Axis 215 driver.
 */
public class Axis215Driver implements NetworkCameraDriver {
	public static final int CAMERA_TYPE_INDEX = 1;
	
	public NetworkCameraControl createNetworkCameraControl(String host,
																		  int port,
																		  String username,
																		  String password,
																		  String application) {
		return new Axis215Control(host, port, username, password);
	}

	public int getCameraTypeIndex() {
		return CAMERA_TYPE_INDEX;
	}

}
