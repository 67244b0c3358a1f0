/*
 * Sequence info that adds three integer kind constants and lookup of properties by name.
 */
package com.zennotec.cp.sys.automation;

import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;

public interface BjeSequenceInfo extends SequenceInfo {
	
	public final static int DEFAULT = 1;
	public final static int WRITE_PROTECTED = 2;
	public final static int SUBSCENE = 3;

	public Object getProperty(String name);

}
