/*
 * Service contract for opening a camera view with a return identifier.
 */
package com.zennotec.cp.app.camera;

public interface CameraViewService {
	void openCamera(int returnId);
}
