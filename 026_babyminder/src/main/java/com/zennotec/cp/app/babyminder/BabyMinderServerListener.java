package com.zennotec.cp.app.babyminder;

/**
 * Callback for {@link BabyMinderServer} events.
 * e.g. microphone setting change.
 */
public interface BabyMinderServerListener {

	/**
	 * Local microphone settings have changed.
	 * @param level		New microphone level
	 * @param muted		New muted state
	 */
	public void localMicLevelChanged(int level, boolean muted);

}
