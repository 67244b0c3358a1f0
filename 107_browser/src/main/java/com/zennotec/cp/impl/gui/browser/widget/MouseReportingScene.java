/*
 * Scene that reports every mouse press and release to the browser listener before handling it, and
 * consumes right-button events so they never reach the base scene.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

class MouseReportingScene
extends KScene {
 private final BrowserListener listener;
 private final KWebView view;

 MouseReportingScene(KWebView kWebView, QRectF qRectF, BrowserListener browserListener) {
 super(qRectF);
 this.view = kWebView;
 this.listener = browserListener;
 }

 protected void init(QRectF bounds) {
 // Set before super.init so the base initialization already sees this scene as not a CP scene.
 super.isCPScene = false;
 super.init(bounds);
 }

 /**
  * Returns true unconditionally for this scene.
  */
 protected boolean isFWStarted() {
 return true;
 }

 protected void mousePressEvent(QGraphicsSceneMouseEvent event) {
 if (this.listener != null) {
 this.listener.mousePress();
 }
 // Right-button events are accepted and dropped, but the listener has already been notified.
 if (event.button().equals(Qt.MouseButton.RightButton)) {
 event.accept();
 return;
 }
 super.mousePressEvent(event);
 KUtils.refQObject(event);
 }

 protected void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
 if (this.listener != null) {
 this.listener.mouseRelease(false);
 }
 if (event.button().equals(Qt.MouseButton.RightButton)) {
 event.accept();
 return;
 }
 super.mouseReleaseEvent(event);
 KUtils.refQObject(event);
 }
}
