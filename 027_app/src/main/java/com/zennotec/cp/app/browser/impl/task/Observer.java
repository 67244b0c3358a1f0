/*
 * Receives the result of each network subtask the manager executes.
 */
package com.zennotec.cp.app.browser.impl.task;

public interface Observer {

	void taskFinished(NetworkSubtask subtask, boolean isSuccess);

}
