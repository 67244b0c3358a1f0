package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Base painting delegate holding shared cell sizes, default font and background painting.
 */
public class KComponentUI {

	/**
	 * Width of a cell in the applications panel for 9 inch screen devices.
	 */
	static final int APPLICATIONS_CELL_WIDTH9 = 191;

	/**
	 * Height of a cell in the applications panel for 9 inch screen devices.
	 */
	static final int APPLICATIONS_CELL_HEIGHT9 = 49;

	/**
	 * Width of a cell in the applications panel for 12 inch screen devices.
	 */
	static final int APPLICATIONS_CELL_WIDTH12 = 244;

	/**
	 * Height of a cell in the applications panel for 12 inch screen devices.
	 */
	static final int APPLICATIONS_CELL_HEIGHT12 = 65;

	public void installDefaults(KComponent component) {
		component.font = KSkinManager.getFont("Defaults", "Font");

	}

	public void installListeners(KComponent component) {

	}

	/**
	 * Paint the component with the defined background brush. If a background
	 * image is specified it is drawn instead.
	 * 
	 * @param painter
	 *            The painter.
	 * @param component
	 *            The component to paint.
	 */
	public void paint(QPainter painter, KComponent component) {
		// Style 1 stretches the background over the bounds; style 0 centres the image unscaled;
		// any other value paints nothing.
		int drawStyle = component.getBackgroundImageDrawStyle();

		if (drawStyle == 1) {
			// Paint the standard background.
			QBrush backgroundBrush = getBackgroundBrush(component);
			QPixmap backgroundImage = null;
			if (backgroundBrush instanceof KBrush) {
				backgroundImage = ((KBrush) backgroundBrush).getPixmap();
			}

			QRectF br = component.boundingRect();

			int xx = (int) br.x();
			int yy = (int) br.y();
			int ww = (int) br.width();
			int hh = (int) br.height();

			// Without a usable image the brush itself fills the bounds.
			if (backgroundImage == null || backgroundImage.isNull()) {
				painter.fillRect(xx, yy, ww, hh, backgroundBrush);
			} else {
				// Stretch the image to the component bounds
				painter.drawPixmap(xx, yy, ww, hh, backgroundImage);
			}

			KUtils.refQObject(backgroundImage);
			KUtils.refQObject(backgroundBrush);

		} else if (drawStyle == 0) {
			// Draw the background image centered
			QBrush backgroundBrush = getBackgroundBrush(component);
			QPixmap backgroundImage = null;
			if (backgroundBrush instanceof KBrush) {
				backgroundImage = ((KBrush) backgroundBrush).getPixmap();
			}

			if (backgroundImage != null && !backgroundImage.isNull()) {
				// Centering rounds half pixels; e.g. width 101 with a 50 wide image starts at x
				// 26.
				painter.drawPixmap((int) Math.round((component.getWidth() - backgroundImage
						.width()) / 2.0),
						(int) Math.round((component.getHeight() - backgroundImage
								.height()) / 2.0), backgroundImage);
			}
			KUtils.refQObject(backgroundImage);
			KUtils.refQObject(backgroundBrush);
		}

		KUtils.refQObject(painter);
	}

	/**
	 * Depending on the enabled state of the given component, the background
	 * brush is returned.
	 * 
	 * @param component
	 *            The component to query.
	 * @return The brush to use for the component's background.
	 */
	protected QBrush getBackgroundBrush(KComponent component) {
		QBrush brush = null;

		// Disabled components fall back to the normal brush when no disabled brush is set or it is
		// NoBrush.
		if (((QGraphicsItem) component).isEnabled()) {
			brush = component.getBackgroundBrush();
		} else {
			QBrush disabledBrush = component.getDisabledBackgroundBrush();
			if (disabledBrush == null
					|| disabledBrush.equals(QBrush.NoBrush)) {
				brush = component.getBackgroundBrush();
			} else {
				brush = disabledBrush;
			}
		}
		return brush;
	}
}
