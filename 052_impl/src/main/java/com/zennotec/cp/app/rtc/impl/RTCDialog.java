package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.gui.additional.KDialog;

/**
 * Dialog belonging to a full screen view.
 */
class RTCDialog extends KDialog {

	/**
	 * Held only as a back reference to the owning view.
	 */
	private final RTCFullScreenView fullScreenView;

	/**
	 * @param view owning full screen view
	 * @param title dialog title
	 */
	RTCDialog(RTCFullScreenView view, String title) {
		super(title);
		// Stored but never read in this class.
		this.fullScreenView = view;
	}

}
