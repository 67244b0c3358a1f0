package com.zennotec.cp.impl.gui.wtimer.settings;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.trolltech.qt.core.QCoreApplication;

/**
 * {@link KActionAdapter} that runs a {@link Runnable} when the button is released.
 */
final class RunnableActionAdapter extends KActionAdapter
{

	final KPushButton button;
	private final Runnable actionRunnable;

	/**
	 * @param button The button to register on
	 * @param actionRunnable The action to execute
	 */
	RunnableActionAdapter(final KPushButton button, final Runnable actionRunnable)
	{
		this.button = button;
		this.actionRunnable = actionRunnable;
	}

	/**
	 * Handle long-release-events
	 */
	public void releasedLong(final KAction e)
	{
		// Long and short releases trigger the same action.
		releasedShort(e);
	}

	/**
	 * Handle short-release-events
	 */
	public void releasedShort(final KAction e)
	{
		// The reset is queued to run after the current event, so it happens after actionRunnable
		// has finished.
		QCoreApplication.invokeLater(new TransparencyResetRunnable(this));

		actionRunnable.run();
	}

}
