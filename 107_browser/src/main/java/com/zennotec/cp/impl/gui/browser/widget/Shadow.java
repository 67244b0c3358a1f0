/*
 * Renders a vertical gradient once into an off-screen pixmap at construction and then copies that
 * pixmap onto the widget on every repaint, so painting never rebuilds the gradient. The size comes
 * from the metrics bounds at construction, and the pixmap keeps that size afterwards.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLinearGradient;
import com.trolltech.qt.gui.QPaintEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

/**
 * Provides a vertical shadow effect below a widget.
 * Designed to be embedded in the browser widget
 */
public class Shadow extends QWidget {

	private QPixmap pixmap;

	public Shadow(QWidget parent) {
		super(parent);
		final QRect bounds = KWebViewMetrics.getShadowBounds();
		this.setGeometry(bounds);
		// The gradient runs from y 0 to height minus 1 with x held at 0, so the colour changes
		// only from top to bottom. It reads this.height(), so setGeometry must come first.
		QLinearGradient gr = KSkinManager.getLinearGradient("SelectionList", "Shadow Bottom", 0, 0, 0, this.height() - 1);
		pixmap = new QPixmap(this.width(), this.height());
		pixmap.fill(QColor.transparent);
		QBrush background = new QBrush(gr);
		QPainter painter = new QPainter();
        painter.begin(pixmap);
        painter.fillRect(0, 0, this.width(), this.height(), background);
        painter.end();
        ((QtJambiObject) painter).dispose();
	}

	@Override
	protected void paintEvent(QPaintEvent event) {
		super.paintEvent(event);
		QPainter painter = new QPainter(this);
		painter.drawPixmap(0, 0, pixmap);
		painter.end();
		KUtils.refQObject(pixmap);
	}

}
