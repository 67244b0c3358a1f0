package com.zennotec.cp.app.gui.util;

/**
 * An interface for a job that can be interrupted
 * 
 */
public interface InterruptableJob extends Runnable {

	/**
	 * Overriden method does the work
	 */
	public void run();
	
	/**
	 * Overridden method does the interrupting
	 */
	public void interrupt();
}
