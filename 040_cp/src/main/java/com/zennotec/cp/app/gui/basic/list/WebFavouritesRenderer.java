/*
 * Renders each web favourite as an icon, a word-wrapped title and two check boxes for auto-fit and
 * full screen, and toggles those flags when their boxes are clicked. Each row is an Object array
 * whose slots match the column numbers: an Image, a String title and two Booleans, while String
 * entries are left alone. setColumnSize tells two RendererButtonListener objects where each check
 * box icon lies. They report clicks by action command to actionPerformed, which flips the flag,
 * repaints the row and fires a selection-changed notice. updateUI creates the children and must
 * run before layout, measuring or rendering.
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

public class WebFavouritesRenderer extends BaseRenderer implements
		ActionListener {

	/**
	 * Column numbers double as slot indexes into each row array.
	 */
	private static final int COLUMN_ICON = 0;

	private static final int COLUMN_NAME = 1;

	private static final int COLUMN_AUTOFIT = 2;

	private static final int COLUMN_FULLSCREEN = 3;

	private static final int COLUMN_ICON_MIN_WIDTH = 32;

	private static final int COLUMN_NAME_MIN_WIDTH = 250;

	private static final int COLUMN_AUTOFIT_MIN_WIDTH = 32;

	private static final int COLUMN_FULLSCREEN_MIN_WIDTH = 32;

	private static final String COMMAND_FULLSCREEN = "fullscreen";

	private static final String COMMAND_AUTOFIT = "autofit";

	private KList list;

	private ListModel listModel;

	private RendererButtonListener fullscreenListener;

	private RendererButtonListener autofitListener;

	private KLabel icon;

	private KLabel title;

	private KCheckBox isFullscreen;

	private KCheckBox isAutofit;

	private int nameWidth;

	private int checkBoxIconWidth;

	private int checkBoxIconHeight;

	public WebFavouritesRenderer(KList list) {
		this.list = list;
		listModel = list.getModel();
		fullscreenListener = new RendererButtonListener(this, list);
		fullscreenListener.addActionListener(this);
		fullscreenListener.setActionCommand(COMMAND_FULLSCREEN);
		autofitListener = new RendererButtonListener(this, list);
		autofitListener.addActionListener(this);
		autofitListener.setActionCommand(COMMAND_AUTOFIT);
	}

	/**
	 * The local Image named icon hides the icon label field for the rest of this method. Its size,
	 * taken from the full-screen box, also shapes the auto-fit hit rectangle. nameWidth starts
	 * over at 0 on every rebuild.
	 */
	public void updateUI() {
		super.updateUI();
		icon = createLabel();
		icon.setHorizontalAlignment(0);
		icon.setBackgroundImageDrawStyle(5);
		add(icon);
		title = createLabel();
		title.setWordwrap(true);
		add(title);
		isFullscreen = new KCheckBox();
		isFullscreen.setText(null);
		isFullscreen.setHorizontalAlignment(0);
		Image icon = isFullscreen.getIcon();
		checkBoxIconWidth = icon.getWidth();
		checkBoxIconHeight = icon.getHeight();
		add(isFullscreen);
		isAutofit = new KCheckBox();
		isAutofit.setText(null);
		isAutofit.setHorizontalAlignment(0);
		add(isAutofit);
		nameWidth = 0;
	}

	private KLabel createLabel() {
		KLabel label = new KLabel((String) null);
		label.setHorizontalAlignment(2);
		label.setFont(super.font);
		return label;
	}

	/**
	 * Uses the title label's font, so updateUI must have created title.
	 */
	protected void checkColumnsWidth(Object[] row) {
		nameWidth = Math.max(nameWidth, title.getFont().getStringWidth(
				(String) row[COLUMN_NAME]));
	}

	public void dispose() {
		icon.dispose();
		title.dispose();
		isFullscreen.dispose();
		isAutofit.dispose();
		super.dispose();
	}

	public void resetContents(ListDataEvent e) {
		nameWidth = 0;
	}

	public boolean isFirstColumnWithIcons() {
		return true;
	}

	public boolean isLastColumnWithIcons() {
		return false;
	}

	/**
	 * Column 1 is COLUMN_NAME, the title.
	 */
	public int getWordwrappedColumn() {
		return 1;
	}

	/**
	 * Icon and both check box columns report the fixed 32, not the measured check box width.
	 * Unknown columns throw here, while getColumnMinWidth returns 0 for them.
	 */
	public int getColumnWidth(int column) {
		switch (column) {
		case COLUMN_ICON:
			return COLUMN_ICON_MIN_WIDTH;
		case COLUMN_NAME:
			return nameWidth;
		case COLUMN_AUTOFIT:
			return COLUMN_ICON_MIN_WIDTH;
		case COLUMN_FULLSCREEN:
			return COLUMN_ICON_MIN_WIDTH;
		default:
			throw new IllegalArgumentException("EmailList: not valid column "
					+ column);
		}
	}

	public int getColumnMinWidth(int column) {
		switch (column) {
		case COLUMN_ICON:
			return COLUMN_ICON_MIN_WIDTH;
		case COLUMN_NAME:
			return COLUMN_NAME_MIN_WIDTH;
		case COLUMN_AUTOFIT:
			return COLUMN_AUTOFIT_MIN_WIDTH;
		case COLUMN_FULLSCREEN:
			return COLUMN_FULLSCREEN_MIN_WIDTH;
		default:
			return 0;
		}
	}

	/**
	 * The icon label is always 32 by 32 at y 9 whatever width is offered. For a check box column
	 * at x 100, width 40, with a 16 by 16 icon: x1 = 112, x2 = 127, y1 = 15, y2 = 30.
	 */
	public void setColumnSize(int column, int x, int width) {
		switch (column) {
		case COLUMN_ICON:
			icon.setBounds(x, 9, COLUMN_ICON_MIN_WIDTH, 32);
			break;
		case COLUMN_NAME:
			title.setBounds(x, 0, width, 49);
			break;
		case COLUMN_AUTOFIT: {
			int x1 = x + (width - checkBoxIconWidth) / 2;
			int x2 = x1 + checkBoxIconWidth - 1;
			int y1 = (49 - checkBoxIconHeight) / 2 - 1;
			int y2 = y1 + checkBoxIconHeight - 1;
			autofitListener.setX1X2Y1Y2(x1, x2, y1, y2);
			isAutofit.setBounds(x, 0, width, 49);
			break;
		}
		case COLUMN_FULLSCREEN: {
			int x1 = x + (width - checkBoxIconWidth) / 2;
			int x2 = x1 + checkBoxIconWidth - 1;
			int y1 = (49 - checkBoxIconHeight) / 2 - 1;
			int y2 = y1 + checkBoxIconHeight - 1;
			fullscreenListener.setX1X2Y1Y2(x1, x2, y1, y2);
			isFullscreen.setBounds(x, 0, width, 49);
			break;
		}
		}
	}

	public boolean isSortable(int index) {
		return index == COLUMN_NAME;
	}

	/**
	 * Each slot is cast, so a non-String row must hold an Image, a String and two non-null
	 * Booleans.
	 */
	public PComponent getListCellRendererComponent(PList list,
			Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
		if (cellValue instanceof String) {
			return this;
		}
		super.getListCellRendererComponent(list, cellValue, index, isSelected,
				cellHasFocus);
		Object[] data = (Object[]) cellValue;
		icon.setBackgroundImage((Image) data[COLUMN_ICON]);
		title.setText((String) data[COLUMN_NAME]);
		isAutofit.setSelected(((Boolean) data[COLUMN_AUTOFIT]).booleanValue());
		isFullscreen.setSelected(((Boolean) data[COLUMN_FULLSCREEN])
				.booleanValue());
		return this;
	}

	/**
	 * Any command other than autofit counts as full screen. If column 2 of row 3 holds FALSE, it
	 * becomes Boolean.TRUE in place, the row is repainted and fireListActionSelectionChanged(list,
	 * 3, 2, true) follows.
	 */
	public void actionPerformed(ActionEvent e) {
		int row = list.getSelectedIndex();
		if (row == -1) {
			return;
		}
		Object dataObj = listModel.elementAt(row);
		if (dataObj instanceof String) {
			return;
		}
		Object[] data = (Object[]) dataObj;
		int column = (COMMAND_AUTOFIT.equals(e.getActionCommand())) ? COLUMN_AUTOFIT
				: COLUMN_FULLSCREEN;
		boolean value = !((Boolean) data[column]).booleanValue();
		data[column] = (value) ? Boolean.TRUE : Boolean.FALSE;
		Rectangle bounds = list.getCellBounds(row, row);
		list.repaint(bounds);
		Rectangle.recycle(bounds);
		fireListActionSelectionChanged(list, row, column, value);
	}

}
