/*
 * Task carrying a zoom factor captured at construction and applying it later through the view's
 * zoom0 method.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

class ZoomRunnable extends QTRunnable {
	private final KWebView view;
	private final double zoomFactor;
	
	ZoomRunnable(KWebView kWebView, double zFactor) {
		this.view = kWebView;
		this.zoomFactor = zFactor;
	}

	@Override
	public void safeRun() {
		this.view.zoom0(this.zoomFactor);
	}
}
