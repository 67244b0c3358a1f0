/*
 * Stand-in for the maker's automation sequence step
 * (com.zalnoren.mbs.service.automation.command.sequence.CommandInfo): one command of a sequence,
 * run through the command provider of its type after its delay.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

public interface CommandInfo {

	public String getId();

	public String getType();

	/**
	 * Milliseconds to wait after the previous step before this one runs.
	 */
	public long getDelay();

	public void setDelay(long delay);

	/**
	 * Milliseconds (System.currentTimeMillis) at which the step was made.
	 */
	public long getStartTime();
}
