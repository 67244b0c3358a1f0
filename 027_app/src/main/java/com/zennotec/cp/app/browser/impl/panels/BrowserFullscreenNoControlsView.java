/*
 * Makes the browser fill the whole 800x480 panel and removes all four navigation buttons and the
 * progress control from the panel.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;

public class BrowserFullscreenNoControlsView extends BasicWebView implements Constants {
	public BrowserFullscreenNoControlsView(GUIEventListener guiListener, Localizator localizator) {
		super(guiListener,localizator);
		
		this.setSize(800,480);		
		
		browserComponent.init(2);
		
		browserComponent.setBounds(0,0,800,480);	
		
		// The controls are only detached: their fields stay set, so inherited setters still reach
		// them and dispose still releases them.
		this.remove(backwardButton);
		this.remove(forwardButton);
		this.remove(homeButton);
		this.remove(reloadButton);
		this.remove(progress);
	}	
}
