package com.zennotec.cp.impl.gui.shell;

import com.trolltech.qt.core.QEvent;

/**
 * In-common definition of a custom event for the shell.
 */
class CustomEvent extends QEvent {

	/**
	 * Creates a CustomEvent.
	 */
	public CustomEvent() {
		// Every shell CustomEvent uses the same event type number, so handlers must use the
		// subclass to tell events apart.
		super(Type.resolve(1234));
	}
}
