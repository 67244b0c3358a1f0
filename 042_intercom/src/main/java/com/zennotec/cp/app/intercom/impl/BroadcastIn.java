/*
 * Receiving side of a broadcast. The constructor subscribes it to broadcast events, and
 * handleCalling registers the call and replies "listening". answer then fetches the broadcaster's
 * camera control. Incoming broadcast-out state messages that carry this call ID end the call or
 * report video suppression. Outgoing state messages are TCP broadcasts tagged with the call ID.
 * destroy sets state 1 and releases the intercom, after which terminate, destroy and incoming
 * events return at once.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.util.Properties;

/**
 * This {@link IncomingCall} gets messages sent by the broadcaster
 * and must send answer messages back.
 * 
 */

public class BroadcastIn implements IncomingCall, CallInfo, BroadcastListener  {

	public static final int LOG_LEVEL = 7;
	
	/**
	 * getTopic reports LISTENER_TOPIC for incoming messages, while replies go out on
	 * BROADCAST_TOPIC.
	 */
	public static final String LISTENER_TOPIC = "ICOM-BOUT";
	public static final String BROADCAST_TOPIC = "ICOM-BIN";
	
	private String callID;
	private IntercomImpl intercom;
	private RemoteCP remoteCP;
	// 0 = answered, 1 = terminated, 5 = ringing
	private int state;
	/**
	 * Set by handleCalling, and true for live broadcasts. When it is true, terminate also ends the
	 * intercom's live requester call.
	 */
	private boolean alive;
	
