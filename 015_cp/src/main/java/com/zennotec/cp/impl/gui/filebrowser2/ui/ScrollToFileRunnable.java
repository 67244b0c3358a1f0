/*
 * Scrolls the widget's file list to the given file if the list contains it.
 */
package com.zennotec.cp.impl.gui.filebrowser2.ui;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.util.QTRunnable;

class ScrollToFileRunnable extends QTRunnable {

	private final FileBrowserWidgetImpl widget;
	private final CustomFile file;

	ScrollToFileRunnable(FileBrowserWidgetImpl widget, CustomFile file) {
		this.widget = widget;
		this.file = file;
	}

	@Override
	public void safeRun() {
		int index = widget.browserList.getElementIndex(file);
		// getElementIndex gives -1 when the file is absent, and then nothing scrolls.
		if (index != -1)
			widget.browserList.scrollToChild(index);
	}

}
