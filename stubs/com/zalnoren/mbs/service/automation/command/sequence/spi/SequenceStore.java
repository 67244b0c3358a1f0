/*
 * Stand-in for the maker's automation sequence store interface
 * (com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore), implemented by the
 * project's sequence manipulator; the sequence command provider reads sequences from it.
 */
package com.zalnoren.mbs.service.automation.command.sequence.spi;

import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;

public interface SequenceStore {

	/**
	 * The sequence with the given unique id; throws IllegalArgumentException when unknown.
	 */
	public SequenceInfo getSequenceInfo(String sequenceUniqId);
}