	public BroadcastIn(String callID, IntercomImpl intercom, RemoteCP remoteCP)  {
		super();
		this.alive = false;
		
		this.callID = callID;
		this.intercom = intercom;
		this.remoteCP = remoteCP;
	
		// Subscribing here means events can arrive before handleCalling, and the subscription is
		// removed only in destroy.
		intercom.addBroadcastListener(this);
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] New BROADCAST-IN call from " + remoteCP);
		}
	}
	
	public NetworkCameraControl answer() throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Answer");
		}

		NetworkCameraControl cameraControl = null;
		
		try {
			cameraControl = intercom.getCameraControl(remoteCP);
		}
		catch (Exception e) {
			Logger.error("[BROADCAST-IN] [" + callID + "]  FAILED get camera control for " + remoteCP + ". Reason: " + e.getMessage());
			
			// The error is logged and rethrown so the caller sees the failure, and state is left
			// unchanged.
			throw e;
		}
		
		// answered
		state = 0;
		
		return cameraControl;
	}

	/**
	 * 
	 * @see com.zennotec.cp.app.intercom.Call#getPeer()
	 * 
	 */
	public RemoteCP getPeer() {
		return remoteCP;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.intercom.Call#isLocalVideoEnabled()
	 */
	public boolean isLocalVideoEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.intercom.Call#release()
	 */
	public void release() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Release");
		}
		destroy();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.intercom.Call#setLocalVideoEnabled(boolean)
	 */
	public void setLocalVideoEnabled(boolean enable) {
	}

	/**
	 * Sends "terminated" to the broadcaster and then destroys the call. The order matters because
	 * destroy clears intercom, which sending needs.
	 */
	public void terminate() {
		// already terminated
		if (state == 1) {
			return;
		}
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Terminate");
		}
		if (alive) {
			intercom.terminateLiveRequesterCall();
		}
		
		Properties props = new Properties();
		broadcastStateMessage(Intercom.STATE_TERMINATED_VALUE, props, remoteCP);
		destroy();
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.intercom.Call#suppressVideo(boolean)
	 */
	public void suppressVideo(boolean suppress) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Suppress video (" + suppress + ")");
		}
		Properties props = new Properties();
		// Sent as the string "true" or "false", which the receiver parses with Boolean.valueOf.
		props.put("value", suppress + "");
		broadcastStateMessage(Intercom.STATE_SUPPRESSED_VALUE, props, remoteCP);
	}
	
	public Call getCall() {
		return this;
	}
	
	public String getCallID() {
		return callID;
	}
	
	public int getState() {
		return state;
	}

	public void broadcastMessageReceived(BroadcastEvent be) {
		// Events for other calls on the same topic are dropped here, before any parsing.
		if (!intercom.isMyCall(callID, be)) {
			return;
		}
		
		String cmd = be.getCommand();
		
		try {
			if (!cmd.equals(Intercom.BROADCAST_OUT_STATE_COMMAND)) {
				return;
			}
			
			// already terminated
			if (state == 1) {
				return;
			}
			
			RemoteCP cp = intercom.createRemoteCP(be);
			String value = be.getProperty(Intercom.STATE_KEY);
			
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Received state from peer " + cp + ". STATE: " + value);
			}
			
			if (value.equals(Intercom.STATE_TERMINATED_VALUE)) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Peer " + cp + " TERMINATED.");
				}
				
				// The notification goes out before destroy, because destroy clears intercom.
				intercom.notifyCallAborted(cp);
				destroy();
				
				return;
			}
			
			
			if (value.equals(Intercom.STATE_SUPPRESSED_VALUE)) {
				// Boolean.valueOf gives false for anything but a case-insensitive "true",
				// including a missing property.
				boolean suppressed = Boolean.valueOf(be.getProperty("value")).booleanValue();

				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "["+callID +"]  BROADCAST-IN Peer " + cp + " SUPPPRESSED VIDEO (" + suppressed + ")");
				}
				
				intercom.notifyVideoSuppressed(cp, suppressed);
				return;
			}
			
		} catch (Exception exc) {
			Logger.error("[BROADCAST-IN] [" + callID + "] Failed to proccess broadcast event: " + be + ". Reason: " + exc.getMessage(), exc);
		}
	}
	
	public String getTopic() {
		return LISTENER_TOPIC;
	}
	
	/**
	 * The check on state 1 makes repeated calls from terminate, release or a peer termination
	 * harmless.
	 */
	protected void destroy() {
		// already terminated
		if (state == 1) {
			return;
		}
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Destory call from " + remoteCP);
		}
		// terminated
		state = 1;
		
		if (intercom != null) {
			intercom.removeBroadcastListener(this);
			intercom.unregisterCall(callID);
			// Clearing the reference is why terminate and the termination handler use intercom
			// before calling destroy.
			intercom = null;
		}
	}
	
	/**
	 * Registers the call with state 3 for live and 5 for file, while the local state is always 5.
	 * For example, a live broadcast gives registerCall(this, 3) with state 5.
	 */
	protected void handleCalling(boolean alive) throws Exception {
		this.alive = alive;
		// 3 = listening (live), 5 = ringing (file)
		intercom.registerCall(this, alive ? 3 : 5);
		state = 5;
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "["+callID +"] BROADCAST-IN Send listening confirmation");
		}
		broadcastStateMessage(Intercom.STATE_LISTENING_VALUE, remoteCP);
	}
	
	private void broadcastStateMessage(String value, RemoteCP cp) {
		broadcastStateMessage(value, null, cp);
	}
	
	/**
	 * Any STATE_KEY value in the given props is overwritten. Send failures are logged, not thrown,
	 * so terminate still reaches destroy.
	 */
	private void broadcastStateMessage(String value, Properties props, RemoteCP cp) {
		if (props == null) {
			props = new Properties();
		}

		props.put(Intercom.STATE_KEY, value);
		try {
			broadcastMessage(Intercom.BROADCAST_IN_STATE_COMMAND, props, cp);
		}
		catch (Exception e) {
			Logger.error("[BROADCAST-IN] [" + callID + "]  FAILED to broadcast state message. Reason: " + e.getMessage());
		}
	}
	
	private void broadcastMessage(String cmd, Properties props, RemoteCP cp) throws Exception {
		if (props == null) {
			props = new Properties();
		}
		
		// Every outgoing message carries this call's ID, which is how each side tells its own
		// call's messages apart.
		props.put(Intercom.CALL_ID_KEY, this.callID);
		
		intercom.broadcastTCPMessage(BROADCAST_TOPIC, cmd, props, cp);
	}

}
