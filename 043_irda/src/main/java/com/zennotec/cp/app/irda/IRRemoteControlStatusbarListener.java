package com.zennotec.cp.app.irda;

/**
 * 
 * This interface defines the events accessed in the remote control status bar
 * 
 */
public interface IRRemoteControlStatusbarListener {
	
	/**
	 * Updates the status bar
	 * 
	 * @param show
	 */
	public void updateStatusBar(boolean show);
}
