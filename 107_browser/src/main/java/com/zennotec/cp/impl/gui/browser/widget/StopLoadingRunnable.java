/*
 * Task that stops any page load in the view's embedded web view when run.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

class StopLoadingRunnable extends QTRunnable {
	private final KWebView view;
	
	StopLoadingRunnable(KWebView kWebView) {
		this.view = kWebView;
	}

	@Override
	public void safeRun() {
		this.view.webView.stop();
	}
}
