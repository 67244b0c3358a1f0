package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.Logger;

import org.osgi.framework.BundleContext;

/**
 * Logger of the dialogs package: sound messages go to the sound manager level, dialog errors to
 * the dialog manager level.
 */
class LoggerEx extends Logger {

	/**
	 * Private because only the static helpers are used.
	 */
	private LoggerEx(BundleContext bc) {
		super(bc);
	}

	static boolean isSoundDebugOn() {
		return Logger.isDebugOn(SOUND_MANAGER_LEVEL);
	}

	static void debugSound(String msg) {
		// The one-argument forms log without a throwable.
		debugSound(msg, null);
	}

	static void debugSound(String msg, Throwable t) {
		Logger.debug(msg, t, SOUND_MANAGER_LEVEL);
	}

	static void errorSound(String msg) {
		errorSound(msg, null);
	}

	static void errorSound(String msg, Throwable t) {
		Logger.error(msg, t, SOUND_MANAGER_LEVEL);
	}

	static void errorDialog(String msg, Throwable t) {
		Logger.error(msg, t, DIALOG_MANAGER_LEVEL);
	}
}
