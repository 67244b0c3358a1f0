/*
 * Lays out an 800x480 full-screen browser: the browser fills the top 431 pixels, and a 49-pixel
 * strip below holds the four navigation buttons as icon-only controls plus the progress bar.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;
import com.zennotec.cp.app.gui.image.ImageManager;

public class BrowserFullScreenWithControlsView extends BasicWebView implements Constants {
	public BrowserFullScreenWithControlsView(GUIEventListener guiListener, Localizator localizator) {
		super(guiListener,localizator);
		
		this.setSize(800,480);		
		
		// Passes 1 to the browser's init, where each view subclass passes its own value.
		browserComponent.init(1);
		
		// 431 + 49 = 480, so the browser and the bottom strip together fill the panel height.
		browserComponent.setBounds(0,0,800,431);						
		
		backwardButton.setText("");
		backwardButton.setIcons("10_applicationfunctions-CP_APP","CP_CF_APP_forth");
		// Buttons are 126 pixels wide at x = 0, 126, 252 and 378; the progress control takes the
		// remaining 296 pixels, from x = 504 to 800.
		backwardButton.setBounds(0,431,126,49);
		
		forwardButton.setText("");				
		forwardButton.setIcons("10_applicationfunctions-CP_APP","CP_CF_APP_backward");
		forwardButton.setBounds(126,431,126,49);		
		
		homeButton.setText("");
		homeButton.setIcons("10_applicationfunctions-CP_APP","CP_CF_APP_home");
		homeButton.setBounds(252,431,126,49);
		
		reloadButton.setText("");	
		reloadButton.setIcons("10_applicationfunctions-CP_APP","CP_CF_APP_refresh");
		reloadButton.setBounds(378,431,126,49);
		
		progress.setBounds(504,431,296,49);
		progress.setBackgroundImage(ImageManager.getImage("CP_CF","def","CP_CF6.4.1-app"));			
	}	
}
