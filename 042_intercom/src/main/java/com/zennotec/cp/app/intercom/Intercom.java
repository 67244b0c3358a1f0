package com.zennotec.cp.app.intercom;

import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;

/**
 * Intercom service that can be used to make calls with other
 * CPs.
 * 
 */
public interface Intercom {

	/**
	 * Command to initiate direct call (call between two parties)
	 */
	public final static String DIRECT_OUT_COMMAND = "docall";
	
	/**
	 * Command to initiate multi-direct call (call between one party to a group of parties)
	 */
	public final static String MULTI_DIRECT_OUT_COMMAND = "mdocall";
	
	/**
	 * Command to initiate a live broadcasting 
	 */
	public final static String BROADCAST_LIVE_COMMAND = "blive";
	
	/**
	 * Command to initiate a file broadcasting
	 */
	public final static String BROADCAST_FILE_COMMAND = "bfile";

	/**
	 * Command to reject the call.
	 */
	public final static String REJECT_CALL_COMMAND = "reject";
	
	
	/**
	 * State property set in each call
	 *
	 */
	public final static String STATE_KEY = "state";
	
	/**
	 * Call ID property set in each intercom call message
	 *
	 */
	public final static String CALL_ID_KEY = "callid";
	
	/**
	 * Command names for the state messages that peers exchange. Each side sends on its own state
	 * command and listens for the other side's, so the out and in variants must stay paired.
	 */
	public final static String STATE_COMMAND = "state";
	public final static String DIRECT_OUT_STATE_COMMAND = "doutstate";
	public final static String DIRECT_IN_STATE_COMMAND = "dinstate";
	public final static String BROADCAST_OUT_STATE_COMMAND = "boutstate";
	public final static String BROADCAST_IN_STATE_COMMAND = "binstate";
	
	/**
	 * Values carried under STATE_KEY. They go over the wire verbatim, so changing a string, even
	 * the spelling of STATE_LISTENING_VALUE, breaks interoperation with peers that still send the
	 * old text.
	 */
	public final static String STATE_TERMINATED_VALUE = "terminated";
	public final static String STATE_ANSWERED_VALUE = "answered";
	public final static String STATE_RINGING_VALUE = "ringing";
	public final static String STATE_LISTENING_VALUE = "listenening";
	public final static String STATE_ACCPTED_VALUE = "accepted";
	public final static String STATE_SUPPRESSED_VALUE = "suppressed";
	
	/**
	 * This method has to be called once the intercom configuration is either
	 * updated or initially set for the first time. Invoking this method results
	 * in e.g. reinitializing the network cameras to be actually used for broadcasting live.
	 * 
	 * @param config intercom configuration. Note that it must be followed the 
	 * given structure, otherwise the intercom works wrong.
	 * 
	 */
	void configurationUpdated(ConfigNode config);
	
	/**
	 * Makes this intercom available or not for incoming calls.
	 * Note that if this is not set to 'available', the peer intercoms won't be able
	 * to make a call to this {@link Intercom} instance.
	 *
	 * @param enable <code>true</code> to enable intercom, <code>false</code> to disable
	 * 
	 */
	void setAvailable(boolean enable);
	
	/**
	 * Checks whether this intercom is available or not.
	 * 
	 * @return <code>true</code> if available, <code>false</code> otherwise
	 * 
	 */
	boolean isAvailable();

	/**
	 * Asynchronously retrieves all panels from all topology information that
	 * are active. 
	 * 
	 * @param callback to get the answer
	 * @throws Exception if any error occurs during <code>callback</code> processing
	 * 
	 */
	void searchActivePanels(ActivePanelsCallback callback) throws Exception;
	
	
	/**
	 * Directly dials to the given peer.
	 * 
	 * @param cp the callee party
	 * @param dial the dial listener to get feedback from call
	 * @return the associated {@link Call} for this dial
	 * @throws Exception if any error occurs while dialing
	 * 
	 */
	Call direct(RemoteCP cp, DialListener dial) throws Exception;
	
	/**
	 * Directly dials to the given peers.
	 * 
	 * @param cps peers to call
	 * @param dial additional listener for call listener
	 * @return the associated {@link Call} instance for this dial
	 * @throws Exception if any error occurs during processing
	 * 
	 */
	Call direct(RemoteCP[] cps, DialListener dial) throws Exception;
	
	/**
	 * Adds intercom listener to get intercom activities.
	 * 
	 * @param il listener to add
	 * 
	 */
	void addListener(IntercomListener il);
	
	/**
	 * Removes intercom listener.
	 * 
	 * @param il listener to remove
	 * 
	 */
	void removeListener(IntercomListener il);
		
	/**
	 * Broadcasts the given live streaming.
	 * 
	 * @param cps the peers to live broadcast
	 * @return the {@link Call} instance for these peers
	 * @throws Exception if any error occurs while broadcasting
	 * 
	 */
	Call broadCastLive(RemoteCP[] cps) throws Exception;
	
	/**
	 * Broadcasts a video file to these peers
	 * 
	 * @param cps peers to send the file to
	 * @param f the file to be broadcasted. Note that this must exist
	 * @return a {@link Call} instance for this operation
	 * @throws Exception if any error occurs while broadcasting
	 * 
	 */
	Call broadCastFile(RemoteCP[] cps, File f) throws Exception;

	/**
	 * Cleans all remaining resources and unregister all listeners
	 * 
	 */
	void clean();
}
