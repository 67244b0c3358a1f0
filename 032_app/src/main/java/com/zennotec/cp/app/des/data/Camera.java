/*
 * Holds the type, name, address and port of a network camera. Every NetworkCameraControl call is
 * forwarded to a control obtained in the constructor from the NetworkCameraHandler that Activator
 * supplies. Username and password go to the handler but are not stored, so toString cannot show
 * them. Construction fails with IllegalStateException when Activator has no handler, so a Camera
 * can exist only while a handler is available.
 */
package com.zennotec.cp.app.des.data;

import com.zennotec.cp.app.des.Activator;
import com.zennotec.cp.app.des.Logger;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

public class Camera implements NetworkCameraControl {

	private final int type;
	private final String name;
	private final String address;
	private final int port;
	
	/**
	 * Assigned once in the constructor from whatever the handler returns. If it is null, every
	 * delegating method below throws NullPointerException.
	 */
	private NetworkCameraControl realCamera;
	
	public Camera(int type, String name, String address, int port, String username, String password) {
		this.type = type;
		this.name = name;
		this.address = address;
		this.port = port;
		
		final NetworkCameraHandler networkCameraHandler = Activator.getNetworkCameraHandler();
		if (networkCameraHandler != null) {
			realCamera = networkCameraHandler.getNetworkCameraControl(type, address, port, username, password, 
					"CP-DES"); // NOI18N
			
			if (Logger.isDebugOn()) {
				Logger.debug("camera created: " + realCamera); // NOI18N
			}
		}
		else {
			// Callers must make sure Activator has a camera handler before they create a Camera.
			throw new IllegalStateException("No camera handler!"); // NOI18N
		}
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/**
	 * All the NetworkCameraControl methods delegate directly, and any NetworkCameraException from
	 * the underlying control reaches the caller unchanged.
	 */
	@Override
	public void addConnectionStatusListener(ConnectionStatusListener listener) {
		realCamera.addConnectionStatusListener(listener);
	}

	@Override
	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
		realCamera.removeConnectionStatusListener(listener);
	}

	@Override
	public int getStatus() {
		return realCamera.getStatus();
	}

	@Override
	public byte[] captureSnapshot() throws NetworkCameraException {
		return realCamera.captureSnapshot();
	}

	@Override
	public String getVideoURL() throws NetworkCameraException {
		return realCamera.getVideoURL();
	}
	
	@Override
	public String getVideoURL(boolean noAudio) throws NetworkCameraException {
		return realCamera.getVideoURL(noAudio);
	}

	@Override
	public void stopTransmitting() throws NetworkCameraException {
		realCamera.stopTransmitting();
	}

	@Override
	public void stepUp() throws NetworkCameraException {
		realCamera.stepUp();
	}

	@Override
	public void stepDown() throws NetworkCameraException {
		realCamera.stepDown();
	}

	@Override
	public void stepLeft() throws NetworkCameraException {
		realCamera.stepLeft();
	}

	@Override
	public void stepRight() throws NetworkCameraException {
		realCamera.stepRight();
	}

	@Override
	public void zoomIn() throws NetworkCameraException {
		realCamera.zoomIn();
	}

	@Override
	public void zoomOut() throws NetworkCameraException {
		realCamera.zoomOut();
	}

	@Override
	public boolean hasPTZ() throws NetworkCameraException {
		return realCamera.hasPTZ();
	}
	
	@Override
	public String toString() {
		// Shows name, address and port next to the underlying control's own string form.
		return "Camera [type=" + type + ", name=" + name + ", address=" + address + ", port=" + port
				+ ", realCamera=" + realCamera + "]"; // NOI18N
	}

}
