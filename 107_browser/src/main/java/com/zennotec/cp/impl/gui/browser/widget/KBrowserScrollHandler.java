/*
 * Forwards mouse press, move and release events from a KWebView to two KWebViewScrollHandler
 * instances, one named per axis, each constructed with this object.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.trolltech.qt.core.QPointF;

public class KBrowserScrollHandler {

	/** Minimum drag distance passed to the scroll handlers. */
	private static final double MIN_DRAG_DISTANCE = 0.6;

	private KWebView webView;

	private KWebViewScrollHandler verticalHandler;
	private KWebViewScrollHandler horizontalHandler;
	
	/**
	 * Package-visible; set at each initMove to the negated scroll position of the view.
	 */
	QPointF lastScrollPos;
	
	public KBrowserScrollHandler(KWebView webView) {
		this.webView = webView;
		
		// The axis handlers are created with the values 2 and 1 and a reference back to this
		// object.
		verticalHandler= new KWebViewScrollHandler(
				webView,
				2, this);
		horizontalHandler = new KWebViewScrollHandler(
				webView,
				1, this);
	}
	
	public boolean initMove(QPointF pos, QPointF lastPos) {
		lastScrollPos = new QPointF(webView.getScrollPosition().multiply(-1));
		// Both handlers are asked before the results are combined, so each sees the move even when
		// the other accepts; returns true if either accepts.
		boolean initMoveVertical = verticalHandler.initMove(pos, lastPos, null, MIN_DRAG_DISTANCE);
		boolean initMoveHorizontal = horizontalHandler.initMove(pos, lastPos, null, MIN_DRAG_DISTANCE);
		return initMoveVertical || initMoveHorizontal;
	}
	
	public void mousePressEvent(QPointF pos, QPointF lastPos) {
		verticalHandler.mousePressEvent(pos, lastPos);
		horizontalHandler.mousePressEvent(pos, lastPos);
	}

	public void mouseReleaseEvent() {
		verticalHandler.mouseReleaseEvent(false);
		horizontalHandler.mouseReleaseEvent(false);
	}

	public void mouseMoveEvent(QPointF pos, QPointF lastPos) {
		verticalHandler.mouseMoveEvent(pos, lastPos, false);
		horizontalHandler.mouseMoveEvent(pos, lastPos, false);
	}

}
