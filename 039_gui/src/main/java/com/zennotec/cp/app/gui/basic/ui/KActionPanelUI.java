/*
 * Paints an action panel in two steps: the control-panel look comes first from the superclass,
 * then a pressed overlay. The overlay is drawn only while the panel is pressed and has a pressed
 * background brush.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPainter;

public class KActionPanelUI extends KControlPanelUI {

	/** {@inheritDoc} */
	@Override
	public void paint(QPainter painter, KComponent comp) {
		super.paint(painter, comp);

		KActionPanel panel = (KActionPanel) comp;

		if (panel.isPressed()) {
			QBrush pressedBackgroundBrush = panel.getPressedBackgroundBrush();
			if (pressedBackgroundBrush != null) {
				QRectF bounds = comp.boundingRect();
				// With a function line colour set, the fill starts below the function line so it
				// stays visible; for example, line height 4 and bounds height 50 fill from y 4
				// with height 46.
				int flHeight = panel.getFunctionLineColor() == null ? 0
						: panel.getFunctionLineHeight();
				painter.fillRect((int) bounds.x(), flHeight,
						(int) bounds.width(), (int) bounds.height()
								- flHeight, pressedBackgroundBrush);
				KUtils.refQObject(bounds);
			}
		}
	}
}
