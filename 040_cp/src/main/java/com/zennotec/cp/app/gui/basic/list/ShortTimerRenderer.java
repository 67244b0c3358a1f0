/*
 * Renders rows of a list whose entries are Object[] triples of a name String and two Boolean
 * flags, drawn as a word-wrapped label followed by two check boxes. The constructor creates one
 * RendererButtonListener per check-box column, each tagged with its own action command and
 * reporting back to this renderer. setColumnSize later gives each listener the rectangle of its
 * check-box icon. When a listener fires, actionPerformed maps the command to a column, flips that
 * Boolean in the selected row's array and repaints the row. updateUI must run before setColumnSize
 * or rendering, since it creates the children and measures the icon.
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

public class ShortTimerRenderer extends BaseRenderer implements ActionListener{

	private final static int COLUMN_NAME = 0;
	private final static int COLUMN_START = 1;
	private final static int COLUMN_END = 2;
	/**
	 * actionPerformed compares against these two command strings to tell which check-box column
	 * was hit; any other command is ignored.
	 */
	private static String ACTION_COMMAND_COLUMN_START = "start";
	private static String ACTION_COMMAND_COLUMN_END = "end";

	private final static int COLUMN_NAME_MIN_WIDTH = 200;
	private final static int COLUMN_CHECKBOX_MIN_WIDTH = 60;

	private KLabel nameLabel;
	private KCheckBox checkBoxStart;
	private KCheckBox checkBoxEnd;
	private RendererButtonListener checkBoxListenerStart;
	private RendererButtonListener checkBoxListenerEnd;
	
	private int checkBoxIconWidth, checkBoxIconHeight;

	private KList list;
	private ListModel listModel;
	private int nameWidth;

	public ShortTimerRenderer(KList list) {
		this.list = list;
		listModel = list.getModel();
		checkBoxListenerStart = new RendererButtonListener(this, list);
		checkBoxListenerStart.addActionListener(this);
		checkBoxListenerEnd = new RendererButtonListener(this, list);
		checkBoxListenerEnd.addActionListener(this);
		checkBoxListenerStart.setActionCommand(ACTION_COMMAND_COLUMN_START);
		checkBoxListenerEnd.setActionCommand(ACTION_COMMAND_COLUMN_END);
	}

	/**
	 * Builds fresh child components on every call and re-reads the check-box icon size, which
	 * setColumnSize and getColumnWidth use for both check-box columns.
	 */
	public void updateUI() {
		super.updateUI();
		nameLabel = new KLabel();
		nameLabel.setFont(font);
		nameLabel.setForeground(foreground);
		nameLabel.setHorizontalAlignment(2);
		nameLabel.setWordwrap(true);

		checkBoxStart = createCheckBox();
		checkBoxEnd = createCheckBox();
		add(nameLabel);
		add(checkBoxStart);
		add(checkBoxEnd);
		Image icon = checkBoxStart.getIcon();
		checkBoxIconWidth = icon.getWidth();
		checkBoxIconHeight = icon.getHeight();
	}

	private KCheckBox createCheckBox() {
		KCheckBox checkBox = new KCheckBox();
		checkBox.setText(null);
		checkBox.setHorizontalAlignment(0);
		return checkBox;
	}
	
	public void dispose() {
		checkBoxStart.removeActionListener(this);
		checkBoxEnd.removeActionListener(this);
		checkBoxListenerStart.dispose();
		checkBoxListenerEnd.dispose();
		super.dispose();
	}

	public void resetContents(ListDataEvent e) {
		nameWidth = 0;
	}

	/**
	 * Widens the name column to the widest name text seen since the last resetContents, which sets
	 * it back to 0.
	 */
	protected void checkColumnsWidth(Object[] row) {
		nameWidth = Math.max(nameWidth, font.getStringWidth((String) row[COLUMN_NAME]));
	}

	public int getColumnWidth(int column) {
		return (column == COLUMN_NAME) ? nameWidth : checkBoxIconWidth;
	}

	public int getColumnMinWidth(int column) {
		return (column == COLUMN_NAME) ? COLUMN_NAME_MIN_WIDTH 
									   : COLUMN_CHECKBOX_MIN_WIDTH;
	}

	public void setColumnSize(int column, int x, int width) {
		if (column == COLUMN_NAME) {
			nameLabel.setBounds(x, 0, width, 49);
		} else {
			// Centres the icon in the column and passes inclusive corner coordinates: x 200, width
			// 60 and a 20x20 icon give x1 220, x2 239, y1 (49-20)/2-1 = 13 and y2 32.
			int x1 = x + (width - checkBoxIconWidth) / 2;
			int x2 = x1 + checkBoxIconWidth - 1;
			int y1 = (49 - checkBoxIconHeight) / 2 - 1;
			int y2 = y1 + checkBoxIconHeight - 1;
			
			if (column == COLUMN_START) {
				checkBoxListenerStart.setX1X2Y1Y2(x1, x2, y1, y2);
				checkBoxStart.setBounds(x, 0, width, 49);
			} else {
				checkBoxListenerEnd.setX1X2Y1Y2(x1, x2, y1, y2);
				checkBoxEnd.setBounds(x, 0, width, 49);
			}
		}
	}

	public PComponent getListCellRendererComponent(PList list, Object cellValue, int index,
			boolean isSelected, boolean cellHasFocus) {
		// String entries return the renderer without calling the base method or updating the label
		// and check boxes; only Object[] rows are drawn from their data.
		if (cellValue instanceof String) {
			return this;
		}
		super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
	
		Object[] data = (Object[]) cellValue;
		nameLabel.setText((String) data[COLUMN_NAME]);
		checkBoxStart.setSelected(((Boolean) data[COLUMN_START]).booleanValue());
		checkBoxEnd.setSelected(((Boolean) data[COLUMN_END]).booleanValue());

		return this;
	}

	public void actionPerformed(ActionEvent e) {
		int column;

		String command = e.getActionCommand();

		if (command.equals(ACTION_COMMAND_COLUMN_START)) {
			column = COLUMN_START;
		} else if (command.equals(ACTION_COMMAND_COLUMN_END)){
			column = COLUMN_END;
		} else {
			return;
		}

		// The row comes from the list's selection, not from the event, so nothing changes when no
		// row is selected (-1) or the selected entry is a String.
		int row = list.getSelectedIndex();
		if (row == -1) {
			return;
		}

		Object dataObj = listModel.elementAt(row);
		if (dataObj instanceof String) {
			return;
		}
		Object[] data = (Object[]) dataObj;

		boolean value = !((Boolean) data[column]).booleanValue();
		// The toggle writes into the model's own row array, and only that row's cell bounds are
		// repainted.
		data[column] = value ? Boolean.TRUE : Boolean.FALSE; 

		Rectangle bounds = list.getCellBounds(row, row);
		list.repaint(bounds);
		Rectangle.recycle(bounds);
	}
}
