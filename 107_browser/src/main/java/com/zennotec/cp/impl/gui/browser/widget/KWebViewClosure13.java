package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Stops loading of the current page.
 */
class KWebViewClosure13 extends QTRunnable {
	private final KWebView view;
	
	KWebViewClosure13(KWebView kWebView) {
		this.view = kWebView;
	}

	@Override
	public void safeRun() {
		this.view.webView.stop();
	}
}
