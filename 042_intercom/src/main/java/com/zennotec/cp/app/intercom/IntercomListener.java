package com.zennotec.cp.app.intercom;

import com.zennotec.cp.sys.bc.RemoteCP;

/**
 * This {@link IntercomListener} has to be used to give
 * asynchronous feedback to the intercom.
 * 
 */
public interface IntercomListener {

	
	/**
	 * Called when a incoming call can be accepted or rejected
	 * 
	 * @param call incoming call  
	 * 
	 */
	void incomingCall(IncomingCall call);
	
	/**
	 * Called when someone is broadcasting either
	 * stored or live video streaming
	 * @param call associated to the broadcast call
	 * @param alive <code>true</code> if this is alive broadcast,
	 * <code>false</code> if it is a stored video
	 * 
	 */
	void incomingBroadcast(IncomingCall call, boolean alive); 
	
	/**
	 * Called when a call has been aborted.
	 * Depending on what has been reason of aborting the call,
	 * and whether this panel is the initiator or not, the GUI
	 * has to update appropriately.
	 * 
	 * @param cp peer responsible for aborting the call
	 * 
	 */
	void callAborted(RemoteCP cp);
	
	
	/**
	 * Called when someone gets online or offline and this
	 * {@link IntercomListener} hears it
	 * 
	 * @param cp related {@link RemoteCP} instance
	 * @param isAvailable <code>true</code> if he is available, <code>false</code> otherwise
	 * 
	 */
	void peerAvailable(RemoteCP cp, boolean isAvailable);
	
	/**
	 * Called when a peer has suppressed/unsuppressed their video
	 * 
	 * @param cp related peer
	 * @param suppressed <code>true</code> the peer has suppressed his video,
	 * <code>false</code> if his video is uploaded normally
	 * 
	 */
	void videoSuppressed(RemoteCP cp, boolean suppressed);
	
}
