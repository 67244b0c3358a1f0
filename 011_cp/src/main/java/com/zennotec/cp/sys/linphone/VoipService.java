package com.zennotec.cp.sys.linphone;

/**
 * This interface provides generic methods for Voip functions. It does not provide details specific to transport layers or protocols though it is expected that the implementation will support SIP
 */
public interface VoipService {
	/**
	 * Make an outgoing call
	 * @param account The account to be used
	 * @param destination A destination that is valid under the SIP protocol
	 * @param stateListener To be notified of changes in the state of the call
	 * @return The call that the user can inspect or potentially interact with
	 * @throws Exception For unhandled exceptions
	 */
	public VoipCall call(VoipAccount account, String destination, CallStateListener stateListener) throws Exception; 
	/**
	 * Just send a message
	 * @param destination A destination that is valid under the SIP protocol
	 * @param message
	 * @throws Exception
	 */
	public void sendMessage(String destination, String message)  throws Exception;

	/**
	 * Access the calls
	 * @return list of calls
	 */
	public VoipCall[] getCalls();
	
	/**
	 * Sets the window used for video rendering
	 * @param windowId
	 * @throws Exception
	 */
	public void setEmbedWindowId(long windowId) throws Exception;
	
	/**
	 * @return True if the service has been activated, false otherwise
	 */
	public boolean isActive();
	/**
	 * Activate or deactivate the service
	 * @param trueAsActive
	 * @throws Exception
	 */
	public void setActivate(boolean trueAsActive) throws Exception;

	/**
	 * Get a list of accounts for this service
	 * @return the accounts
	 */
	public VoipAccount[] getAccounts();
	/**
	 * Add an account for this service
	 * @param account
	 * @throws Exception
	 */
	public void addAccount(VoipAccount account) throws Exception;
	/**
	 * Remove an account from this service
	 * @param account
	 * @throws Exception
	 */
	public void removeAccount(VoipAccount account) throws Exception;
	
	/**
	 * Listen for incoming calls.
	 * @param callListener
	 * @param embedWindowID A value of less than 1 indicates a call without video
	 */
	public void addCallListener(CallListener callListener, int embedWindowID);
	/**
	 * Cancel a listener
	 * @param callListener
	 * @param embedWindowID
	 */
	public void removeCallListener(CallListener callListener, int embedWindowID);
	  
	/**
	 * State listeners receive backend state codes, password requests, authentication results and
	 * incoming messages.
	 */
	public void addStateListener(VoipStateListener stateListener);
	public void removeStateListener(VoipStateListener stateListener);
	  
	/**
	 * Unlike VoipCall.sendDTMF, this takes no call argument, so the target call is chosen by the
	 * implementation.
	 */
	public void sendDTMF(String dtmf) throws Exception;
	/**
	 * Echo limiter and canceler are switched independently, each through its own call.
	 */
	public void setEchoLimiterState(boolean state) throws Exception;
	public void setEchoCancelerState(boolean state) throws Exception;
	public void setVWindowVisible(boolean visible) throws Exception;
	/**
	 * The connection through NAT (direct, gateway address or STUN server), used from the next
	 * start of the back end.
	 */
	public void setNetworkConfig(NetworkConfig config);
}
