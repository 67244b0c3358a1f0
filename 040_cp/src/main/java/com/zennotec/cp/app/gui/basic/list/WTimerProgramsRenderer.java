/*
 * Renders Object[] rows of a name String and a Boolean flag as a word-wrapped label and a check
 * box. A single RendererButtonListener reports back to actionPerformed, and setColumnSize gives it
 * the check-box icon's rectangle. On an action, the selected row's flag is flipped in place and
 * the row is repainted. fireListActionSelectionChanged is then called with the row, column 1 and
 * the new value. updateUI must run before layout or rendering, since it creates the children and
 * measures the icon.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

/**
 * List cell renderer for Programs of Wall-Timer.
 */
public class WTimerProgramsRenderer extends BaseRenderer implements ActionListener {

	private final static int COLUMN_NAME = 0;
	private final static int COLUMN_ISACTIVE = 1;

	private final static int COLUMN_NAME_MIN_WIDTH = 280;
	private final static int COLUMN_ISACTIVE_MIN_WIDTH = 70;

	private KLabel name;
	private KCheckBox isActive;
	private RendererButtonListener isActiveListener;
	
	private int checkBoxIconWidth, checkBoxIconHeight;

	private KList list;
	private ListModel listModel;
	private int nameWidth;

	public WTimerProgramsRenderer(KList list) {
		this.list = list;
		listModel = list.getModel();
		isActiveListener = new RendererButtonListener(this, list);
		isActiveListener.addActionListener(this);
	}
	
	/**
	 * Creates new children on each call; the icon size read here feeds getColumnWidth and the
	 * centring in setColumnSize.
	 */
	public void updateUI() {
		super.updateUI();
		name = new KLabel();
		name.setFont(font);
		name.setForeground(foreground);
		name.setHorizontalAlignment(2);
		name.setWordwrap(true);

		isActive = new KCheckBox();
		isActive.setText(null);
		isActive.setHorizontalAlignment(0);
		Image icon = isActive.getIcon();
		checkBoxIconWidth = icon.getWidth();
		checkBoxIconHeight = icon.getHeight();

		add(name);
		add(isActive);
	}

	public void dispose() {
		isActiveListener.removeActionListener(this);
		isActiveListener.dispose();
		super.dispose();
	}

	public void resetContents(ListDataEvent e) {
		nameWidth = 0;
	}

	/**
	 * Keeps the widest name text seen since resetContents cleared it to 0.
	 */
	protected void checkColumnsWidth(Object[] row) {
		nameWidth = Math.max(nameWidth, font.getStringWidth((String) row[COLUMN_NAME]));
	}

	public int getColumnWidth(int column) {
		return (column == COLUMN_NAME) ? nameWidth : checkBoxIconWidth;
	}

	public int getColumnMinWidth(int column) {
		return (column == COLUMN_NAME) ? COLUMN_NAME_MIN_WIDTH 
				   					   : COLUMN_ISACTIVE_MIN_WIDTH;
	}

	public void setColumnSize(int column, int x, int width) {
		if (column == COLUMN_NAME) {
			name.setBounds(x, 0, width, 49);
		} else {
			// Centres the icon and passes inclusive corners: x 300, width 70 and a 20-wide icon
			// give x1 325 and x2 344.
			int x1 = x + (width - checkBoxIconWidth) / 2;
			int x2 = x1 + checkBoxIconWidth - 1;
			int y1 = (49 - checkBoxIconHeight) / 2 - 1;
			int y2 = y1 + checkBoxIconHeight - 1;
			
			isActiveListener.setX1X2Y1Y2(x1, x2, y1, y2);
			isActive.setBounds(x, 0, width, 49);
		}
	}

	public PComponent getListCellRendererComponent(PList list, Object cellValue, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (cellValue instanceof String) {
			return this;
		}
		super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
	
		Object[] data = (Object[]) cellValue;
		name.setText((String) data[COLUMN_NAME]);
		isActive.setSelected(((Boolean) data[COLUMN_ISACTIVE]).booleanValue());

		return this;
	}

	public void actionPerformed(ActionEvent e) {
		// No action command is checked, so any event from the listener toggles the active flag of
		// the selected row; no selection (-1) or a String entry does nothing.
		int row = list.getSelectedIndex();
		if (row == -1) {
			return;
		}

		Object dataObj = listModel.elementAt(row);
		if (dataObj instanceof String) {
			return;
		}
		Object[] data = (Object[]) dataObj;

		boolean value = !((Boolean) data[COLUMN_ISACTIVE]).booleanValue();
		data[COLUMN_ISACTIVE] = value ? Boolean.TRUE : Boolean.FALSE; 

		Rectangle bounds = list.getCellBounds(row, row);
		list.repaint(bounds);
		Rectangle.recycle(bounds);

		fireListActionSelectionChanged(list, row, COLUMN_ISACTIVE, value);
	}
	
	/**
	 * Every column index except the check-box column reports as sortable.
	 */
	public boolean isSortable(int index) {
		return index != COLUMN_ISACTIVE;
	}

}
