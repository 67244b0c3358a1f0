/*
 * Renders each timer-validity row as a word-wrapped name followed by three radio buttons (inside,
 * outside and not related) and turns clicks on those buttons into edits of the row data. A row is
 * an Object array holding a String name and a Byte validity, and plain String entries are neither
 * filled in nor edited. setColumnSize tells each of three RendererButtonListener objects where its
 * radio icon sits, and actionPerformed maps the listener's action command back to a Byte stored in
 * the selected row. updateUI must build the child components before any layout or rendering call.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

public class WTimerValiditiesRenderer extends BaseRenderer implements
		ActionListener {

	private static final int COLUMN_NAME = 0;

	private static final int COLUMN_INSIDE = 1;

	private static final int COLUMN_OUTSIDE = 2;

	private static final int COLUMN_NOTRELATED = 3;

	private static final int DATA_INDEX_NAME = 0;

	private static final int DATA_INDEX_VALIDITY = 1;

	/**
	 * Validity codes kept in slot DATA_INDEX_VALIDITY of a row; rendering switches on them and
	 * editing writes the matching shared Byte objects below.
	 */
	private static final byte INSIDE = 1;

	private static final byte OUTSIDE = 2;

	private static final byte NOT_RELATED = 0;

	private static Byte INSIDE_BYTE = new Byte(INSIDE);

	private static Byte OUTSIDE_BYTE = new Byte(OUTSIDE);

	private static Byte NOT_RELATED_BYTE = new Byte(NOT_RELATED);

	private static final String ACTION_COMMAND_INSIDE = "inside";

	private static final String ACTION_COMMAND_OUTSIDE = "outside";

	private static final String ACTION_COMMAND_NOTRELATED = "not related";

	private static final int COLUMN_NAME_MIN_WIDTH = 200;

	private static final int COLUMN_RADIO_MIN_WIDTH = 60;

	private KList list;

	private ListModel listModel;

	private KLabel nameLabel;

	private KRadioButton insideButton;

	private KRadioButton outsideButton;

	private KRadioButton notRelatedButton;

	private ButtonGroup radioGroup;

	private RendererButtonListener insideListener;

	private RendererButtonListener outsideListener;

	private RendererButtonListener notRelatedListener;

	private int radioIconWidth;

	private int radioIconHeight;

	private int nameWidth;

	/**
	 * Each listener reports to this renderer with its own action command, which is all
	 * actionPerformed uses to tell the three buttons apart.
	 */
	public WTimerValiditiesRenderer(KList list) {
		this.list = list;
		listModel = list.getModel();
		insideListener = new RendererButtonListener(this, list);
		insideListener.addActionListener(this);
		insideListener.setActionCommand(ACTION_COMMAND_INSIDE);
		outsideListener = new RendererButtonListener(this, list);
		outsideListener.addActionListener(this);
		outsideListener.setActionCommand(ACTION_COMMAND_OUTSIDE);
		notRelatedListener = new RendererButtonListener(this, list);
		notRelatedListener.addActionListener(this);
		notRelatedListener.setActionCommand(ACTION_COMMAND_NOTRELATED);
	}

	/**
	 * Rebuilds the label and buttons. The radio icon size read here feeds getColumnWidth and the
	 * hit rectangles in setColumnSize, so those calls need this to have run. Grouping the buttons
	 * keeps one selected at a time.
	 */
	public void updateUI() {
		super.updateUI();
		nameLabel = new KLabel();
		nameLabel.setFont(super.font);
		nameLabel.setForeground(super.foreground);
		nameLabel.setHorizontalAlignment(2);
		nameLabel.setWordwrap(true);
		insideButton = new KRadioButton();
		outsideButton = new KRadioButton();
		notRelatedButton = new KRadioButton();
		Image icon = insideButton.getIcon();
		radioIconWidth = icon.getWidth();
		radioIconHeight = icon.getHeight();
		radioGroup = new ButtonGroup();
		radioGroup.add(insideButton);
		radioGroup.add(outsideButton);
		radioGroup.add(notRelatedButton);
		add(nameLabel);
		add(insideButton);
		add(outsideButton);
		add(notRelatedButton);
	}

	/**
	 * Each listener stops reporting to this renderer before it is disposed, and the superclass
	 * goes last.
	 */
	public void dispose() {
		radioGroup.remove(insideButton);
		radioGroup.remove(outsideButton);
		radioGroup.remove(notRelatedButton);
		insideListener.removeActionListener(this);
		insideListener.dispose();
		outsideListener.removeActionListener(this);
		outsideListener.dispose();
		notRelatedListener.removeActionListener(this);
		notRelatedListener.dispose();
		super.dispose();
	}

	public void resetContents(ListDataEvent e) {
		nameWidth = 0;
	}

	/**
	 * Keeps the widest name, in renderer-font pixels, seen since the last resetContents.
	 */
	protected void checkColumnsWidth(Object[] row) {
		nameWidth = Math.max(nameWidth, super.font
				.getStringWidth((String) row[DATA_INDEX_NAME]));
	}

	public int getColumnWidth(int column) {
		return column == COLUMN_NAME ? nameWidth : radioIconWidth;
	}

	public int getColumnMinWidth(int column) {
		return column == COLUMN_NAME ? COLUMN_NAME_MIN_WIDTH
				: COLUMN_RADIO_MIN_WIDTH;
	}

	/**
	 * Components span the whole column at height 49, but each listener gets only the centred icon
	 * rectangle with inclusive ends. For x 300, width 60 and a 20 by 16 icon: x1 = 320, x2 = 339,
	 * y1 = 33 / 2 - 1 = 15, y2 = 30. Other column numbers are ignored.
	 */
	public void setColumnSize(int column, int x, int width) {
		int x1, x2, y1, y2;
		switch (column) {
		case COLUMN_NAME: {
			nameLabel.setBounds(x, 0, width, 49);
			break;
		}
		case COLUMN_INSIDE: {
			x1 = x + (width - radioIconWidth) / 2;
			x2 = x1 + radioIconWidth - 1;
			y1 = (49 - radioIconHeight) / 2 - 1;
			y2 = y1 + radioIconHeight - 1;
			insideListener.setX1X2Y1Y2(x1, x2, y1, y2);
			insideButton.setBounds(x, 0, width, 49);
			break;
		}
		case COLUMN_OUTSIDE: {
			x1 = x + (width - radioIconWidth) / 2;
			x2 = x1 + radioIconWidth - 1;
			y1 = (49 - radioIconHeight) / 2 - 1;
			y2 = y1 + radioIconHeight - 1;
			outsideListener.setX1X2Y1Y2(x1, x2, y1, y2);
			outsideButton.setBounds(x, 0, width, 49);
			break;
		}
		case COLUMN_NOTRELATED: {
			x1 = x + (width - radioIconWidth) / 2;
			x2 = x1 + radioIconWidth - 1;
			y1 = (49 - radioIconHeight) / 2 - 1;
			y2 = y1 + radioIconHeight - 1;
			notRelatedListener.setX1X2Y1Y2(x1, x2, y1, y2);
			notRelatedButton.setBounds(x, 0, width, 49);
			break;
		}
		default:
			break;
		}
	}

	public PComponent getListCellRendererComponent(PList list,
			Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
		// String entries come back as they are, without the superclass setup or new child values.
		if (cellValue instanceof String) {
			return this;
		}
		super.getListCellRendererComponent(list, cellValue, index, isSelected,
				cellHasFocus);
		Object[] data = (Object[]) cellValue;
		nameLabel.setText((String) data[DATA_INDEX_NAME]);
		switch (((Byte) data[DATA_INDEX_VALIDITY]).byteValue()) {
		case NOT_RELATED: {
			notRelatedButton.setSelected(true);
			break;
		}
		case INSIDE: {
			insideButton.setSelected(true);
			break;
		}
		case OUTSIDE: {
			outsideButton.setSelected(true);
			break;
		}
		default:
			break;
		}
		return this;
	}

	/**
	 * Edits whichever row the list reports as selected, so the click must already have selected
	 * it; with no selection or a String entry nothing happens.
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
		String command = e.getActionCommand();
		if (command.equals(ACTION_COMMAND_INSIDE)) {
			data[DATA_INDEX_VALIDITY] = INSIDE_BYTE;
		} else if (command.equals(ACTION_COMMAND_OUTSIDE)) {
			data[DATA_INDEX_VALIDITY] = OUTSIDE_BYTE;
		} else if (command.equals(ACTION_COMMAND_NOTRELATED)) {
			data[DATA_INDEX_VALIDITY] = NOT_RELATED_BYTE;
		}
		// The Byte was written straight into the model's array, so only this cell is repainted
		// before the rectangle goes to Rectangle.recycle. An unknown command changes nothing but
		// still repaints.
		Rectangle bounds = list.getCellBounds(row, row);
		list.repaint(bounds);
		Rectangle.recycle(bounds);
	}

	public boolean isSortable(int index) {
		return index == COLUMN_NAME;
	}

}
