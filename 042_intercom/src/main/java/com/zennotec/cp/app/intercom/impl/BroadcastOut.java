package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.RemoteCP;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This class represents an outgoing broadcast call to remote Intercom controllers.
 * It sends a broadcast message to the given remote Intercom controllers and then
 * tracks the state messages they respond with.
 */
public class BroadcastOut implements Call, CallInfo, BroadcastListener {
	
	/**
	 * Verbosity level passed to Logger; debug output in this class appears only when that level is
	 * switched on.
	 */
	public static final int LOG_LEVEL = 6;
	
	public static final String BROADCAST_TOPIC = "ICOM-BOUT";
	public static final String LISTENER_TOPIC = "ICOM-BIN";
	
	
	private String callID=null;
	
	private IntercomImpl intercom;
	
	private int state;
	
	/**
	 * Flag indicating whether this is a live broadcast (as opposed to a file broadcast)
	 */
	private boolean liveCall;
	
	/**
	 * Listening peers by IP; they are sent the state message on terminate
	 */
	private Hashtable cachedRemoteCPs;

	// ============= PUBLIC =============
	
	public BroadcastOut(IntercomImpl intercom) {
		this.intercom=intercom;
		this.callID = intercom.generateCallID();
		this.cachedRemoteCPs = new Hashtable();
		intercom.addBroadcastListener(this);				
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] New BROADCAST-OUT call");
	}
	
	//------- CALL INTERFACE
	
	/**
	 * A broadcast call has no single peer, so this always returns null.
	 * This is just to satisfy the interface
	 */
	public RemoteCP getPeer() {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Get peer.");
		return null;
	}

	public void terminate() {
		// 1 = destroyed
		if (this.state==1)
			return;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Terminate");
		if (this.liveCall) 
			this.intercom.broadcastLiveTerminated(this);
		// State is sent only to peers that reported listening; peers that never answered are not
		// told of the termination.
		broadcastStateMessage("terminated", null, this.cachedRemoteCPs);
		// Cleared before destroy so no late message is addressed to the old peer set.
		this.cachedRemoteCPs.clear();
		destroy();
	}

	public void release() {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Release");
		destroy();
	}
	
	public void suppressVideo(boolean suppress) {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Suppress video ("+suppress+")");
		Properties props = new Properties();
		props.put("value", ""+suppress);
		broadcastStateMessage("suppressed", props, this.cachedRemoteCPs);
	}

	/**
	 * This is here only to suit the interface
	 */
	public void setLocalVideoEnabled(boolean enable) {}
	public boolean isLocalVideoEnabled() {
		return false;
	}
	
	//------- CALLINFO INTERFACE
	
	public Call getCall() { return this; }
	public String getCallID() { return this.callID; }
	public int getState() { return this.state; }
	
	//------- BROADCAST LISTENER INTERFACE
	
	/**
	 * Handles state messages sent by the peers of this call
	 */
	public void broadcastMessageReceived(BroadcastEvent event) {
		
		// Events for other calls share the same topic, so anything without this call ID is dropped
		// here.
		if (!this.intercom.isMyCall(this.callID, event))
			return;
		
		String cmd = event.getCommand();
		try {
			if (cmd.equals("binstate")) {
				
				/*
				 * Ignore this message if I'm destroyed
				 */
				if (this.state==1) 
					return;
				
				/*
				 * Accept state messages
				 */
				RemoteCP remoteCP = this.intercom.createRemoteCP(event);
				String status = event.getProperty("state");
				
				if (Logger.isDebugOn(LOG_LEVEL)) 
					Logger.debug(LOG_LEVEL, "["+this.callID+"]BROADCAST-OUT  Received state from peer "+remoteCP+". STATE: " + status);
				
				if (status.equals("terminated")) {
					
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Peer " + remoteCP + " TERMINATED.");
					
					// The cache is keyed by IP, so a terminated peer is dropped and no longer
					// receives the terminate state message.
					this.cachedRemoteCPs.remove(remoteCP.getIp());
					if (this.liveCall) 
						this.intercom.removePossibleLiveResponder(this.callID, remoteCP);
					this.intercom.notifyCallAborted(remoteCP);
				} else if (status.equals("listenening")) {
					
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Peer " + remoteCP + " LISTENING.");
					
					// Any peer reporting "listenening" moves the call from 4 to 0; the status
					// string must match the peer's spelling exactly or the peer is never cached.
					this.state = 0;
					if (this.liveCall)
						this.intercom.addPossibleLiveResponder(this.callID, remoteCP);
					// A peer that reports listening twice replaces its own entry rather than
					// adding a duplicate.
					this.cachedRemoteCPs.put(remoteCP.getIp(), remoteCP);
				} else if (status.equals("suppressed")) {
					// A missing or unparsable "value" parses as false.
					boolean suppressed = Boolean.valueOf(event.getProperty("value")).booleanValue();
					if (Logger.isDebugOn(LOG_LEVEL)) 
						Logger.debug(LOG_LEVEL, "["+this.callID+"]  BROADCAST-OUT Peer " + remoteCP+" SUPPPRESSED VIDEO ("+suppressed+")");
					this.intercom.notifyVideoSuppressed(remoteCP, suppressed);
				}
			} 
		} catch (Exception e) {
			// Any failure, including a message without "state", is logged and swallowed so one bad
			// event cannot stop the listener.
			Logger.error("[BROADCAST-OUT] ["+this.callID+"] Failed to proccess broadcast event: "+event+". Reason: "+e.getMessage(), e);
		}
	}

	public String getTopic() {
		return LISTENER_TOPIC;
	}
	
	// ============= PROTECTED =============
	
	/**
	 * Broadcast file for given panels
	 */
	protected void broadcastFile(RemoteCP[] remoteCPs) throws Exception {
		this.liveCall = false;
		// The same state 4 is used for both kinds of broadcast; only the registration value
		// differs (6 for file, 4 for live).
		this.intercom.registerCall(this, 6);
		this.state = 4;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Broadcast file.");
		
		Properties props = new Properties();
		// Panels are sent as panel0..panel(size-1); for three panels size is 3 and keys panel0,
		// panel1, panel2.
		props.put("size", new Integer(remoteCPs.length));
		for (int i=0;i<remoteCPs.length; i++) 
			props.put("panel"+i, remoteCPs[i].getFriendlyName());
		props.put("callid", this.callID);
		this.intercom.broadcastTCPMessage("bfile", props, remoteCPs);
	} 
	
	/**
	 * Broadcast live call for given panels
	 */
	protected void broadcastLive(RemoteCP[] remoteCPs) throws Exception {
		this.liveCall = true;
		this.intercom.registerCall(this, 4);
		this.state = 4;
		
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Broadcast live.");
		
		Properties props = new Properties();
		props.put("size", new Integer(remoteCPs.length));
		for (int i=0;i<remoteCPs.length; i++) 
			props.put("panel"+i, remoteCPs[i].getFriendlyName());
		props.put("callid", this.callID);
		this.intercom.broadcastTCPMessage("blive", props, remoteCPs);
	}
	
	/**
	 * Idempotent: after the first call state is 1, the listener is removed, the call is
	 * unregistered and the intercom and cache are nulled, so later calls on this object must check
	 * state first.
	 */
	protected void destroy() {
		if (this.state==1)
			return;
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "["+this.callID+"] BROADCAST-OUT Destory call");	
		this.state=1;
		if (this.intercom!=null) {
			this.intercom.removeBroadcastListener(this);
			this.intercom.unregisterCall(this.callID);
			this.intercom=null;
		}
		if (this.cachedRemoteCPs!=null) {
			this.cachedRemoteCPs.clear();
			this.cachedRemoteCPs = null;
		}
	}
	
	// ============= PRIVATE =============
	
	/**
	 * Broadcast message to the given receivers
	 */
	private void broadcastMessage(String command, Properties props, Object toSend) throws Exception {
		// Every outgoing message carries the call ID so peers can match replies to this call.
		if (props==null)
			props = new Properties();
		props.put("callid", this.callID);
		this.intercom.broadcastTCPMessage(BROADCAST_TOPIC, command, props, toSend);
	}
	
	/**
	 * Helper for broadcasting state messages
	 */
	private void broadcastStateMessage(String state, Properties props, Object toSend) {
		if (props==null)
			props = new Properties();
		props.put("state", state);
		try {
			broadcastMessage("boutstate", props, toSend);
		} catch (Exception e) {
			// Failures are only logged; terminate still goes on to destroy the call.
			Logger.error("[BROADCAST-OUT] ["+this.callID+"]  FAILED to broadcast state message. Reason: "+e.getMessage());
		}
	}
}
