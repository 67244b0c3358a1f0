/*
 * Renders WProgram entries as two-column KList rows: a file-name component showing the program
 * name and a checkbox for its active flag. Both cells are sized to the column width minus the
 * inter-column inset on each side. updateCellComponent refreshes only the checkbox, so the name
 * cell keeps the text it was created with.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.wtimer.WProgram;

public class ProgramListRenderer extends KListRenderer {

	@Override
	public boolean hasShadowEffect() {
		return false;
	}

	@Override
	public boolean hasRoundedEdges() {
		return false;
	}

	@Override
	public KScrollableComponent getCellComponent(KList list, Object element, int column) {
		WProgram program = (WProgram) element;
		KComponent component = null;
		// Example: a column 200 wide with an inset of 5 gives a cell width of 190.
		int width = (int) ((KComponent) list.getColumn(column)).getWidth() - getInsetBetweenColumns() - getInsetBetweenColumns();
		if (column == 0) {
			component = new FileNameComponent(program.getName(), null, true, width);
			component.setWidth(width);
		} else if (column == 1) {
			KCheckBox checkbox = new KCheckBox();
			checkbox.setWidth(width);
			checkbox.setChecked(program.isActive());
			((KPushButton) checkbox).setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			((KPushButton) checkbox).setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = checkbox;
		}
		// Columns other than 0 and 1 yield null.
		return (KScrollableComponent) component;
	}

	@Override
	public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
		if (column == 1) {
			KCheckBox checkbox = (KCheckBox) component;
			checkbox.setChecked(((WProgram)element).isActive());
		}
	}

	@Override
	public int getInsetBetweenColumns() {
		return super.COLUMN_INSETS.left;
	}
}
