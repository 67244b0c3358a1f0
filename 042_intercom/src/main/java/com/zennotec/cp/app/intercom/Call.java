package com.zennotec.cp.app.intercom;

import com.zennotec.cp.sys.bc.RemoteCP;

/**
 * Represents a call. This call can only be used as long as it is not terminated.
 */
public interface Call {

	/**
	 * @return {@link RemoteCP} for this call
	 * 
	 */
	RemoteCP getPeer();
	
	/**
	 * Terminates this call. This is possible in any call state.
	 * At any time this method is invoked, the GUI has to update its state to hide
	 * the call. This method should work asynchronously and terminate the 
	 * call immediately. A call termination is always successful.
	 * 
	 */
	void terminate();
	
	/**
	 * Set video.
	 * Can be called by the peer that acts as client only.
	 *
	 * @param enable <code>true</code> to enable <code>false</code> - to disable 
	 * 
	 */
	void setLocalVideoEnabled(boolean enable);
	
	/**
	 * @return <code>true</code> if this is enabled and <code>false</code> otherwise 
	 * 
	 */
	boolean isLocalVideoEnabled();
	
	/**
	 * Releases any resources associated with this call 
	 * 
	 */
	void release();

	/**
	 * Hides or shows video for this call. Usually peers should set up
	 * this feature when receiving a <i>call waiting</i> event.
	 * 
	 * @param suppress <code>true</code> if video is hidden, <code>false</code> otherwise
	 * 
	 */
	void suppressVideo(boolean suppress);
}
