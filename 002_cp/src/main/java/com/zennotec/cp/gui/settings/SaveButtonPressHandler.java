package com.zennotec.cp.gui.settings;

/**
 * Classes implementing this interface provide a handler for "Save" button
 * pressing.
 */

public interface SaveButtonPressHandler {
	/**
	 * Throwing SaveError signals that the save did not complete; the message describes the
	 * failure.
	 */
	public void onSaveButtonPressed() throws SaveError;
}
