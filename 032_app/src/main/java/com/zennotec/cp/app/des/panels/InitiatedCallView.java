package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;

/**
 * This panel shows a call that was initiated from this device. Forwarding
 * the call is not available here.
 */
public class InitiatedCallView extends ReceivedCallView {

	/**
	 * Creates the initiated call panel.
	 * @param guiListener Interface for the gui.
	 * @param localizator The localizator for the current language.
	 */
	public InitiatedCallView(GUIEventListener guiListener, Localizator localizator) {
		super(guiListener, localizator);
		// forwardCall has been created by the ReceivedCallView constructor, so it can be disabled
		// here, which keeps calls started from this device from being forwarded.
		forwardCall.setEnabled(false);
	}

}
