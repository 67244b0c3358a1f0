/*
 * Builds the list's fixed header row from caller-supplied components, in reverse order for RTL.
 * Each component gets header backgrounds and a common row height. Cell widths either come from
 * custom proportions, scaled to the header's width in setCustomWidths, or follow the list columns
 * in setCellsSize, where spanned columns are merged. Once custom widths are given, column widths
 * are ignored.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KListRowUI;
import com.zennotec.cp.app.gui.basic.ui.KListSecondHeaderUI;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.List;

/**
 * Graphics component shows the header (non scrollable) with special custom
 * components.
 */
public class KListSecondHeader extends KCellPanel {

	private KList list;
	private KListSecondHeaderUI compUI;
	private int[] widths;
	private boolean useCustomWidths;

	public KListSecondHeader(KList list, KScrollableComponent[] headerComps,
			int[] widths) {
		super(1, false);

		this.list = list;
		int buttonsHeight = KListRowUI.getRowHeight(list.getRenderer().hasSize3());

		for (int i = 0; i < headerComps.length; i++) {
			// In RTL the components are added last to first.
			KScrollableComponent comp = headerComps[list.isRTL() ? headerComps.length
					- 1 - i
					: i];

			if (comp instanceof KPushButton) {
				((KPushButton) comp).setTransparent(false);
			}

			int height = (int) comp.getHeight();
			comp.setBackgroundBrush(compUI.getBG(height));
			comp.setDisabledBackgroundBrush(compUI.getBG(height));
			comp.setPressedBackgroundBrush(compUI.getPressedBG(height));

			// Every component gets the same height, based on the renderer's row size.
			comp.setHeight(buttonsHeight); // force one size for all components
			add(comp);
		}

		// custom cells widths
		if (widths != null && widths.length != 0) {

			// RTL? widths should be in reverse order
			if (list.isRTL()) {
				// RTL uses a reversed copy; otherwise the caller's array is kept and later scaled
				// in place.
				this.widths = new int[widths.length];

				for (int i = 0; i < widths.length; i++) {
					this.widths[i] = widths[widths.length - 1 - i];
				}

			} else {
				this.widths = widths;
			}

			useCustomWidths = true;
			setCustomWidths();
		}
	}

	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		event.ignore();
	}

	void setCustomWidths() {

		if (useCustomWidths) {
			// Widths are treated as proportions. For 1,1,1 at 200 px each becomes 67, the sum is
			// 201, and the last becomes 66.
			double listWidth = boundingRect.width();

			// Does nothing until the header has a real width.
			if (listWidth > 1) {
				double totalWidth = 0;
				double realWidth = 0;

				// adjust with list width
				for (int i = 0; i < widths.length; i++) { // compute total first
					totalWidth += widths[i];
				}

				for (int i = 0; i < widths.length; i++) {
					widths[i] = (int) Math.round(listWidth
							* (((double) widths[i]) / totalWidth));
					realWidth += widths[i];
				}

				// add remaining width to the last column
				widths[widths.length - 1] += listWidth - realWidth;

				super.setCellsSize(widths);
				repaint();
			}
		}
	}

	public int[] getCellsSize() {
		return widths;
	}

	@Override
	public void setCellsSize(int[] cellWidths) {

		// check for custom widths on construction
		if (useCustomWidths)
			return;

		int columnIndex = 0;
		int span = 0;
		widths = new int[cellWidths.length];
		List components = getChildren();

		// Merges spanned columns: for 50,30,20 with a span of 2 on the first header cell, the
		// cells become 80 and 20. Unfilled trailing entries stay 0.
		for (int col = 0; col < list.getColumnsCount(); col++) {
			if (span > 0) {
				span--;
			} else {
				widths[columnIndex] = cellWidths[col];

				int columnSpan = list.getRenderer().getSecondHeaderSpan(
						columnIndex);
				if (columnSpan > 1) {
					span += (columnSpan - 1);

					for (int i = 1; i < columnSpan; i++) {
						widths[columnIndex] += cellWidths[col + i];
					}
				}

				// keep header visible?
				((KComponent) components.get(columnIndex)).setVisible(widths[columnIndex] > 1);

				columnIndex++;
			}
		}

		super.setCellsSize(widths);
		repaint();
	}

	@Override
	public KComponentUI getComponentUI() {
		// The UI object is created on first request and then reused.
		if (compUI == null)
			compUI = new KListSecondHeaderUI();
		return compUI;
	}

	@Override
	protected void release() {
		super.release();
		list = null;
	}
}
