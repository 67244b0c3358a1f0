/*
 * Paints a panel by running the base painter first and then overlaying two optional decorations: a
 * coloured strip across the top and a watermark anchored to the bottom-right corner.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KPanelUI extends KComponentUI
{
	public void paint(QPainter painter, KComponent comp)
	{
        super.paint(painter, comp);

		KPanel field = (KPanel)comp;
		
		QColor funcLineColor = field.getFunctionLineColor();
		int functionHeight = field.getFunctionLineHeight();
		
		// The strip is drawn only when a colour is set and its height is positive. It spans the
		// full width from y 0.
		if(funcLineColor != null && functionHeight > 0)
		{
			painter.fillRect(0, 0,
                            (int)comp.getWidth(), functionHeight,
							funcLineColor);

			KUtils.refQObject(funcLineColor);
		}

		QPixmap watermark = field.getWatermark();
		if(watermark != null)
		{
			// The watermark's right and bottom edges line up with the panel's edges.
			painter.drawPixmap(
                    (int)field.getWidth() - watermark.width(), (int)field.getHeight() - watermark.height(),
                    watermark);
			
			KUtils.refQObject(watermark);
		}
	}
}
