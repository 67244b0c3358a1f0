/*
 * Task that reloads the view's embedded web page when safeRun executes.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

class ReloadRunnable extends QTRunnable {
	private final KWebView view;
	
	ReloadRunnable(KWebView kWebView) {
		this.view = kWebView;
	}

	@Override
	public void safeRun() {
		this.view.webView.reload();
	}
}
