package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.appmodel.InterruptableJob;

/**
 * Interface to notify of events.
 */
public interface MieleActionListener {

	/**
	 * Handles a Button that was pushes on the details screen
	 * @param URL
	 * @param name
	 */
	void actionButton(String URL, String name);

	/**
	 * Starts a longer running job while a wait dialog with the info message is shown.
	 * @param interruptableJob
	 * @param timeout
	 * @param title label
	 * @param info label
	 */
	public void jobWaitDialog(InterruptableJob interruptableJob, int timeout, String title, String info);

}
