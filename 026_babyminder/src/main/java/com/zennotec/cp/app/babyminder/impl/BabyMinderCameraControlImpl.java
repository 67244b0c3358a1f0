/*
 * Wraps the camera control of one RemoteCP acting as a BabyMinder Server and adds speaking and
 * remote microphone control over broadcast messages. Camera calls are passed straight to the
 * wrapped NetworkCameraControl, while speaking and microphone calls are sent as commands through
 * the client with this panel's friendly name added. Replies come back on the result topic: a
 * request method registers this object as a broadcast listener, sends its command and waits on
 * syncObj, and broadcastMessageReceived stores the reply and wakes it. The cached microphone level
 * and muted state are also updated by client mic-change events, and destroy must be the last call
 * made.
 */
package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.babyminder.BabyMinderCameraControl;
import com.zennotec.cp.app.babyminder.BabyMinderClientListener;
import com.zennotec.cp.app.babyminder.BabyMinderCommunicator;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.util.ArrayList;
import java.util.Properties;

/**
 * @see BabyMinderCameraControl
 */
public class BabyMinderCameraControlImpl implements BabyMinderCameraControl, BroadcastListener, BabyMinderClientListener {

	/** The log level used for this manager.  */
	public static final int LOG_LEVEL = 5;

	/**
	 * Cleared by destroy, so a null client marks this instance as destroyed and makes further
	 * destroy calls return early.
	 */
	private BabyMinderClientImpl client = null;
	private RemoteCP panel = null;
	private NetworkCameraControl cameraControl = null;
	/**
	 * Cached server microphone state, written by the mic info reply, by client mic-change events
	 * and by the setters; the getters only read this cache.
	 */
	private int remoteMicLevel; 
	private boolean remoteMicMuted; 
	/**
	 * Result code from the start speaking reply, or null while none has arrived; "0" means
	 * success.
	 */
	private String commandResultCode = null;
	/**
	 * Monitor used for both request waits, so either reply type wakes whichever request is
	 * waiting.
	 */
	private Object syncObj = new Object();
	/**
	 * Set before the start command is sent, so stopSpeaking still sends the stop command if the
	 * server never replies.
	 */
	private boolean speaking = false;

