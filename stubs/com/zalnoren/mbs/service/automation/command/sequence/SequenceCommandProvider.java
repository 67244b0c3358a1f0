/*
 * Stand-in for the maker's sequence command provider
 * (com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider): the command
 * provider of type "sequence" that runs the sequences of the registered SequenceStores step by
 * step. Implemented by com.zalnoren.mbs.service.automation.impl.SequenceCommandProviderImpl.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

import com.zalnoren.mbs.service.automation.command.CommandProvider;

public interface SequenceCommandProvider extends CommandProvider {

	/**
	 * The sequence with the given unique id ("appUniqId$sequenceId"), or null.
	 */
	public SequenceInfo getSequenceInfo(String sequenceId);

	/**
	 * 1 while the sequence runs, 2 when it is stopped.
	 */
	public int getState(String sequenceId);

	/**
	 * Milliseconds until the running sequence ends, 0 when it is stopped.
	 */
	public long getRemainingTime(String sequenceId);
}
