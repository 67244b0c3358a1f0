/*
 * Places a 589-pixel-wide browser beside a right-hand column of buttons and adds a back button
 * whose release goes to GUIEventListener.backPressed; every other button falls through to the
 * inherited dispatch.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.PComponent;

public class BrowserView extends BasicWebView implements Constants, KActionListener {
	private static final String RESOURCE_BUTTON_BACK = "Button.Back";

	protected KPushButton backButton;
	
	public BrowserView(GUIEventListener guiListener, Localizator localizator) {
		super(guiListener,localizator);
		
		this.setSize(788,346);		
		
		browserComponent.init(0);
		
		browserComponent.setBounds(0,27,589,346);

		// The column starts at x = 597 and is 191 wide, ending at 788. Buttons are 49 high on a
		// 57-pixel pitch, giving y = 27, 84, 141 and 198, with progress at 255 and back at 297, so
		// 297 + 49 = 346 reaches the bottom of the panel.
		backwardButton.setBounds(597,27,191,49);
		
		forwardButton.setBounds(597,84,191,49);
		
		homeButton.setBounds(597,141,191,49);
		
		reloadButton.setBounds(597,198,191,49);
		
		progress.setLocation(597,255);

		backButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_BACK),false,true);		
		backButton.setBounds(597,297,191,49);
		backButton.addKActionListener(this);
		this.add(backButton);
	}

	/**
	 * Releases the back button first, then lets the base class release the shared controls.
	 */
	public void dispose() {
		if (backButton != null) {
			backButton.dispose();
			backButton = null;
		}
		super.dispose();
	}

	protected void buttonPressed(KAction action) {
		PComponent button = action.getSource();

		if (button == backButton) {
			guiListener.backPressed();
		} else {
			super.buttonPressed(action);
		}
	}	
}
