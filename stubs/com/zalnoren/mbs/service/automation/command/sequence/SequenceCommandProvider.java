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
	 * The state of the sequence: 0 when it is idle, 1 while its steps run.
	 */
	public int getState(String sequenceId);
}
