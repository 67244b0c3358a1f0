package com.zennotec.cp.app.babyminder;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Camera control for camera images from RemoteCPs.
 * 
 * On top of the {@link NetworkCameraControl} capabilities this also supports starting and stopping of
 * speaking to the ServerCPs attached to the remote camera representing a BabyMinder Server.
 * 
 * @see RemoteCP
 * @see NetworkCameraControl
 * @see BabyMinderClient#getServerCamera(RemoteCP)
 */
public interface BabyMinderCameraControl extends NetworkCameraControl {

	/**
	 * Destroy camera. Remove listener and stop speaking to server if speaking</b>
	 * After calling this, this instance can no longer be used.
	 */
	public abstract void destroy();

	/**
	 * Start speaking with ServerCPs attached to this camera.
	 * I.E. enable microphones and speaker on all ServerCPs for this BabyMinder Server.
	 * Failure to establish connection or the BabyMinder Server not responding with an exception. 
	 */
	public abstract void startSpeaking() throws Exception;
	
	/**
	 * Stop speaking with ServerCPs attached to this camera.
	 * I.E. disable microphones and speaker on all ServerCPs for this BabyMinder Server.
	 */
	public abstract void stopSpeaking() throws Exception;


	/**
	 * Change the remote ServerCP microphone capture level.
	 * @param 	level	0 to 100
	 */
	public abstract void setRemoteMicLevel(int level) throws Exception;

	/**
	 * Change muted state of the remote ServerCP microphones.
	 * @param 	yes		True to mute remote ServerCP microphones.
	 */
	public abstract void setRemoteMicMuted(boolean yes) throws Exception;
	
	/**
	 * Get the remote ServerCP microphone capture level. 
	 */
	public abstract int getRemoteMicLevel();

	/**
	 * Get muted state of the remote ServerCP microphones. 
	 */
	public abstract boolean isRemoteMicMuted();

}
