package com.zennotec.cp.sys.linphone;

public interface VoipStateListener {
	
	/**
	 * Backend codes skip 3, and the crash code is 0xFF (255), so map states through the named
	 * constants rather than by ordinal.
	 */
	static final int STATE_BACK_END_STARTING = 1;
	static final int STATE_BACK_END_STOPPING = 2;
	static final int STATE_BACK_END_STOPPED = 4;
	static final int STATE_BACK_END_ACTIVE = 5;
	
	static final int STATE_BACK_END_CRASH = 0xFF;
	
	/**
	 * Asks for a password for the given account
	 * @param account 
	 * @return the password
	 */
	public String passwordRequested(VoipAccount account);
	/**
	 * @param account
	 */
	public void accountAuthenticated(VoipAccount account);
	/**
	 * @param account
	 */
	public void authenticationFailed(VoipAccount account);
	/**
	 * @param from originator of the message
	 * @param message itself
	 */
	public void messageReceived(String from, String message);
	/**
	 * @param state Documented via constants of the form STATE_xxx
	 */
	public void backendState(int state);
}
