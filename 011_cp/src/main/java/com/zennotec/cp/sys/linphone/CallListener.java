package com.zennotec.cp.sys.linphone;

/**
 * Interface implemented by components that are interested in incoming calls
 */
public interface CallListener {
	/**
	 * @param call Notification of an incoming call
	 * @return True if the call is to be handled and false otherwise
	 */
	public boolean incomingCall(VoipCall call); 
}
