package com.zennotec.cp.sys.config;

/**
 * Configurables that provides runtime state information should implements CPState interface
 */
public interface CPState {
	
	/**
	 * @return the state node
	 */
	public StateNode getState();
}
