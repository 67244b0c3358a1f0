/*
 * Stand-in for the maker's automation command provider interface
 * (com.zalnoren.mbs.service.automation.command.CommandProvider), implemented by the project's
 * command providers. Providers register with a "command_type" property; the rule engine
 * (com.zalnoren.mbs.service.automation.impl) runs the command of a rule through the provider of
 * its type. A provider is also an EventHandler: registered with event topics, it runs the
 * commands of the events it gets (properties command_id and value).
 */
package com.zalnoren.mbs.service.automation.command;

import org.osgi.service.event.EventHandler;

public interface CommandProvider extends EventHandler {

	/**
	 * Runs the command with the given unique id ("appUniqId$commandId"); value is the value of the
	 * condition that fired the rule, or null.
	 */
	public void runCommand(String commandId, Object value) throws Exception;

	/**
	 * Runs the command with the given unique id without a condition value.
	 */
	public default void runCommand(String commandId) throws Exception {
		runCommand(commandId, null);
	}

	/**
	 * Milliseconds the command takes to run; a plain command runs at once.
	 */
	public default long getExecutionTime(String commandId) {
		return 0;
	}
}
