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
	 * The state of the sequence: 0 never run, 1 running, 2 ended or interrupted, 3 paused.
	 */
	public int getState(String sequenceId);

	/**
	 * A disabled sequence does not run; disabling a running sequence interrupts it.
	 */
	public void enableSequence(String sequenceId, boolean enabled);

	/**
	 * Milliseconds until the running or paused sequence ends; 0 when it does not run.
	 */
	public long getRemainingTime(String sequenceId);

	/**
	 * Runs the steps of the sequence at once, without their delays.
	 */
	public void quickRun(String sequenceId) throws Exception;
}
