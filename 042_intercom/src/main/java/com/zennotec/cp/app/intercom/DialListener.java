package com.zennotec.cp.app.intercom;

import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Listener that can be used to get feedback from intercom calls.
 * 
 */
public interface DialListener {

	/**
	 * Notifies the listener that the peer accepts the call.
	 * Note that this is the request to receive the video stream,
	 * but forwarding it must be done by the listener
	 * 
	 * @param cp
	 * @param ncc peer's camera control if any, <code>null</code> otherwise
	 * 
	 */
	void peerAnswered(RemoteCP cp, NetworkCameraControl ncc);

	/**
	 * Notifies the listener that the peer rejects the incoming call
	 * 
	 * @param cp the peer who rejects the call
	 * 
	 */
	void peerRejected(RemoteCP cp);
	
}
