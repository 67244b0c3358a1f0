/*
 * Selects the given file in the widget's list, scrolling to it first, or clears the selection when
 * the file is null or not in the list.
 */
package com.zennotec.cp.impl.gui.filebrowser2.ui;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.util.QTRunnable;

class SelectFileRunnable extends QTRunnable {

	private final FileBrowserWidgetImpl widget;
	private final CustomFile selectedFile;
	
	SelectFileRunnable(FileBrowserWidgetImpl widget,
			CustomFile selectedFile) {
		this.widget = widget;
		this.selectedFile = selectedFile;
	}
	
	@Override
	public void safeRun() {
		int index = -1;
		if (selectedFile != null)
			index = widget.browserList.getElementIndex(selectedFile);
		if (index == -1) {
			// no file given or not in the list: clear the selection
			widget.browserList.setSelectedRow(-1);
		} else {
			// The row is scrolled to before it is selected, so the selected file is also in view.
			widget.browserList.scrollToChild(index);
			widget.browserList.setSelectedRow(index);
		}
	}

}
