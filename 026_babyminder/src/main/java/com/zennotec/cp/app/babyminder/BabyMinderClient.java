package com.zennotec.cp.app.babyminder;

import com.zennotec.cp.sys.bc.RemoteCP;

/**
 * The network camera control(s) for subscribe BabyMinder server panels. A Babyminder CP is serving
 * broadcast messages for controlling content of camera images on connected panels and enabling speaking
 * between ServerCP and RemoteCP microphones and speakers.
 * 
 * The subscribed BabyMinder server RemoteCPs are discovered when this Camera executes 
 * {@link #refreshSubscribedPanels()} and the camera associated with each server is accessible through
 * {@link #getServerCamera(RemoteCP)}
 * 
 * @see BabyMinderServer
 */
public interface BabyMinderClient {
	
	/**
	 * Get RemoteCPs representing BabyMinder Servers to which this BabyMinder Client is subscribed 
	 * to via this network.
	 */
	public RemoteCP [] getSubscribedPanels();

	/**
	 * Refresh subscribed RemoteCPs acting as BabyMinder servers.
	 * This also refreshes camera control for each RemoteCP representing a BabyMinder Server.
	 * @see #getSubscribedPanels() 
	 * @see #getServerCamera(RemoteCP)
	 */
	public abstract void refreshSubscribedPanels() throws Exception;
	
	/**
	 * Get the camera control for the RemoteCP representing a BabyMinder Server.
	 * @see #refreshSubscribedPanels()
	 */
	public BabyMinderCameraControl getServerCamera(RemoteCP remotePanel) throws Exception;

	/**
	 * Add {@link BabyMinderClientListener}. These listerners are informed when an unsubscribe command is received from
	 * a BabyMinder Server.
	 * @see #removeListener(BabyMinderClientListener)
	 * @see #refreshSubscribedPanels()
	 */	
	public void addListener(BabyMinderClientListener listener);
	
	/**
	 * Remove {@link BabyMinderClientListener}
	 * @see #addListener(BabyMinderClientListener)
	 * @see #refreshSubscribedPanels()
	 */	
	public void removeListener(BabyMinderClientListener listener);
}