	/**
	 * Constructor
	 * @param client			The babyminder client
	 * @param panel				The panel to control
	 * @param cameraControl		The underlying camera control
	 */
	public BabyMinderCameraControlImpl(BabyMinderClientImpl client, RemoteCP panel, NetworkCameraControl cameraControl) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Create camera control for panel "+panel);
		}
		
		this.client = client;
		this.panel = panel;
		this.cameraControl = cameraControl;
		
		// get the microphone setting for the remote client once
		getRemoteMicrophoneSettings();
		// Registered after the first settings query so later mic-change events from the client
		// keep the cache current.
		client.addListener(this);
	}
	

	/**
	 *  BroadcastListener callbacl handler
	 */
	public void broadcastMessageReceived(BroadcastEvent event) {
		String ip = event.getSenderAddress(); //remote ip address
		String cmd = event.getCommand();

		try {
			// Only start speaking and mic info replies are handled; other commands on the result
			// topic are ignored, as are replies the client judges not meant for this panel.
			if (cmd.equals(BabyMinderCommunicator.START_SPEAKING_COMMAND)) {
				// result of the start speaking request
				if (client.isForMyPanel(event)) {
					String result = event.getProperty(BabyMinderCommunicatorImpl.RESULT_CODE_KEY);
					if (Logger.isDebugOn(LOG_LEVEL)) {
						Logger.debug(LOG_LEVEL,"Server["+ip+"] Result from start speaking command: "+result);
					}
					// Stored before notifyAll so the waiting startSpeaking finds the code once it
					// wakes.
					commandResultCode = result;
					synchronized (syncObj) {
						syncObj.notifyAll();
					}
				}
			}
			else if (cmd.equals(BabyMinderCommunicator.REMOTE_MIC_INFO_COMMAND)) {
				if (client.isForMyPanel(event)) {
					// A missing or non-numeric level throws NumberFormatException, which is logged
					// below, and the muted value is then not updated. A muted value other than
					// "true" (ignoring case), including a missing one, is read as false.
					remoteMicLevel= Integer.parseInt(event.getProperty("level"));
					remoteMicMuted= new Boolean(event.getProperty("muted"));
					if (Logger.isDebugOn(LOG_LEVEL)) {
						Logger.debug(LOG_LEVEL,"Server["+ip+"] Result from remote mic info ("+remoteMicLevel+","+remoteMicMuted+")");
					}
					synchronized (syncObj) {
						syncObj.notifyAll();
					}
				}
			} 
		} catch (Exception e) {
			Logger.error("[BabyMinderCameraControl] Failed to proccess broadcast event: "+event+". Reason: "+e.getMessage(),e);
		}
	}

	/**
	 * Returning the result topic makes the replies to this object's commands arrive in
	 * broadcastMessageReceived.
	 */
	public String getTopic() {
		return BabyMinderCommunicator.RESULT_BROADCAST_TOPIC;
	}

	public void destroy() {
		if (client==null) {
			return;
		}
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Destory camera control");
		}
		client.removeListener(this);
		// A failed stop command is ignored so that teardown still removes both references.
		try {
			stopSpeaking();
		} catch (Exception e) {
		}
		client=null;
		cameraControl=null;
	}

	
	/**
	 * Synchronized so that only one start request per instance waits for a reply at a time.
	 */
	public synchronized void startSpeaking() throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Start speaking");
		}
		// Cleared so a result left over from an earlier request is not taken as this request's
		// reply.
		commandResultCode=null;
		speaking=true;
		client.addBroadcastListener(this);

		try {
			// Ask the server to start speaking; the reply carries the result code
			broadcastMessage(BabyMinderCommunicator.START_SPEAKING_COMMAND,null);
		} catch (Exception e) {
			// no broadcast, dont get response
			client.removeBroadcastListener(this);
			throw e;
		}
		
		try {
			// Wait for Server to come back with a result. Dont block other command for too long.
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"Wait for server replay");
			}
			long stime = System.currentTimeMillis();
			try {
				synchronized (syncObj) {
					// The wait ends after 5000 ms or when any handled reply arrives, whichever is
					// first.
					syncObj.wait(5000); // in case server is blocked on this we dont want to fail hard so wait longer.
				}
			} catch (InterruptedException ie) {
				// Dont care
			}
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"After wait server replay for "+(System.currentTimeMillis()-stime)+" mils");
			}
			// Null here means no start reply arrived. A stop command is sent in case the server
			// acted on the start but its reply was lost.
			if (commandResultCode==null) {
				// In case server processed the message but the reply was lost. Stop speaking
				try {
					stopSpeaking();
				} catch (Exception e) {
				}
				throw new Exception("Speaking with "+panel+" FAILED. Server not replay.");
			}
			// Any code other than "0", for example "1", is reported as a server error.
			if (!commandResultCode.equals("0")) {
				throw new Exception("Speaking with "+panel+" FAILED. Server replay ERROR.");
			}
		} finally {
			// client is checked before use because destroy sets it to null.
			if (client!=null) {
				client.removeBroadcastListener(this);
			}
		}
	}
	
	public void stopSpeaking() throws Exception {
		// Returns without sending anything unless a start was attempted. speaking is cleared only
		// after the broadcast succeeds, so a failed stop can be retried.
		if (!speaking) {
			return;
		}
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Stop speaking");
		}
		broadcastMessage(BabyMinderCommunicator.STOP_SPEAKING_COMMAND,null);
		speaking=false;
	}

	public void setRemoteMicLevel(int level) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Set remote mic level("+level+")");
		}
		// The cache is updated before sending, so getRemoteMicLevel reports the new value even if
		// the broadcast throws. For example, level 40 is sent as the string "40".
		remoteMicLevel = level;
		Properties props = new Properties();
		props.put("level", ""+level);
		broadcastMessage(BabyMinderCommunicator.SET_REMOTE_MIC_LEVEL_COMMAND, props);
	}

	public void setRemoteMicMuted(boolean yes) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Set remote mic muted("+yes+")");
		}
		remoteMicMuted = yes;
		Properties props = new Properties();
		props.put("muted", ""+yes);
		broadcastMessage(BabyMinderCommunicator.SET_REMOTE_MIC_MUTED_COMMAND, props);
	}
	
	/**
	 * Returns the cached value without asking the server, so it may lag behind knob changes the
	 * server has not broadcast.
	 */
	public int getRemoteMicLevel() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Get remote mic level("+remoteMicLevel+")");
		}
		return remoteMicLevel;
	}

	
	public boolean isRemoteMicMuted() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] Get remote mic muted("+remoteMicMuted+")");
		}
		return remoteMicMuted;
	}

	// NCC methods
	public void addConnectionStatusListener(ConnectionStatusListener listener) {
		cameraControl.addConnectionStatusListener(listener);
	}

	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
		cameraControl.removeConnectionStatusListener(listener);
	}

	public int getStatus() {
		return cameraControl.getStatus();
	}

	public byte[] captureSnapshot() throws NetworkCameraException {
		return cameraControl.captureSnapshot();
	}

	public String getVideoURL() throws NetworkCameraException {
		return cameraControl.getVideoURL();
	}

	public String getVideoURL(boolean mute) throws NetworkCameraException {
		return cameraControl.getVideoURL(mute);
	}

	public void stopTransmitting() throws NetworkCameraException {
		cameraControl.stopTransmitting();
	}

	public void stepUp() throws NetworkCameraException {
		cameraControl.stepUp();
	}

	public void stepDown() throws NetworkCameraException {
		cameraControl.stepDown();
	}

	public void stepLeft() throws NetworkCameraException {
		cameraControl.stepLeft();
	}

	public void stepRight() throws NetworkCameraException {
		cameraControl.stepRight();
	}

	public void zoomIn() throws NetworkCameraException {
		cameraControl.zoomIn();
	}

	public void zoomOut() throws NetworkCameraException {
		cameraControl.zoomOut();
	}

	public boolean hasPTZ() throws NetworkCameraException {
		return cameraControl.hasPTZ();
	}

	public ArrayList listProfiles() throws NetworkCameraException {
		return cameraControl.listProfiles();
	}

	public String getCurrentProfile() throws NetworkCameraException {
		return cameraControl.getCurrentProfile();
	}

	public void setCurrentProfile(String profile) throws NetworkCameraException {
		cameraControl.setCurrentProfile(profile);
	}

	public ArrayList listResolutions() throws NetworkCameraException {
		return cameraControl.listResolutions();
	}

	public String getCurrentResolution() throws NetworkCameraException {
		return cameraControl.getCurrentResolution();
	}

	public void setCurrentResolution(String resolution) throws NetworkCameraException {
		cameraControl.setCurrentResolution(resolution);
	}

	public void setPreferedResolution(String resolution) throws NetworkCameraException {
		cameraControl.setPreferedResolution(resolution);
	}


	// BabyMinderClientListener

	public void panelTriggered(RemoteCP panel) {
	}

	public void remoteMicLevelChanged(RemoteCP panel, int level, boolean muted) {
		// Client events cover every subscribed server, so only events whose IP matches this panel
		// update the cache.
		if (panel.getIp().equals(this.panel.getIp())) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"["+panel.getIp()+"] microphone changed ("+level+","+muted+")");
			}
			remoteMicLevel=level;
			remoteMicMuted=muted;
		}
	}

	public void unsubscribed(RemoteCP panel) {
	}

	// Private methods
	
	private void broadcastMessage(String cmd, Properties props) throws Exception  {
		// Adds this panel's friendly name as the receiver field; a properties object passed in by
		// the caller is changed in place.
		if (props==null) {
			props = new Properties();
		}
		props.put("panel",panel.getFriendlyName());
		client.broadcastMessage(cmd, props);
	}

	/**
	 * Makes one blocking request for the server's microphone settings, waiting up to 500 ms. If no
	 * reply arrives, level and muted keep their defaults of 0 and false. The listener is removed
	 * in finally whether or not the broadcast succeeds.
	 */
	private void getRemoteMicrophoneSettings() {
		
		// Add listener to get the camera remote microphone settings
		client.addBroadcastListener(this);
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"Request remote microphone sttings to "+panel);
			}
			// Ask the server for its microphone settings
			broadcastMessage(BabyMinderCommunicator.REMOTE_MIC_INFO_COMMAND,null);
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"Wait for server replay");
			}
			try {
				synchronized (syncObj) {
					syncObj.wait(500);
				}
			} catch (InterruptedException ie) {
				// Dont care
			}
		} catch (Exception e) {
			Logger.error("Failed to get remote microphone sttings to "+panel, e);
		} finally {
			client.removeBroadcastListener(this);
		}
	}
	
}
