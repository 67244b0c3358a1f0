/*
 * Shows rows of strings in a KList under a header, with a separate scroll bar whose extent is
 * capped at eight rows. updateUI installs the look-and-feel UI and then reads back child 1 as the
 * viewport and child 2 as the scroll bar, so the UI has to create its children in that order. Each
 * row change recomputes the bar's extent and maximum from the model size. setHighlightedRow moves
 * the viewport and the bar together and then notifies the registered KListActionListener. Header
 * text is only passed on as a "header" property change.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KScrollBar;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.list.PList;

public class KSimpleList extends PComponent implements ListConstants {
	
	public static final String PROPERTY_HEADER = "header";
	
	private KList list;
	private int sizeColumns;
	private PViewport viewport;
	private Point location;
	private KScrollBar scrollBar;
	private KListActionListener listener;
	
	public KSimpleList(int sizeColumns) {
        super.uiKey = "SimpleListUI";
		this.sizeColumns = sizeColumns;
		// Boolean.getBoolean is true only when the system property "bje.cp.rtl.user" equals
		// "true", ignoring case.
		setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
		updateUI();
	}

	public void updateUI() {
		setUI(LookAndFeel.getLFUI(this));
		viewport = (PViewport) getComponent(1);	//viewport
		list = (KList) viewport.getView();
		// This single point is reused for every scroll in setHighlightedRow and is handed back
		// with Point.recycle in dispose.
		location = Point.getPoint(0, 0);
		scrollBar = (KScrollBar) getComponent(2); //scrollbar
		scrollBar.setValues(0, 0, 0, 0);
	}
	
	public void dispose(){
		super.dispose();
		Point.recycle(location);
	}
	
	public KList createList() {
		return new KList();
	}

	public int getSizeColumns() {
		return sizeColumns;
	}
	
	public void setHeader(String headerText) {
		firePropertyChange(PROPERTY_HEADER, null, headerText);
	}
	
	private void setScrollBarValues() {
		int dataSize = list.getModel().size();
		// The extent is the row count capped at 8, the maximum is the row count, and the current
		// value is kept. Example: 12 rows give extent 8 and maximum 12, so the value can range
		// from 0 to 4.
		scrollBar.setValues(scrollBar.getValue(), (dataSize < 8 ? dataSize : 8), 0, dataSize);
	}
	
	public void addRow(String data) {
		
		list.getModel().addElement(data);
		setScrollBarValues();
	}
	
	public void insertRowAt(String data, int rowNumber) {
		list.getModel().insertElementAt(data, rowNumber);
		setScrollBarValues();
	}
	
	public String elementAt(int rowNumber) {
		return (String)list.getModel().elementAt(rowNumber);
	}
	
	public void removeRowAt(int rowNumber) {
		list.getModel().removeElementAt(rowNumber);
		setScrollBarValues();
	}
	
	public int getHighlightedRow() {
		return list.getSelectedIndex();
	}
	
	public void setHighlightedRow(int rowNumber) {
		int dataSize = list.getModel().size();
		// Out-of-range rows and the row that is already selected are ignored, so the listener is
		// not called for them.
		if (rowNumber >= 0 && rowNumber < dataSize && rowNumber != getHighlightedRow()) { //range check
			list.clearSelection();
			int scrollBarValue;
			// Example with 20 rows and a 40-pixel cell height. Row 1 gives offset 0. Row 16 leaves
			// 4 rows below it, which is at most 5, so the bar goes to 12 and y to 480. Row 10
			// gives bar 8 and y 320, which keeps two rows above the selection.
			if (rowNumber < 3 || dataSize <= 8){ //selected item is within the upper three rows or list is not scrolled
				location.y = 0;
				scrollBarValue = 0;
			} else if ( dataSize - rowNumber <= 5 ) { //selected item is within the lower five rows
				scrollBarValue = dataSize - 8;
				location.y = list.getFixedCellHeight() * scrollBarValue;
			} else { //selected item is within the middle area
				scrollBarValue = rowNumber - 2;
				location.y = list.getFixedCellHeight() * scrollBarValue;
			}
			viewport.setViewPositionNow(location);
			list.setSelectedIndex(rowNumber);
			scrollBar.setValue(scrollBarValue);
			if (listener != null){
				listener.highlightChanged(null, rowNumber);
			}
		}
	}
	
	public void removeAllData() {
		list.getModel().removeAllElements();
		// Only the bar's maximum is reset; its value and extent stay as they were.
		scrollBar.setMaximum(0);
	}

	public int size() {
		return list.getModel().size();
	}

	public void setKListActionListener(KListActionListener listener) {
		this.listener = listener;
	}
	
	public void setEnabled(boolean isEnabled){
		super.setEnabled(isEnabled);
		list.setEnabled(isEnabled);
	}
	
}
