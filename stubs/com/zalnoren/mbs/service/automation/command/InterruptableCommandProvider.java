/*
 * Stand-in for the maker's interruptable command provider interface
 * (com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider): a command provider
 * whose running commands can be interrupted, paused and resumed. Implemented by
 * com.zalnoren.mbs.service.automation.impl.SequenceCommandProviderImpl.
 */
package com.zalnoren.mbs.service.automation.command;

public interface InterruptableCommandProvider extends CommandProvider {

	/**
	 * Stops the running command with the given unique id; its steps not yet run are dropped.
	 */
	public void interrupt(String commandId) throws Exception;

	public void pause(String commandId) throws Exception;

	/**
	 * Goes on with a paused command where it was paused.
	 */
	public void resume(String commandId) throws Exception;
}
