/*
 * Reuses the BrowserView layout but detaches the back button from the panel; the field stays set,
 * so dispose still releases it.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;

public class RSSBrowserView extends BrowserView {
	public RSSBrowserView(GUIEventListener guiListener, Localizator localizator) {
		super(guiListener,localizator);
		
		this.remove(backButton);
	} 
}
