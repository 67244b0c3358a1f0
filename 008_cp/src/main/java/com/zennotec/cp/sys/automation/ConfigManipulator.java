package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Stores named configuration nodes and keeps a global time factor.
 */
public interface ConfigManipulator {
	// The property name used for the evaluation of 'SEND_ON_CHANGE_ONLY' mode.
	public final static String PROP_SEND_ON_CHANGE_ONLY = "SEND_ON_CHANGE_ONLY";
		
	public void setConfig(ConfigNode node, String name);

	public void removeConfig(String name);

	/**
	 * Set global time factor.
	 * 
	 * @param timeFactor - the speed of the time
	 * (global for this manipulator), ms/s
	 */
	public void setTimeFactor(int timeFactor);

	/**
	 * Get the global time factor, in ms/s.
	 * @return the time factor
	 */
	public int getTimeFactor();

}
