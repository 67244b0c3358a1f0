/*
 * Web view whose event handler drives kinetic scrolling from left-button presses, moves and
 * releases, keeping drag state (last point, press and move flags) in the owning view's fields. It
 * consumes double-clicks, context menus, every mouse move, and non-left presses and releases
 * before WebKit sees them.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QMouseEvent;
import com.trolltech.qt.gui.QWidget;
import com.trolltech.qt.webkit.QWebView;

class KineticScrollWebView
extends QWebView {
 final KWebView view;

 KineticScrollWebView(KWebView kWebView, QWidget qWidget) {
 super(qWidget);
 this.view = kWebView;
 }

 public boolean event(QEvent event) {
 QEvent.Type type = event.type();
 if (type.equals(QEvent.Type.MouseButtonPress)) {
 if (this.view.listener != null) {
 this.view.listener.mousePress();
 }
 // Non-left presses still notify the listener first, but are then consumed here.
 if (!((QMouseEvent)event).button().equals(Qt.MouseButton.LeftButton)) {
 event.accept();
 return true;
 }
 this.view.showScrollbars();
 QPointF pos = ((QMouseEvent)event).posF();
 if (this.view.scrollHandler != null) {
 this.view.scrollHandler.mousePressEvent(pos, pos);
 }
 this.view.last = pos;
 this.view.mousePress = true;
 this.view.initMouseMove = false;
 }
 else if (type.equals(QEvent.Type.MouseButtonRelease)) {
 if (!((QMouseEvent)event).button().equals(Qt.MouseButton.LeftButton)) {
 event.accept();
 return true;
 }
 if (this.view.listener != null) {
 this.view.listener.mouseRelease(false);
 }
 if (this.view.scrollHandler != null) {
 this.view.scrollHandler.mouseReleaseEvent();
 }
 this.view.last = ((QMouseEvent)event).posF();
 this.view.mousePress = false;
 if (this.view.hasVisibleScrollbar()) {
 this.view.scrollbarTimer.start();
 this.view.scrollControlShow = true;
 QCoreApplication.invokeLater(100, new ScrollControlShowRunnable(this));
 }
 this.view.initMouseMove = false;
 }
 else if (type.equals(QEvent.Type.MouseMove)) {
 long now = System.currentTimeMillis();
 // lastMoveEvent is refreshed only when more than 5000 ms have passed; with it set at T, moves at
 // T+3000 and T+6000 update it only at T+6000.
 if (now - this.view.lastMoveEvent > 5000) {
 this.view.lastMoveEvent = now;
 }
 QPointF pos = ((QMouseEvent)event).posF();
 if (this.view.mousePress) {
 if (this.view.scrollHandler != null) {
 // The first move of each drag asks the handler whether to scroll at all, and that answer gates
 // every later move until a press or release resets initMouseMove.
 if (!this.view.initMouseMove) {
 this.view.initMouseMove = true;
 this.view.mouseMove = this.view.scrollHandler.initMove(pos, this.view.last);
 }
 if (this.view.mouseMove) {
 this.view.scrollHandler.mouseMoveEvent(pos, this.view.last);
 }
 }
 }
 this.view.last = pos;
 return true;
 }
 else if (type.equals(QEvent.Type.MouseButtonDblClick)) {
 return true;
 }
 else if (type.equals(QEvent.Type.ContextMenu)) {
 return true;
 }
 return super.event(event);
 }
}
