package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Pushes the view's current bookmark list into the bookmarks panel.
 */
class KWebViewClosure14 extends QTRunnable {
	private final KWebView view;
	
	KWebViewClosure14(KWebView kWebView) {
		this.view = kWebView;
	}

	@Override
	public void safeRun() {
		this.view.bookmarksPanel.updateBookmarks(this.view.bookmarks);
	}
}
