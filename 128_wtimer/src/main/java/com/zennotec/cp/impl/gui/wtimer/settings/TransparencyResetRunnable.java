package com.zennotec.cp.impl.gui.wtimer.settings;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * {@link QTRunnable} that sets the transparency flag of its {@link RunnableActionAdapter#button} to false.
 */
class TransparencyResetRunnable extends QTRunnable
{

	private final RunnableActionAdapter adapter;

	/**
	 * Constructor with {@link RunnableActionAdapter}.
	 * 
	 * @param adapter The {@link RunnableActionAdapter}.
	 */
	TransparencyResetRunnable(RunnableActionAdapter adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * {@link QTRunnable#safeRun()}
	 */
	public void safeRun()
	{
		// The flag is reset through the adapter's button, so this runnable serves whichever button
		// the adapter was built for.
		adapter.button.setTransparent(false);
	}

}
