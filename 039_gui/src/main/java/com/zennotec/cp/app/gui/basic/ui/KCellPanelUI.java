/*
 * Paints a cell panel's background and then its vertical separators. With no explicit separator
 * positions, they come from the visible children's widths, mirrored for right-to-left. Otherwise
 * one separator is drawn at each given x.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;

import java.util.List;

public class KCellPanelUI extends KPanelUI {

	/**
	 * Separator colours are looked up from the skin once per UI instance.
	 */
	private final QColor color1 = KSkinManager.getColor("ControlFrame",
			"Separator 1");

	private final QColor color2 = KSkinManager.getColor("ControlFrame",
			"Separator 2");

	/** {@inheritDoc} */
	@Override
	public void paint(QPainter painter, KComponent comp) {
		super.paint(painter, comp);

		KCellPanel panel = (KCellPanel) comp;

		if (panel.isSeparatorsVisible()) {
			List children = panel.getChildren();
			int childrenSize = children.size();
			KComponent child;

			int separatorY1 = 0;
			// Separators span the full component height, from row 0 to the last pixel row.
			int separatorY2 = (int) comp.getHeight() - 1;
			int separatorX = 0;

			int vSeparators[] = panel.getVSeparators();

			if (vSeparators == null || vSeparators.length == 0) {
				// In right-to-left mode each separator goes after a child's width, at its right
				// edge. In left-to-right mode it goes before the child, at its left edge.
				if (comp.isRTL()) {
					for (int i = 0; i < childrenSize; i++) {
						child = (KComponent) children.get(i);
						if (child.isVisible()) {
							separatorX += child.getWidth();

							// A separator is drawn only for the last child or when the next child
							// is visible. For example, widths 100 and 80 give x = 100 and 182
							// here.
							if ((i == childrenSize - 1)
									|| (((KComponent) children.get(i + 1))
											.isVisible())) {
								KControlPanelUI.paintVSeparator(painter,
										separatorX, separatorY1, separatorY2,
										color1, color2);
							}
							separatorX += 2;
						}
					}
				} else {
					for (int i = 0; i < childrenSize; i++) {
						child = (KComponent) children.get(i);
						if (child.isVisible()) {
							if ((i == childrenSize - 1)
									|| (((KComponent) children.get(i + 1))
											.isVisible())) {
								KControlPanelUI.paintVSeparator(painter,
										separatorX, separatorY1, separatorY2,
										color1, color2);
							}
							// Each visible child advances x by its width plus a 2-pixel separator;
							// widths 100 and 80 give separators at 0 and 102. The compound
							// assignment narrows the double sum back to int.
							separatorX += 2.0 + child.getWidth();
						}
					}
				}

			} else {
				// Explicit separator positions take precedence over the children layout
				for (int i = 0; i < vSeparators.length; i++) {
					separatorX = vSeparators[i];

					KControlPanelUI.paintVSeparator(painter, separatorX,
							separatorY1, separatorY2, color1, color2);
				}
			}
		}
	}
}
