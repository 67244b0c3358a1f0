/*
 * Delayed task, posted 100 ms after a left-button release, that reveals the scroll control and
 * restarts scrollbarTimer only if scrollControlShow is still set.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;

class ScrollControlShowRunnable extends QTRunnable {
	private final KineticScrollWebView parent;

	ScrollControlShowRunnable(KineticScrollWebView kWebViewVar) {
		this.parent = kWebViewVar;
	}

	@Override
	public void safeRun() {
		if (this.parent.view.scrollControlShow && this.parent.view.scrollControl != null) {
			// Notifies the listener only when the control is about to become visible.
			if (this.parent.view.listener != null && !this.parent.view.scrollControl.isVisible()) {
				this.parent.view.listener.mouseRelease(true);
			}
			this.parent.view.showScrollbars();
			this.parent.view.scrollControl.show();
			this.parent.view.scrollbarTimer.start();
		}
	}
}
