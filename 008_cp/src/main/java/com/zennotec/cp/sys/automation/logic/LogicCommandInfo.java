package com.zennotec.cp.sys.automation.logic;

/**
 * Command produced by a logic scheme, with change tracking across iterations.
 */
public interface LogicCommandInfo {
	/**
	 * Returns the value of the issued command
	 */
	public Object getValue();
	/**
	 * Return true if command is changed after previous iteration
	 */
	public boolean isChanged();
	/**
	 * Returns the command name
	 */
	public String getCommand();
}
