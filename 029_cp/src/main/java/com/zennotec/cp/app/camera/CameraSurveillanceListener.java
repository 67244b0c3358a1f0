/*
 * Callbacks for changes to the camera list, to a camera's archiving, and to a camera opening or
 * closing.
 */
package com.zennotec.cp.app.camera;

public interface CameraSurveillanceListener {
	void updateCameras();

	void updateCameraArchiving(String id);

	void openCamera(int return_index);

	void closeCamera(int return_index);
}
