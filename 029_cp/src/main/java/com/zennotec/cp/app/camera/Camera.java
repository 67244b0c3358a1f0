package com.zennotec.cp.app.camera;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public interface Camera {
	/**
	 * Values returned by getAspectRatio.
	 */
	public static final byte ASPECT_RATIO_4_3 = 1;
	public static final byte ASPECT_RATIO_16_9 = 2;

	byte getCameraType();

	/**
	 * Gets the {@link String} identifier for this {@link Camera}.
	 * 
	 * @return {@link String}
	 */
	String getCameraID();

	/**
	 * Gets the {@link String} name for this {@link Camera}.
	 * 
	 * @return {@link String}
	 */
	String getCameraName();

	/**
	 * 
	 * @return {@link NetworkCameraControl} to manipulate the camera.
	 */
	NetworkCameraControl getNetworkCameraControl();

	/**
	 * Whether this camera has a share.
	 */
	boolean hasShare();

	byte getAspectRatio();
}
