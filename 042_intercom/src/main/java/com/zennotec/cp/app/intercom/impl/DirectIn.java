/*
 * Handles one incoming direct call from one remote controller. It listens on ICOM-DOUT for events
 * that isMyCall matches to its call ID, and it replies with "dinstate" messages on ICOM-DIN.
 * handleCalling must run first: it registers the call, either as a live responder or as a normal
 * call, sets state 3 and sends "ringing". answer gets camera control, sends "answered" and sets
 * state 0. A peer "terminated", a reject, or an acceptance for another panel aborts the call and
 * destroys it. destroy runs its body only once.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.util.Properties;

/**
 * This class represents a direct incoming call from some remote Intercom controller.
 * When the peer accepts this call, silence tracking is started.
 * When it is finished (terminated, rejected or accepted by another call) it removes itself.
 */
public class DirectIn implements IncomingCall, CallInfo, BroadcastListener {
	
	public static final int LOG_LEVEL = 5;
	
	public static final String BROADCAST_TOPIC = "ICOM-DIN";
	public static final String LISTENER_TOPIC = "ICOM-DOUT";
	
	private String callID;
	
	/**
	 * Parent intercom
	 */
	private IntercomImpl intercom;
	
	/**
	 * Intercom peer that initated this call
	 */
	private RemoteCP remoteCP;
	
	
	private int state;
	
	private boolean liveResponderCall;
	
	// ============= PUBLIC =============
	
