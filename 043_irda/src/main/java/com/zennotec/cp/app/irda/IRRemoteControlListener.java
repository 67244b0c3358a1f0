package com.zennotec.cp.app.irda;

/**
 * 
 * This interface defines the events accessed in the remote control
 * 
 */
public interface IRRemoteControlListener {
	
	/**
	 * Sets the given function
	 * 
	 * @param function
	 */
	public void setFunction(IRFunction function);

	/**
	 * Stops the timer
	 */
	public void stopTimer();
	
	/**
	 * Highlights the given function
	 * 
	 * @param function
	 */
	public void setHighlightedFunction(IRFunction function);
}
