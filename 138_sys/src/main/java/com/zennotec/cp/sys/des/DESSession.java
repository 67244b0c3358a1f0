/*
 * One live session with a peer: answering or ending it, peer-related actions such as opening the
 * door, and access to its media.
 */
package com.zennotec.cp.sys.des;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public interface DESSession {

	public String getPeerIP();

	public NetworkCameraControl getDESMedia();

	public void answer() throws Exception;

	public void terminate();

	public void expire();

	public void openRelatedDoor();

	public void switchRelatedLight();

	public void sendSOS();

	public void requestElevator();

	public void getVideo();

	/**
	 * Reports whether getVideo must be called before the session shows video.
	 */
	public boolean requiresGetVideo();

	public boolean isEstablished();
}
