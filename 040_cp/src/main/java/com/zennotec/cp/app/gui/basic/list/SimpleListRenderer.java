/*
 * Draws each list entry, cast to String, in a single label that spans whatever column bounds it is
 * given, using the list's selection colours for selected rows. The constructor fixes the list's
 * cell height at 22, and setColumnSize reads that height back for the label's bounds.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.list.PList;

/**
 * Simple list cell renderer which shows a single simple text label.
 */
public class SimpleListRenderer extends BaseRenderer {

	private final static int ROW_HEIGHT = 22;

	protected KList list;
	protected KLabel label;

	public SimpleListRenderer(KList list) {
		this.list = list;
		list.setCellHeight(ROW_HEIGHT);
		setBackground(list.getSelectionBackground());
		label.setFont(list.getFont());
	}
	
	public void updateUI() {
		super.updateUI();
		label = new KLabel(null, null, 2);
		add(label);
	}
	
	/**
	 * Every column reports 0 both here and as its minimum width.
	 */
	public int getColumnWidth(int column) {
		return 0;
	}

	public int getColumnMinWidth(int column) {
		return 0;
	}

	public void setColumnSize(int column, int x, int width) {
		label.setBounds(x, 0, width, list.getFixedCellHeight());
	}

	public PComponent getListCellRendererComponent(PList list, Object cellValue, int index,
			boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);

		label.setText((String) cellValue);
		label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		
		return this;
	}
}
