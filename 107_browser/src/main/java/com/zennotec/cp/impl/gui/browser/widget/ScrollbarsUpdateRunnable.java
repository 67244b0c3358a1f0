/*
 * Applies a content size and scroll position captured when the task was created to both
 * scrollbars, then enables the scroll-control buttons by the same rules as the live position
 * update.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QSize;

class ScrollbarsUpdateRunnable extends QTRunnable {
	private final QSize size;
	private final QPoint pos;
	private final KWebView view;
	
	ScrollbarsUpdateRunnable(KWebView kWebView, QSize cSize, QPoint sPos) {
		this.view = kWebView;
		this.size = cSize;
		this.pos = sPos;
	}

	@Override
	public void safeRun() {
		this.view.vScrollBar.setContentSize(this.size.height());
		this.view.vScrollBar.setContentOffset(this.pos.y());
		this.view.hScrollBar.setContentSize(this.size.width());
		this.view.hScrollBar.setContentOffset(this.pos.x());
		if (this.view.scrollControl != null) {
			this.view.scrollControl.setButtonEnabled(0, !this.view.autofit && this.pos.x() > 0
					&& this.size.width() > this.view.viewportSize.width());
			this.view.scrollControl.setButtonEnabled(1, !this.view.autofit
					&& this.pos.x() + this.view.viewportSize.width() < this.size.width());
			// Buttons 2 and 3 are vertical and ignore autofit; with viewport height 480, content
			// height 480 and y 0, both are disabled because nothing is out of view.
			this.view.scrollControl.setButtonEnabled(2, this.pos.y() > 0
					&& this.size.height() > this.view.viewportSize.height());
			this.view.scrollControl.setButtonEnabled(3, this.pos.y() + this.view.viewportSize.height() < this.size
					.height());
		}
	}
}
