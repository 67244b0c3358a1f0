/*
 * Renders the rows of a four-column list: name, status and overflows as labels, plus an "active"
 * checkbox. A row is an Object[] of three Strings and a Boolean; a plain String row is returned
 * without filling the children. getColumnWidth and getColumnMinWidth give widths by column index,
 * and setColumnSize places each child. The checkbox icon's rectangle is handed to a
 * RendererButtonListener. Action events from that listener reach actionPerformed, which flips the
 * Boolean in the model row, repaints the cell and fires a selection-changed event.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

/**
 * Renderer of list items for list of type {@link KLogicSettingsList KLogicSettingsList}.
 */
public class LogicSettingsRenderer extends BaseRenderer implements ActionListener {


	/**
	 * These indices select both the slot in a row's Object[] and the column number used by the
	 * width and bounds methods.
	 */
	private static final int COLUMN_NAME = 0;
	private static final int COLUMN_STATUS = 1;
	private static final int COLUMN_OVERFLOWS = 2;
	private static final int COLUMN_ACTIVE = 3;
	
	private static final int COLUMN_NAME_MIN_WIDTH = 200;
	private static final int COLUMN_STATUS_MIN_WIDTH = 90;
	private static final int COLUMN_OVERFLOWS_MIN_WIDTH = 110;
	private static final int COLUMN_ACTIVE_MIN_WIDTH = 70;
	
	private KLabel name;
	private KLabel status;
	private KLabel overflows;
	private KCheckBox isActive;
	private RendererButtonListener isActiveListener;
	/**
	 * Cached in updateUI from the checkbox icon. Used as the active column's width and to compute
	 * the click rectangle in setColumnSize.
	 */
	private int checkBoxIconWidth;
	private int checkBoxIconHeight;
	
	
	private KList list;
	/**
	 * actionPerformed takes the selected index from list and reads the row from this model, which
	 * is captured once in the constructor.
	 */
	private ListModel listModel;
	
	private int nameWidth;
	private int statusWidth;
	private int overflowsWidth;
	
	
	public LogicSettingsRenderer(KList list){
		super();
		
		this.list = list;
		this.listModel = list.getModel();
		// The listener is tied to this renderer and the list, and this renderer subscribes to its
		// actions; dispose undoes both steps.
		isActiveListener = new RendererButtonListener(this, list);
		isActiveListener.addActionListener(this);
		
	}
	
	
	public void updateUI() {
		// Must run first, because the new children take font and foreground from the fields it
		// sets.
		super.updateUI();
		
		name = new KLabel();
		name.setFont(super.font);
		name.setForeground(super.foreground);
		name.setHorizontalAlignment(2);
		name.setWordwrap(true);
		
		status = new KLabel();
		status.setFont(super.font);
		status.setForeground(super.foreground);
		status.setWordwrap(true);
		
		overflows = new KLabel();
		overflows.setFont(super.font);
		overflows.setForeground(super.foreground);

		isActive = new KCheckBox();
		// With no text, the checkbox draws just its icon, which is why the icon size stands in for
		// the column width.
		isActive.setText(null);
		isActive.setHorizontalAlignment(0);
		Image checkBoxIcon = isActive.getIcon(); 
		checkBoxIconWidth = checkBoxIcon.getWidth();
		checkBoxIconHeight = checkBoxIcon.getHeight();
		
		add(name);
		add(status);
		add(overflows);
		add(isActive);
		
    }
	
	
	public void dispose() {
    	isActiveListener.removeActionListener(this);
		isActiveListener.dispose();
		super.dispose();
    }

	public void resetContents(ListDataEvent e){
		// Clears the measured widths so the following checkColumnsWidth calls start from zero
		// instead of earlier rows' maxima.
		nameWidth = 0;
		statusWidth = 0;
		overflowsWidth = 0;
	}
	
