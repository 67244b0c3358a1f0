/*
 * Deferred task that pushes the view's current bookmarks list into its bookmarks panel when run.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

class BookmarksUpdateRunnable extends QTRunnable {
	private final KWebView view;
	
	BookmarksUpdateRunnable(KWebView kWebView) {
		this.view = kWebView;
	}

	@Override
	public void safeRun() {
		this.view.bookmarksPanel.updateBookmarks(this.view.bookmarks);
	}
}
