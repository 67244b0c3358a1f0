/*
 * Holds one sequence's command steps and behaviour value as filled in by the sequence manipulator,
 * and reads any other property straight from the sequence's config node, which must be set before
 * getProperty is used.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;

public class SequenceInfoImpl implements BjeSequenceInfo {
	private ConfigNode		cn;
	private CommandInfo[]	commands;
	private int			behaviour;
	
	
	public CommandInfo[] getCommands() {
		return commands;
	}
	
	
	public void setCommands(CommandInfo[] commands) {
		this.commands = commands;
	}
	
	
	public int getBehavior() {
		return behaviour;
	}
	
	
	public void setBehaviour(int sequenceParam) {
		behaviour = sequenceParam;
	}
	
	
	protected void setConfigNode(ConfigNode cn) {
		this.cn = cn;
	}
	
	
	public Object getProperty(String name) {
		return cn.getProperty(name);
	}
}
