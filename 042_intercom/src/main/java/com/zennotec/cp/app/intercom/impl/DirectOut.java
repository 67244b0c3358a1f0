/*
 * Runs the calling side of a direct intercom call from this panel to one remote panel or to
 * several at once. directDial or multiDirectDial registers the call, moves it to the unanswered
 * state and broadcasts the call request. Replies then arrive through broadcastMessageReceived,
 * which keeps the peers that report ringing, lets the first peer that answers take the call and
 * rejects any later answerers. terminate, release and a termination from the accepted peer all end
 * in destroy, which unhooks the call from the intercom service and clears its references.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.DialListener;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This class represent the direct out call from ITOUCH panel. 
 */
public class DirectOut implements Call, CallInfo, BroadcastListener {

    /** The DIRECT-OUT logging level. */
    public static final int LOG_LEVEL = Logger.DIRECT_OUT_LEVEL;

    /** The direct out broadcast topic. */
    public static final String BROADCAST_TOPIC = "ICOM-DOUT";

    /** The listener broadcast topic. */
    public static final String LISTENER_TOPIC = "ICOM-DIN";

    /** This call ID. */
    private String callID;

    /** The intercom service. */
    private IntercomImpl intercom;

    /** The direct out call state (0 - answered, 1 - destroyed, 2 - not answered). */
    private int state;

    /** The remote CP - recipient/sender of this call. */
    private RemoteCP remoteCP;

    /** The dial listener. */
    private DialListener dialListener;

    /** Flag if it is live camera requester call. */
    private boolean liveRequesterCall;
    
    /** Cached remote CPs from ringing event*/
    private Hashtable cachedRemoteCPs;

