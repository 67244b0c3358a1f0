/*
 * Callbacks a file browser GUI exposes: its application name, USB and SD plug and unplug notices,
 * and an FBWInterface through which folder contents, path and selection are pushed to its widget.
 */
package com.zennotec.cp.app.filebrowser2;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;

public interface FileBrowserGUI {

	int DIRECTION_ASCENDING = 1;
	int DIRECTION_DESCENDING = 2;
	
	String getApplicationName();

	void usbPlugged();
	void usbUnplugged();
	void sdPlugged();
	void sdUnplugged();

	FBWInterface getFileBrowserWidgetInterface();
	
	public interface FBWInterface {
		void setCurrentFiles(CustomFile folder, CustomFile[] files);
		void setCurrentFiles(CustomFile folder, CustomFile[] files, int start, int size);
		void setPath(CustomFile[] path);
		void setSelected(CustomFile selected);
		void scrollTo(CustomFile selected);
	}
}
