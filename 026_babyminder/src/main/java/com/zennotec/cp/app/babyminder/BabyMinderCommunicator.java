package com.zennotec.cp.app.babyminder;

/**
 * The broadcast message communicator for BabyMinder activity.
 * This holds the {@link BabyMinderServer} and {@link BabyMinderClient} which in turn holds the
 * {@link BabyMinderCameraControl} for communications on a network.
 * 
 * A Babyminder CP is normally located physically under the control of the child being minded.
 * This CP usually has a camera and is always receiving all communictaion broadcasted for it. During
 * this normal operation the lcoal camera and microphone can be sent out to other panels for streaming
 * video and audio to be monitored away from the camera CP. The child on the other panel can also talk
 * to the person monitoring at the remote panel using speakers and microphones interfaces at both panels.
 * 
 * A CP acting as a BabyMinder panel is known as the {@link BabyMinderServer}, which can establish
 * audio/video communications with a remote panel(s). The CPs connented to the server are success assumed 
 * to be in charge of monitoring the server and possibly other remote panels. These connented panels are 
 * know as RemoteCPs to the server and BabyMinder Clients to each other and the server. The server interface provides
 * access to all known RemtoeCPs that can be connected to the server.
 *
 * 
 * To access the BabyMinder Server for monitoring CPs acting as a BabyMinderClient, a given remote panel
 * must be subscribed the BabyMinder Server and the communications channel between the panels established
 * from the remote panel by receiving network camera images and speaking from the remote panels microphone
 * speaker to the microphone and speaker connected to the BabyMinder Server. 
 * The {@link BabyMinderClient} interface gives access to all the RemoteCPs subscribed to any BabyMinder
 * Server on the network. Each RemoteCP subscribed to a BabyMinder Server represents that Server and has an
 * associated {@link BabyMinderCameraControl} camera control into with methods to speaking to the BabyMinder
 * Server and monitoring audio levels between panels. Each {@link BabyMinderCameraControl} also provides for other
 * network camera features exposed through the {@link NetworkCameraControl} interface of the camera control such
 * as setting and moving and streaming video. 
 * 
 * @see BabyMinderManager
 * @see BabyMinderClient
 * @see BabyMinderServer
 * @see BabyMinderCameraControl
 * @see NetworkCameraControl
 */
public interface BabyMinderCommunicator {

	/**
	 * Broadcast command used to subscribe to remote CP on the network.
	 * I.E. mark the reciving CP as an acting BabyMinder Server.
	 * Broadcasters should send back their BabyMinder Server IP address.
	 * Data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 */
    public static final String SUBSCRIBE_COMMAND  = "subscribe";
    
	/**
	 * Broadcast command used to unsubscribe from remote CP on the network.
	 * I.E. mark the reciving CP as no longer acting as a BabyMinder Server.
	 * Broadcasters should send back their BabyMinder Server IP address.
	 * Data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 */
    public static final String UNSUBSCRIBE_COMMAND = "unsubscribe";

    /**
     * Broadcasts command sent to all CPs for them to unsubscribe from our BabyMinder server.
	 * Data fields:
	 * - sender : The sender's friendly name
	 */
    public static final String UNSUBSCRIBE_ALL_COMMAND = "unsubscribeall";
    
	/**
	 * Broadcast command sent to subscribed CPs when the Babyminder CP's camera alarm is turned on.
	 * Data fields:
	 * - sender : The sender's friendly name
	 */
    public static final String ALARM_ON_COMMAND = "alarmon";

	/**
	 * Broadcast command sent to subscribed CPs when the Babyminder's camera microphone level and/or
	 * muted state changes. This is triggered by changes to controls on the camera interface.
	 * Data fields:
	 * - sender : The sender's friendly name
	 * - level  : The new microphone capture level (0 to 100)
	 * - muted  : The new microphones state (true for muted)
	 */
    public static final  String MIC_CHANGED_COMMAND = "micchanged";

    /**
	 * Broadcast command sent to discover CPs acting as a BabyMinder Server. This is used to test if the 
	 * receiving CP is a BabyMinder Server.
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 * Successful result data field:
	 * - id : The reciever-s IP address
	 */
    public static final String IS_SUBSCRIBED_COMMAND = "issubscribed";

    /**
	 * Broadcast command sent to a subscribed BabyMinder Server to begin sending the server's microphone
	 * broadcast to the server's speaker and start recording and sending the server's microphone to the
	 * supplied microphone ip.
	 * 
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 */
    public static final String START_SPEAKING_COMMAND = "startspeaking";

	/**
	 * Broadcast command sent to a subscribed BabyMinder Server to stop recording and broadcasting the
	 * server's microphone.
	 * 
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 */
    public static final String STOP_SPEAKING_COMMAND = "stopspeaking";

	/**
	 * Broadcast command sent to a subscribed BabyMinder Server to set the server's microphone level:
	 * 
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever-s friendly name
	 * - level: The level (from 0 to 100)
	 */
    public static final String SET_REMOTE_MIC_LEVEL_COMMAND = "setmiclevel";

    /**
	 * Broadcast command sent to a subscribed BabyMinder Server to set the server's microphone muted state.
	 * 
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever's friendly name
	 * - muted: true for set muted, false for no set muted
	 */
    public static final String SET_REMOTE_MIC_MUTED_COMMAND = "setmicmuted";

	/**
	 * Broadcast command sent to a subscribed BabyMinder Server to get the servers microphone settings
	 * (level and muted).
	 * 
	 * Required data fields:
	 * - sender : The sender's friendly name
	 * - panel : The reciever's friendly name
	 */
    public static final String REMOTE_MIC_INFO_COMMAND = "getmicinfo";
    
	/**
	 * The broadcast message topic for successfula and failed results and errors. <br/>
	 * Data fields:
	 * - sender	: Error sender's friendly name
	 * - panel	: Friendly name of the intended target for this results
	 * - code	: Result code
	 */	
	public static final String RESULT_BROADCAST_TOPIC = "RES";
	/**
	 * Key under which a reply on the result topic carries its result code. The camera control
	 * reads it from the start speaking reply and treats only "0" as success. Any other value,
	 * including an empty one, makes startSpeaking fail. Replies with no such property leave the
	 * code null, and that counts as the server not replying. Both sides must use the same key and
	 * the same "0" convention, or every start speaking request will fail.
	 */
	public static final String RESULT_CODE_KEY = "code";

    /**
     * Get the BabyMinderClient for working with remote panels acting as BabyMinder Servers.
     * @see BabyMinderClient
     */
    public BabyMinderClient getClient();
    
    /**
     * Get the BabyMinder Server instance for this CP. It may not already be active.
     * @see BabyMinderServer
     */
    public BabyMinderServer getServer();
}
