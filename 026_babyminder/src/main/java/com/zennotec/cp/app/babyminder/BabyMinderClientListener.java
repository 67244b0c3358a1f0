package com.zennotec.cp.app.babyminder;

import com.zennotec.cp.sys.bc.RemoteCP;

/**
 * Listener for {@link BabyMinderClient} events.
 *
 */
public interface BabyMinderClientListener {

	/**
	 * RemoteCP has been triggered.
	 * This should only happen for RemoteCP events from BabyMinder Servers subscribed to by this
	 * BabyMinde Client.
	 * @param panel
	 */
	public void panelTriggered(RemoteCP panel);

	/**
	 * RemoteCP microphone settings have changed.
	 * This should only happen for RemoteCP events from BabyMinder Servers subscribed to by this
	 * BabyMinde Client.
	 * @param panel		The remote panel
	 * @param level		New microphone level
	 * @param muted		New muted state
	 */
	public void remoteMicLevelChanged(RemoteCP panel, int level, boolean muted);

	/**
	 * {@link BabyMinderServer} has sent a command for us to unsubscribe from it.
	 * Unsubscribe was done automatically before calling here.
	 * This should only happen for RemoteCP events from BabyMinder Servers subscribed to by this
	 * BabyMinde Client.
	 * @param panel	The remote panel
	 */
	public void unsubscribed(RemoteCP panel);
}
