package com.zennotec.cp.app.gui.basic.list;

import com.zalnoren.mgui.ui.ComponentUI;

/**
 * UI delegate contract for selection lists: headers, column visibility, sorting and bulk-update
 * mode.
 */
public interface KSelectionListUI extends ComponentUI {
	
	public void setHeaders(Object[] headers);
	public void updateHeader(Object header, int index);
	public void setColumnVisible(int index, boolean isVisible);
	
	public void clearSort();
	
	/**
	 * This method can be used to highlight the currently selected row even if 
	 * the list is disabled.
	 * 
	 * @param highlight
	 */
	public void setAlwaysHighlight(boolean highlight);
	
	/**
	 * Call this before starting to add/remove/edit table data and again when you're done in
	 * order to improve performance when adding/removing/editing large quantities of data. 
	 * Never forget to end the update!
	 * 
	 * @param isUpdating
	 * @param disableSelection true to also disable selection.
	 * 		IsUpdating's parameter must also be true to have any effect.
	 */
	public void setListUpdating(boolean isUpdating, boolean disableSelection);
	
}
