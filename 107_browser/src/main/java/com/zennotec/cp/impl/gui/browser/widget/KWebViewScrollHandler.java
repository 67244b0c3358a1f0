/*
 * Bridges the generic kinetic scroll handler to a web view, reporting the viewport as parent size,
 * the page contents as size, and the page scroll position as a negated offset.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.basic.KScrollHandler;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;

public class KWebViewScrollHandler
extends KScrollHandler
{

 private KWebView webView;
 private KBrowserScrollHandler scrollHandler;

 public KWebViewScrollHandler(KWebView kWebView, int direction, KBrowserScrollHandler kBrowserScrollHandler) {
 super(direction);
 this.webView = kWebView;
 this.scrollHandler = kBrowserScrollHandler;
 }

 /**
  * Shifts a point by the last settled scroll offset shared with the browser scroll handler.
  */
 public QPointF mapToParent(QPointF pos) {
 return pos.clone().add(this.scrollHandler.lastScrollPos);
 }

 public QSizeF getParentSize() {
 return new QSizeF(KWebViewMetrics.getViewPortWidth(), KWebViewMetrics.getViewPortHeight());
 }

 public QSizeF getSize() {
 return new QSizeF(this.webView.getContentSize());
 }

 public double getX() {
 return -this.webView.getScrollPosition().x();
 }

 public double getY() {
 return -this.webView.getScrollPosition().y();
 }

 public void setX(double x) {
 this.webView.scrollTo((int)x, (int)this.getY());
 }

 public void setY(double y) {
 this.webView.scrollTo((int)this.getX(), (int)y);
 }

 public void kineticStopMove() {
 super.kineticStopMove();
 // After kinetic motion stops, stores the final scroll position, negated like getX/getY, as the
 // shared lastScrollPos that mapToParent adds to points.
 this.scrollHandler.lastScrollPos = new QPointF(this.webView.getScrollPosition().multiply(-1.0));
 }
}
