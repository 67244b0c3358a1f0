package com.zennotec.cp.sys.linphone;

/**
 * Interface for listening to call state changes
 */
public interface CallStateListener {
	/**
	 * Established is 0 and terminated is negative, so a state cannot be treated as a plain "higher
	 * means further along" progression; compare against the named constants.
	 */
	static final int STATE_ESTABLISHED = 0;
	static final int STATE_TERMINATED = -1;
	static final int OUT_STATE_CONNECTING = 1;
	static final int STATE_RINGING = 2;
	static final int STATE_EARLY_MEDIA = 3;
	static final int STATE_ERROR = 4;
 	
	/**
	 * Listen for changing call state
	 * @param newState one of the STATE_xxx constants
	 */
	void stateChanged(int newState);
	
	/**
	 * Notification of a DTMF character received
	 * @param dtmfId
	 */
	void DTMFReceived(char dtmfId);
}
