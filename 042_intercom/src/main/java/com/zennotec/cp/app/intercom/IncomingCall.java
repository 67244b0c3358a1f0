package com.zennotec.cp.app.intercom;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Incoming call.
 * Actually this interface represents the other side. This is asked
 * for the peer application to give feedback to the intiator (
 * call accepted, requested etc.)
 * 
 */
public interface IncomingCall extends Call {
	
	/**
	 * Used to answer the incoming call.
	 * <p>
	 * Note that right after this method is invoked, the GUI has to show
	 * its <i>call established</i> state.
	 * 
	 * @return network camera control for this call if any, <code>null</code> otherwise
	 * @throws Exception if any error occurs
	 * 
	 */
	NetworkCameraControl answer() throws Exception; 

	
}
