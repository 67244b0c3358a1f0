/*
 * Turns user interface actions into calls on the browser wrapper (back, forward, reload, scroll
 * position) or on the ViewManager (opening pages, home, fullscreen and autofit switching). Actions
 * that need the wrapper are ignored until setBrowserWrapper supplies a non-null wrapper.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.sys.browser.BrowserWrapper;

public class GUIEventListener {
	/**
	 * Stays null until setBrowserWrapper is called; passing null turns the wrapper actions off
	 * again.
	 */
	private BrowserWrapper browser;
	private final ViewManager manager;
	
	public GUIEventListener(ViewManager manager) {
		this.manager = manager;
	}
	
	public void openPage(BookmarkItem bookmark) {
	    // The app state is configured before the bookmark's page is opened.
	    manager.configAppState();
	    manager.openPage(bookmark, false);
	}
	
	public void backwardPerformed() {
		if (browser != null) {
			browser.goBackward();
		}
	}
	
	public void forwardPerformed() {
		if (browser != null) {
			browser.goForward();
		}
	}
	
	public void goToHome() {
		manager.openHomePage();
	}
	
	public void reloadPage() {
		if (browser != null) {
			browser.reload();
		}
	}
	
	public void backPressed() {
		manager.backPressed();
	}
	
	public void setBrowserWrapper(BrowserWrapper browser) {
		this.browser = browser;
	}
	
	/**
	 * The position is passed on unchanged as the top of the viewed content.
	 */
	public void viewPositionChanged(int viewPosition) {
		if (browser != null) {
			browser.setViewedContentTopPos(viewPosition);
		}
	}
	
	public void switchFromFullscreen() {
	    manager.switchFromFullscreen();
	}
	
	public void switchToFullscreen() {
	    manager.switchToFullscreen();
	}
	
	public void switchAutofitState() {
	    manager.switchAutofitState();
	}
}
