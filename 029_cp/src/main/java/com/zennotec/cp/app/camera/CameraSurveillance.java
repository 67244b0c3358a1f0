/*
 * Contract for the camera application service: lists the cameras, exposes the snapshot and
 * thumbnail intervals, switches archiving per camera and reads a camera's archive items.
 */
package com.zennotec.cp.app.camera;

import java.io.IOException;

public interface CameraSurveillance {
	/**
	 * Application type key; the factory builds a surveillance service only for this value.
	 */
	final String CP_CAM = "CP-CAM";

	Camera[] getAvailableCameras();

	int getSnapshotInterval();

	void setSnapshotInterval(int interval);

	/**
	 * 
	 * @return thumbnail refresh period.
	 */
	int getThumbnailInterval();

	boolean isArchive(Camera cam);

	void setArchive(Camera cam, boolean enabled);

	CameraArchiveItem[] getCameraArchiveItems(Camera cam) throws IOException;

	void closeCameraArchive();

	void setListener(CameraSurveillanceListener listener);
}
