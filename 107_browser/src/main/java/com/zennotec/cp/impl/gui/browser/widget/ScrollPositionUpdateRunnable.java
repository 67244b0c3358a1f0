/*
 * Re-reads a frame's live scroll position and content size, moves both scrollbars' offsets to
 * match, and recomputes which of the four scroll-control buttons are enabled.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.webkit.QWebFrame;

class ScrollPositionUpdateRunnable extends QTRunnable {
	private final KWebView view;
	private final QWebFrame webFrame;
	
	ScrollPositionUpdateRunnable(KWebView kWebView, QWebFrame wFrame) {
		this.view = kWebView;
		this.webFrame = wFrame;
	}

	@Override
	public void safeRun() {
		QPoint pos = this.webFrame.scrollPosition();
		QSize size = this.webFrame.contentsSize();
		this.view.vScrollBar.setContentOffset(pos.y());
		this.view.vScrollBar.update();
		this.view.hScrollBar.setContentOffset(pos.x());
		this.view.hScrollBar.update();
		if (this.view.scrollControl != null) {
			// Buttons 0 and 1 cover the horizontal directions and stay disabled under autofit;
			// with viewport width 800, content 1200 and x 400, button 0 is enabled and button 1 is
			// not, since 400+800 is not below 1200.
			this.view.scrollControl.setButtonEnabled(0, !this.view.autofit && pos.x() > 0
					&& size.width() > this.view.viewportSize.width());
			this.view.scrollControl.setButtonEnabled(1, !this.view.autofit
					&& pos.x() + this.view.viewportSize.width() < size.width());
			this.view.scrollControl.setButtonEnabled(2, pos.y() > 0 && size.height() > this.view.viewportSize.height());
			this.view.scrollControl.setButtonEnabled(3, pos.y() + this.view.viewportSize.height() < size.height());
		}
	}
}