	protected void checkColumnsWidth(Object[] data){
		// Each width only grows. Example: rows whose names measure 80 and then 120 leave nameWidth
		// at 120. The first three slots must hold Strings.
		nameWidth = Math.max(nameWidth, font.getStringWidth((String)data[0]));
		statusWidth = Math.max(statusWidth, font.getStringWidth((String)data[1]));
		overflowsWidth = Math.max(overflowsWidth, font.getStringWidth((String)data[2]));	
	}
	
	public int getColumnWidth(int index){
		switch (index) {
			case COLUMN_NAME:
				return nameWidth;
			case COLUMN_STATUS:
				return statusWidth;
			case COLUMN_OVERFLOWS:
				return overflowsWidth;
			case COLUMN_ACTIVE:
				return checkBoxIconWidth;
			default:
				return 0;
		}
	}
	
	public int getColumnMinWidth(int index){
		switch (index) {
			case COLUMN_NAME:
				return COLUMN_NAME_MIN_WIDTH;
			case COLUMN_STATUS:
				return COLUMN_STATUS_MIN_WIDTH;
			case COLUMN_OVERFLOWS:
				return COLUMN_OVERFLOWS_MIN_WIDTH;
			case COLUMN_ACTIVE:
				return COLUMN_ACTIVE_MIN_WIDTH;
			default:
				return 0;
		}
	}

    public void setColumnSize(int index, int pos, int width) {
		switch (index) {
			case COLUMN_NAME:
				// Every child is given the same fixed 49-pixel row height.
				name.setBounds(pos, 0, width, 49);
				break;
			case COLUMN_STATUS:
				status.setBounds(pos, 0, width, 49);
				break;
			case COLUMN_OVERFLOWS:
				overflows.setBounds(pos, 0, width, 49);
				break;
			case COLUMN_ACTIVE:
				//horizontally centered
				int x1 = pos + (width - checkBoxIconWidth)/2;
				int x2 = x1 + checkBoxIconWidth -1;
				//vertically centered
				int y1 = (49 - checkBoxIconHeight)/2 - 1;
				int y2 = y1 + checkBoxIconHeight -1;
				//set x1,x2,y1,y2 to service class
				isActiveListener.setX1X2Y1Y2(x1, x2, y1, y2);
				isActive.setBounds(pos, 0, width, 49);
				break;
		}
	}

	public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isSelected, boolean hasFocus) {
		// A String value marks a row without data, so it is returned before the base renderer runs
		// and before any child text changes.
		if (value instanceof String) { //no data available
			return this;
		}
		super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
		
		Object[] data = (Object[]) value;
		
		//set data
		name.setText((String) data[COLUMN_NAME]);
		status.setText((String) data[COLUMN_STATUS]);
		overflows.setText((String) data[COLUMN_OVERFLOWS]);
		isActive.setSelected((Boolean) data[COLUMN_ACTIVE]);
		
		return this;
	}
	
	/**
	 * Called on change of the checkbox colled isActive.
	 * <br>NOTE: all fields of this class referenced in this method may only be updated in {@link #updateUI() updateUI()}.
	 * 
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// The toggle applies to the currently selected row; nothing happens when no row is
		// selected.
		int index = list.getSelectedIndex();
		if (index == -1) {
			return;
		}
		//set new value to the corresponding field of the model
		Object dataObj = listModel.elementAt(index);
		if (dataObj instanceof String) {
			return;
		}
		Object[] data = (Object[]) dataObj;
		// The Boolean is replaced inside the model's own array, with no model change event, so the
		// cell is repainted explicitly below.
		boolean value = ! ((Boolean) data[COLUMN_ACTIVE]).booleanValue();
		data[COLUMN_ACTIVE] = value ? Boolean.TRUE : Boolean.FALSE;
		
		//repaint the cell with this listRowNumber
		Rectangle bounds = list.getCellBounds(index, index);
		list.repaint(bounds);
		Rectangle.recycle(bounds);
		
		//call to service event to be dispatched			
		fireListActionSelectionChanged(list, index, COLUMN_ACTIVE, value);
	}
	
	/**
	 * All columns except the active checkbox column are sortable.
	 */
	public boolean isSortable(int columnIndex) {
		return (columnIndex != COLUMN_ACTIVE);
	}
	
}
