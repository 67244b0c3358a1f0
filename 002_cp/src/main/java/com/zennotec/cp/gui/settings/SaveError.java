/*
 * Checked exception with a message, thrown by SaveButtonPressHandler.onSaveButtonPressed.
 */
package com.zennotec.cp.gui.settings;

public class SaveError extends Exception {
    private static final long serialVersionUID = 1L;

	public SaveError(String message) {
		super(message);
	}

}
