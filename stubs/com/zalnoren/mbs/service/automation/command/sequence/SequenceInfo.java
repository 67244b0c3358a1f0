/*
 * Stand-in for the maker's automation sequence description
 * (com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo), extended by the project's
 * BjeSequenceInfo.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

public interface SequenceInfo {

	/**
	 * The steps of the sequence, in order.
	 */
	public CommandInfo[] getCommands();

	public int getBehavior();
}