	public DirectIn(String callID, IntercomImpl intercom, RemoteCP remoteCP) {
		this.callID = callID;
		this.intercom = intercom;
		this.remoteCP = remoteCP;
		this.liveResponderCall = false;
		// The listener is added in the constructor, so events can arrive before handleCalling
		// runs. destroy removes it.
		intercom.addBroadcastListener(this);
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+callID+"] New DIRECT-IN call from "+remoteCP);
	}
	
	// ------- INCOMINGCALL INTERFACE	
	
	public NetworkCameraControl answer()  throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Answer");
		// 1 = destroyed
		if (this.state==1)
			throw new Exception("Unable to answer. Call is destroyed.");
		// The intercom is told about a live responder answer before camera control is fetched. If
		// getCameraControl then throws, the call keeps its state and sends no "answered" message.
		if (this.liveResponderCall) 
			this.intercom.answerToLiveResponder(this);
		NetworkCameraControl ncc = null;
		try {
			ncc = this.intercom.getCameraControl(this.remoteCP);
		} catch (Exception e) {
			Logger.error("[DIRECT_IN] ["+this.callID+"]  FAILED get camera control for "+this.remoteCP+". Reason: "+e.getMessage());
			throw e;
		}
		// "answered" is sent only after camera control was obtained. The state 0 set next is what
		// destroy checks to decide whether a live responder call was registered.
		broadcastStateMessage("answered", this.remoteCP);
		this.state = 0;
		return ncc;
	}

	public RemoteCP getPeer() {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Get peer");
		return this.remoteCP;
	}

	public void terminate() {
		if (this.state==1)
			return;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Terminate");
		Properties props = new Properties();
		// The empty props get "state" and "callid" added in the helpers.
		broadcastStateMessage("terminated", props, this.remoteCP);
		destroy();
	}
	
	// ------- CALL INTERFACE
	
	public boolean isLocalVideoEnabled() {
		return false;
	}
	
	public void release() {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Release");
		destroy();
	}
	
	public void setLocalVideoEnabled(boolean enable) {}
	public void suppressVideo(boolean suppress) {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Suppress video ("+suppress+")");
		Properties props = new Properties();
		props.put("value", ""+suppress);
		broadcastStateMessage("suppressed", props, this.remoteCP);
	}
	
	// ------- CALL INFO INTEFRACE
	
	public Call getCall() { return this; }
	public String getCallID() { return this.callID; }
	public int getState() { return this.state; }
		
	//------- BROADCAST LISTENER INTERFACE
	
	public void broadcastMessageReceived(BroadcastEvent event) {
		
		if (!this.intercom.isMyCall(this.callID, event))
			return;
		
		String cmd = event.getCommand();
	
		try {
			if (cmd.equals("doutstate")) {
			
				// Late state messages reaching a destroyed call are ignored.
				if (this.state==1) 
					return;
				
				RemoteCP remoteCP = this.intercom.createRemoteCP(event);
				String status = event.getProperty("state");
				
				if (Logger.isDebugOn(LOG_LEVEL)) 
					Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Received state from peer "+remoteCP+". STATE: " + status);
				
				// Terminated.
				if (status.equals("terminated")) {
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Peer " + remoteCP + " TERMINATED.");
					this.intercom.notifyCallAborted(remoteCP);
					destroy();
					
				} else if (status.equals("accepted")) {
					// Accept
					if (this.intercom.isForMyPanel(event)) {
						if (Logger.isDebugOn(LOG_LEVEL)) 
							Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Peer " + remoteCP + " ACCEPTED my call.");
						// An acceptance aimed at this panel only starts silence tracking. The
						// state does not change.
						this.intercom.startTrackSilence(this);					
					}
					else {
						if (Logger.isDebugOn(LOG_LEVEL)) 
							Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Peer " + remoteCP + " ACCEPTED other call.");						
						// An acceptance for another panel means the peer picked a different call,
						// so this one is aborted.
						this.intercom.notifyCallAborted(remoteCP);
						destroy();
					}
					
				} else if (status.equals("suppressed")) {
					// Boolean.valueOf gives false for a null value and for any text other than
					// "true", ignoring case.
					boolean suppressed = Boolean.valueOf(event.getProperty("value"));
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"]  DIRECT-IN Peer " + remoteCP+" SUPPPRESSED VIDEO ("+suppressed+")");
					this.intercom.notifyVideoSuppressed(remoteCP, suppressed);
				}	
			} else if (cmd.equals("reject")) {	
				// A reject is acted on only when it targets this panel. It has no destroyed-state
				// check; destroy itself does nothing when the state is 1.
				if (this.intercom.isForMyPanel(event)) {
					RemoteCP remoteCP = this.intercom.createRemoteCP(event);
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Peer " + remoteCP + " REJECTED.");
					this.intercom.notifyCallAborted(remoteCP);
					destroy();
				}
			}
			
		} catch (Exception e) {
			// A message with no "state" property makes status.equals throw. The exception is
			// logged here and the call stays as it was.
			Logger.error("[DIRECT-IN] ["+this.callID+"] Failed to proccess broadcast event: "+event+". Reason: "+e.getMessage(), e);
		}
		
	}
	
	public String getTopic() {
		return LISTENER_TOPIC;
	}
	
	// ============= PROTECTED =============
	
	protected void destroy() {
		if (this.state==1)
			return;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Destory incoming call from "+remoteCP);
		if (this.intercom!=null) {
			// stopTrackSilence is called on every destroy, whether or not tracking was ever
			// started.
			this.intercom.stopTrackSilence();
			this.intercom.removeBroadcastListener(this);
			if (this.liveResponderCall) {
				this.intercom.removeLiveResponderCall(this);				
				// a live responder call is registered only once answered (state 0)
				if (this.state==0)
					this.intercom.unregisterCall(this.callID);
			} else
				this.intercom.unregisterCall(this.callID);
			this.intercom = null;
		}
		// The state is set last so the state==0 check above still sees the state from before
		// destroy.
		this.state = 1;
	}
	
	protected void handleCalling(boolean liveResponderCall) throws Exception {
		// This flag decides how answer notifies the intercom and how destroy unregisters the call,
		// so it is set before anything else.
		this.liveResponderCall = liveResponderCall;
		if (this.liveResponderCall)
			this.intercom.addLiveResponderCall(this);
		else
			this.intercom.registerCall(this, 1);
		// State 3 holds from the ringing confirmation until answer or destroy.
		this.state = 3;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] DIRECT-IN Send ringing confirmation");
		broadcastStateMessage("ringing", this.remoteCP);
	}
	
	// ============= PRIVATE =============
	
	private void broadcastMessage(String command, Properties props, RemoteCP remoteCP) throws Exception {
		if (props==null)
			props = new Properties();
		// Every outgoing message carries this call's ID, replacing any "callid" already in props.
		props.put("callid", this.callID);
		this.intercom.broadcastTCPMessage(BROADCAST_TOPIC, command, props, remoteCP);
	}
	
	private void broadcastStateMessage(String state, RemoteCP remoteCP) {
		broadcastStateMessage(state, null, remoteCP);
	}
	
	private void broadcastStateMessage(String state, Properties props, RemoteCP remoteCP) {
		if (props==null)
			props = new Properties();
		props.put("state", state);
		try {
			// Send failures are logged and not thrown, so terminate still destroys the call and
			// handleCalling still completes.
			broadcastMessage("dinstate", props, remoteCP);
		} catch (Exception e) {
			Logger.error("[DIRECT-IN] ["+this.callID+"]  FAILED to broadcast state message. Reason: "+e.getMessage());
		}
	}

}
