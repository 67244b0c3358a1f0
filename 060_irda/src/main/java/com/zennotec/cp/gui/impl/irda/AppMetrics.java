/*
 * Computes page-relative layout rectangles for the IR remote control page from the shared grid
 * metrics in GUIConstants, shifting every grid position down by the page title height so content
 * starts below the title.
 */
package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.gui.GUIConstants;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;

public class AppMetrics {

	public static QSizeF getListSize() {
		return GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, GUIConstants.getLastCellColumn());
	}
	
	public static QRectF getListBounds() {
		QSizeF s = getListSize();
		
		return new QRectF(0, GUIConstants.getPageTitleSize().height(), s.width(), s.height());
	}
	
	public static QRectF getResetButtonBounds() {
		// The reset button takes the single cell one row above the teach-in button in the last
		// column, so the two stack in that column.
		final QPointF p = GUIConstants.getCellLocation(GUIConstants.getLastCellRow() - 1, GUIConstants.getLastCellColumn());
		final QSizeF cellSize = GUIConstants.getCellSize(1, 1);
		return new QRectF(p.x(), p.y() + GUIConstants.getPageTitleSize().height(), cellSize.width(), cellSize.height());
	}

	public static QRectF getTeachInButtonBounds() {
		QPointF p = GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), GUIConstants.getLastCellColumn());
		QSizeF cellSize = GUIConstants.getCellSize(1, 1);
		return new QRectF(p.x(), p.y() + GUIConstants.getPageTitleSize().height(), cellSize.width(), cellSize.height());
	}
}