    /**
     * Creates new direct out call.
     * 
     * @param intercom the intercom service
     */
    public DirectOut(IntercomImpl intercom) {
        callID = null;
        this.intercom = intercom;

        // The ID is used to filter incoming broadcasts in broadcastMessageReceived, and it is sent
        // as the "callid" property on every outgoing message.
        callID = intercom.generateCallID();
        liveRequesterCall = false;
        
        // Peers that reported "ringing", keyed by IP, so that termination or acceptance can later
        // be broadcast to all of them at once.
        cachedRemoteCPs = new Hashtable();

        // The listener is registered here, before any dial, and it is removed only in destroy.
        intercom.addBroadcastListener(this);

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] New DIRECT-OUT call");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.CallInfo#getPeer()
     */
    public RemoteCP getPeer() {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] DIRECT-OUT Get peer");
        }
        return remoteCP;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.Call#terminate()
     */
    public void terminate() {
        // Check if it is destroyed.
        if (state == 1) {
            // Do nothing.
            return;
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] DIRECT-OUT Terminate");
        }

        // Once the call is answered, only the accepted peer is told. Before that, every peer still
        // cached as ringing is told and the cache is emptied.
        if (state == 0) {       
            broadcastStateMessage("terminated", null, remoteCP);
        }
        else {
            broadcastStateMessage("terminated", null, cachedRemoteCPs);
            cachedRemoteCPs.clear();
        }
        
        // destroy runs even if the broadcast failed, because broadcastStateMessage logs send
        // errors and does not throw them.
        destroy();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.Call#release()
     */
    public void release() {

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] DIRECT-OUT Release");
        }

        // No message is sent to peers here, unlike terminate; only the local state is torn down.
        destroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.Call#isLocalVideoEnabled()
     */
    public boolean isLocalVideoEnabled() {

        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.intercom.Call#setLocalVideoEnabled(boolean)
     */
    public void setLocalVideoEnabled(boolean enable) {
        // does not support local video.
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.Call#suppressVideo(boolean)
     */
    public void suppressVideo(boolean suppress) {

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID
                    + "] DIRECT-OUT Suppress video (" + suppress + ")");
        }
        
        Properties properties = new Properties();
        // The flag goes out as the text "true" or "false", which matches how the receiving side
        // here parses its own "suppressed" state with Boolean.valueOf.
        properties.put("value", "" + suppress);
        broadcastStateMessage("suppressed", properties, remoteCP);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.CallInfo#getCall()
     */
    public Call getCall() {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.CallInfo#getCallID()
     */
    public String getCallID() {
        return callID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.intercom.CallInfo#getState()
     */
    public int getState() {
        return state;
    }

    // ===============================================
    // BroadcastListener implementation
    // ===============================================

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.sys.bc.BroadcastListener#broadcastMessageReceived(com.zennotec
     * .cp.sys.bc.BroadcastEvent)
     */
    public void broadcastMessageReceived(BroadcastEvent event) {
        // Events for other calls are dropped first, so that several DirectOut instances can share
        // the same topic.
        if (!intercom.isMyCall(callID, event)) {
            // This isn't a message for this call.
            return;
        }

        String command = event.getCommand();
        
        try {

            if (command.equals("dinstate")) {
                // DIRECT-IN state message received.
                if (state == 1) {
                    return;
                }

                RemoteCP sender = intercom.createRemoteCP(event);
                String value = event.getProperty("state");

                if (Logger.isDebugOn(LOG_LEVEL)) {
                    Logger.debug(LOG_LEVEL, "[" + callID
                            + "] DIRECT-OUT Received state from peer " + sender
                            + ". STATE: " + value);
                }

                if (value.equals("terminated")) {
                	
                	// A peer that ends its side no longer receives termination or acceptance
                	// broadcasts.
                	cachedRemoteCPs.remove(sender.getIp());
                	
                    // While no peer has answered, a "terminated" from any peer counts as that peer
                    // rejecting the call. Other ringing peers may still answer.
                    if (state == 2) {


                        if (Logger.isDebugOn(LOG_LEVEL)) {
                            Logger.debug(LOG_LEVEL, "[" + callID
                                    + "] DIRECT-OUT Peer " + sender
                                    + " REJECTED.");
                        }

                        try {
                            dialListener.peerRejected(sender);
                        } catch (Exception e) {
                            Logger
                                    .error(
                                            "[DIRECT-OUT] Failed to notify DialListener : "
                                                    + dialListener.getClass()
                                                            .getName(), e);
                        }

                    } else if (sender.equals(remoteCP)) {
                        if (Logger.isDebugOn(LOG_LEVEL)) {
                            Logger.debug(LOG_LEVEL, "[" + callID
                                    + "] DIRECT-OUT Peer " + sender
                                    + " TERMINATED.");
                        }

                        intercom.notifyCallAborted(sender);
                        destroy();
                    } else {
                        if (Logger.isDebugOn(LOG_LEVEL)) {
                            Logger.debug(LOG_LEVEL, "[" + callID
                                    + "] DIRECT-OUT Other peer " + sender
                                    + " TERMINATED.");
                        }
                    }

                } else if (value.equals("answered")) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "[" + callID
                                + "] DIRECT-OUT Peer " + sender + " ANSWERED.");
                    }

                    // Only the first answer is accepted. This state change to answered makes every
                    // later answer fall into the reject branch below.
                    if (state == 2) {
                        state = 0;
                        if (Logger.isDebugOn(LOG_LEVEL)) {
                            Logger.debug(LOG_LEVEL, "[" + callID
                                    + "] DIRECT-OUT Peer " + sender
                                    + " ACCEPTED.");
                        }
                        
                        if (liveRequesterCall) {
                            // A live-camera request call leaves the live-requester list and
                            // becomes a normally registered call. The flag is cleared so that
                            // destroy later unregisters it by call ID.
                            intercom.removeLiveRequesterCall(this);
                            liveRequesterCall = false;
                            intercom.registerCall(this, 2);
                        }
                        
                        // Get camera control for the peer.
                        NetworkCameraControl cameraControl = null;
                        // If the camera lookup fails, the error is logged and the listener is
                        // still notified, with a null camera control.
                        try {
                            cameraControl = intercom.getCameraControl(sender);
                        } catch (Exception e) {
                        	Logger.error("[DIRECT-OUT] [" + callID
                                    + "] Failed to get camera control for "
                                    + sender, e);
                        }
                        
                        // notify other cached interfaces
                        broadcastAccepted(sender);
                        
                        remoteCP = sender;

                        try {
                            dialListener.peerAnswered(sender, cameraControl);
                        } catch (Exception e) {
                            Logger
                                    .error(
                                            "[DIRECT-OUT] Failed to notify DialListener : "
                                                    + dialListener.getClass()
                                                            .getName(), e);
                        }
                        
                        intercom.startTrackSilence(this);

                    } else {
                        if (Logger.isDebugOn(LOG_LEVEL)) {
                            Logger.debug(LOG_LEVEL, "[" + callID
                                    + "] DIRECT-OUT Peer " + sender
                                    + " NOT ACCEPTED. "
                                    + "Reject it. Already accepted " + remoteCP);
                        }

                        // Any peer that answers after another peer has taken the call gets an
                        // explicit reject under this call's ID.
                        intercom.rejectCall(BROADCAST_TOPIC, callID,
                                sender);
                    }                
                }
                else if (value.equals("ringing")) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "[" + callID
                                + "] DIRECT-OUT Peer " + sender + " RINGING.");
                    }
                    
                    // The cache is keyed by IP, so a repeated ringing message from the same IP
                    // replaces the earlier entry.
                    cachedRemoteCPs.put(sender.getIp(), sender);
                }
                else if (value.equals("suppressed")) {
                    // Boolean.valueOf is true only for "true", ignoring case. Any other value, for
                    // example "yes", means false.
                    boolean suppressed = Boolean.valueOf(
                            event.getProperty("value"))
                            .booleanValue();
                    
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "[" + callID
                                + "] DIRECT-OUT Peer " + sender 
                                + " SUPPPRESSED VIDEO (" + suppressed + ")");
                    }
                    
                    intercom.notifyVideoSuppressed(sender, suppressed);
                }
            } else if (command.equals("reject")
                    && intercom.isForMyPanel(event)) {
                // Notify call back / raise error
                RemoteCP sender = intercom.createRemoteCP(event);

                if (Logger.isDebugOn(LOG_LEVEL)) {
                    Logger.debug(LOG_LEVEL, "[" + callID
                            + "] DIRECT-OUT Peer " + sender + " REJECTED.");
                }

                try {
                    dialListener.peerRejected(sender);
                } catch (Exception e) {
                    Logger
                            .error(
                                    "[DIRECT-OUT] Failed to notify DialListener : "
                                            + dialListener.getClass().getName(),
                                    e);
                }
            }
        } catch (Exception e) {
            // Any exception thrown while handling an event is logged here, so one bad message does
            // not escape to the broadcast dispatcher.
            Logger.error("[DIRECT-OUT] [" + callID + "] Failed to proccess broadcast event: " + event + ". Reason: " + e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.sys.bc.BroadcastListener#getTopic()
     */
    public String getTopic() {
        return LISTENER_TOPIC;
    }

    // ===============================================
    // Additional methods
    // ===============================================

    /**
     * Direct dials to remote panel.
     * 
     * @param panel to dial.
     * @param dialListener the call back listener to notify.
     * @param isLiveRequest flag if it is live camera request call
     * @throws Exception if some error occurs.
     */
    protected void directDial(RemoteCP panel, DialListener dialListener, boolean isLiveRequest)
            throws Exception {
        
        // This flag decides which registry destroy removes the call from, so it must match the
        // registration chosen just below.
        this.liveRequesterCall = isLiveRequest;
        
        if (isLiveRequest) {
            intercom.addLiveRequesterCall(this);
        }
        else {
            intercom.registerCall(this, 2);
        }
        
        // For a single dial, the target is known as the peer even before it answers. A multi dial
        // leaves remoteCP unset until some panel answers.
        this.remoteCP = panel;
        this.dialListener = dialListener;
        // The call enters the unanswered state (2) before the request is sent, so a reply that
        // arrives quickly is handled as the first answer.
        state = 2;

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] DIRECT-OUT Direct dialing to "
                    + panel);
        }

        Properties properties = new Properties();
        properties.put("panel", panel.getFriendlyName());
        properties.put("callid", callID);

        intercom.broadcastTCPMessage("docall", properties,
                panel);
    }

    /**
     * multi direct dials to remote panels.
     * 
     * @param panels to dial.
     * @param dialListener the call back listener to notify.
     * @throws Exception if some error occurs.
     */
    protected void multiDirectDial(RemoteCP[] panels, DialListener dialListener)
            throws Exception {
        
        this.liveRequesterCall = false;
        
        intercom.registerCall(this, 2);

        this.dialListener = dialListener;
        state = 2;

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID + "] MULTI-DIRECT-OUT Multi direct dialing to "
                    + panels.length + " peers");
        }

        Properties properties = new Properties();
        // Each target panel is sent as a numbered property. For example, 3 panels give size=3 and
        // the properties panel0, panel1 and panel2 holding their friendly names, all in one
        // "mdocall" message.
        properties.put("size", new Integer(panels.length));

        for (int i = 0; i < panels.length; i++) {
            RemoteCP rcp = panels[i];
            properties.put("panel" + i, rcp.getFriendlyName());
        }

        properties.put("callid", callID);
        intercom.broadcastTCPMessage("mdocall", properties, panels);

    }

    // ===============================================
    // Private methods
    // ===============================================

    /**
     * Destroys this call.
     */
    protected void destroy() {
        // The state is checked and then set to destroyed before any cleanup, so repeated or
        // re-entrant calls return at this guard.
        if (state == 1) {
            // Already destroyed
            return;
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[" + callID
                    + "] DIRECT-OUT Destory call to " + remoteCP);
        }

        state = 1;

        // intercom is set to null at the end of this block, so the block runs only once. After
        // that, the call can no longer send any message.
        if (intercom != null) {
        	intercom.stopTrackSilence();
            intercom.removeBroadcastListener(this);
            
            // This undoes whichever registration directDial or multiDirectDial made. An accepted
            // live call was moved to normal registration, so it is unregistered by ID.
            if (this.liveRequesterCall) {
                intercom.removeLiveRequesterCall(this);
            }
            else {
                intercom.unregisterCall(callID);
            }
            
            intercom = null;
        }
        remoteCP = null;
        dialListener = null;
        
        if (cachedRemoteCPs != null) {
            cachedRemoteCPs.clear();
            cachedRemoteCPs = null;
        }
    }

    /**
     * Broadcasts a message without state to the receiver.
     * 
     * @param command the message command
     * @param properties the messages properties
     * @param receiver the receiver
     * @throws Exception if some error occurs
     */
    private void broadcastMessage(String command, Properties properties, Object receiver)
            throws Exception {
        // A null argument is allowed. A non-null Properties object passed in is changed in place,
        // since "callid" is added to it.
        if (properties == null) {
            properties = new Properties();
        }

        properties.put("callid", callID);
        // Every outgoing message uses the DIRECT-OUT topic and carries this call's ID. The
        // receiver may be one RemoteCP or a table of them.
        intercom.broadcastTCPMessage(BROADCAST_TOPIC, command, properties, receiver);
    }

    /**
     * Broadcasts a given state, the message properties to the recipient of this
     * call.
     * 
     * @param state the message state
     * @param properties the message properties
     * @param receiver the message receiver
     */
    private void broadcastStateMessage(String state, Properties properties, Object receiver) {
        if (properties == null) {
            properties = new Properties();
        }

        // All state changes use the single "doutstate" command, and this "state" property says
        // which change it is.
        properties.put("state", state);

        try {
            broadcastMessage("doutstate", properties, receiver);
        } catch (Exception e) {
            // Send failures are only logged, so callers such as terminate can still go on to
            // destroy.
            Logger.error("[DIRECT_OUT] [" + callID
                    + "] FAILED to broadcast state message. Reason: "
                    + e.getMessage());
        }
    }
    
    /**
     * Tells every cached ringing peer which panel took the call, named by its friendly name, and
     * then empties the cache.
     */
    private void broadcastAccepted(RemoteCP accepted) {
        Properties properties = new Properties();
        properties.put("panel", accepted.getFriendlyName());
        
        broadcastStateMessage("accepted", properties, cachedRemoteCPs);
        cachedRemoteCPs.clear();
    }
}
