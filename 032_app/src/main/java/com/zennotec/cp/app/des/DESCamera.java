package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Camera shown with a station; the aspect ratio is one of the ASPECT_RATIO_* codes defined here.
 */
public interface DESCamera {
	public static final byte ASPECT_RATIO_4_3 = 1;
	public static final byte ASPECT_RATIO_16_9 = 2;

	public String getCameraName();

	public String getAddress();

	public NetworkCameraControl getNetworkCameraControl();

	/**
	 * Gets the aspect ratio of the data coming from this camera.
	 */
	public byte getAspectRatio();
}
