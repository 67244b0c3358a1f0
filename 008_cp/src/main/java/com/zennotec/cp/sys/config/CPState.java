package com.zennotec.cp.sys.config;

/**
 * Configurables that provides runtime state information should implements CPState interface
 */
public interface CPState {

	/**
	 * @return app type
	 */
	public String getType();

	/**
	 * @return app id
	 */
	public int getInstanceId();
	
	/**
	 * @return the state node
	 */
	public StateNode getState();
}
