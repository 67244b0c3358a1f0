package com.zennotec.cp.app.babyminder;

import com.zennotec.cp.sys.bc.ActivePanelsCallback;

/**
 * The BabyMinder Server interface.
 * A Babyminder CP is normally located physically under the control of the child being minded.
 * This CP usually has a camera and is always receiving all communictaion broadcasted for it. During
 * this normal operation the lcoal camera and microphone can be sent out to other panels for streaming
 * video and audio to be monitored away from the camera CP. The child on the other panel can also talk
 * to the person monitoring at the remote panel using speakers and microphones interfaces at both panels.
 * 
 * To access the BabyMinder Server for monitoring CPs acting as a BabyMinderClient, a given remote panel
 * must be subscribed the BabyMinder Server and the communications channel between the panels established
 * from the remote panel by receiving network camera images and speaking from the remote panels microphone
 * speaker to the microphone and speaker connected to the BabyMinder Server.
 * 
 * @see BabyMinderClient
 * @see BabyMinderClientListener
 * @see BabyMinderCommunicator
 * @see BabyMinderManager
 */
public interface BabyMinderServer {

	/**
	 * Start monitoring.
	 * Enable local camera response to motion or sound and re-broadcast of the triggered events.
	 */
	public void startMonitoring();
	
	/**
	 * Stop monitoring.
	 * disable local camera response to motion or sound and re-broadcast of the triggered events.
	 */
	public void stopMonitoring();
	
	/**
	 * Check if the camera control is currently monitoring.
	 * Enabled camera control response to motion or sound and re-broadcast of the triggered events.
	 * @see #startMonitoring()
	 * @see #stopMonitoring()
	 */
	public boolean isMonitoring();
	
	/**
	 * Set the local threshold setting.
	 * This also updates all subscribed BabyMinder Clients cameras for the new settings; however if
	 * local physical knobs are used to change the settings this is not reflected in subscribed
	 * BabyMinder Clients.
	 * @param threshold	0 to 100 (most sensitive)
	 */
	public void setLocalThreshold(int threshold);

	/**
	 * Search for Active Panels known to the active BabyMinder Communicator.
	 * This does not discover all active panels on the network, but only those that have
	 * been in contact with this BabyMinder Communictor via broadcase messages since the
	 * Baby Minder Communicator were activated.
	 * 
	 * Each discovered panel is notified to the {@link ActivePanelsCallback}.
	 * 
	 * @param callback		Callback to get found panels. The search is aborted on a false
	 * 						return value.
	 * @see ActivePanelsCallback
	 */
	public void searchActivePanels(ActivePanelsCallback callback) throws Exception;
	
	/**
	 * Subscribe to one or all remote CPs on the network.
	 * The discovered remote CPs GUIDs are use as the destination for some or all camera network communications.
	 */
	public void subscribe(String cpid) throws Exception;
	
	/**
	 * Un-subscribe from one remote CPs on the network.
	 * The discovered remote CPs GUIDs are no longer used as the destination for any camera network communications.
	 */
	public void unsubscribe(String cpid) throws Exception;
	
	/**
	 * Subscribe to remote CPs on the network.
	 * The discovered remote CPs GUIDs are use as the destination for some or all camera network communications.
	 */
	public void subscribePanels(String [] cpids) throws Exception;

	/**
	 * Un-subscribe from all remote CPs on the network.
	 * The discovered remote CPs GUIDs are no longer used as the destination for any camera network communications.
	 */
	public void unsubscribeAll() throws Exception;

	/**
	 * Change the local microphone capture level.
	 * @param 	level	0 to 100
	 */
	public void setMicLevel(int level) throws Exception;

	/**
	 * Change muted state of the local microphone.
	 * @param 	yes		True to mute local microphone.
	 */
	public void setMicMuted(boolean yes) throws Exception;

	/**
	 * Get the local microphone capture level.
	 */
	public int getMicLevel() throws Exception;

	/**
	 * Get muted state of the local microphone.
	 */
	public boolean isMicMuted() throws Exception;
	
	/**
	 * Add a {@link BabyMinderServerListener}
	 * @see #removeListener(BabyMinderServerListener)
	 */
	public void addListener(BabyMinderServerListener listener);

	/**
	 * Remove a {@link BabyMinderServerListener}
	 * @see #addListener(BabyMinderServerListener)
	 */
	public void removeListener(BabyMinderServerListener listener);
	
}
