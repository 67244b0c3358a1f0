/*
 * Contract between a file browser application and its GUIs: GUIs register as handlers, query USB
 * and SD plug state, and obtain a per-application FBInterface supplying root, listings and
 * selection.
 */
package com.zennotec.cp.app.filebrowser2;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;

public interface FileBrowserApp {

	void addGUIHandler(FileBrowserGUI fileBrowserGUI);
	void removeGUIHandler(FileBrowserGUI fileBrowserGUI);
	
	boolean isUSBPlugged();
	boolean isSDPlugged();

	FBInterface getFileBrowserInterface(String applicationName);

	public interface FBInterface {
		void initWidget(FileBrowserGUI.FBWInterface widget);
		CustomFile getRoot();
		CustomFile[] listFiles(CustomFile folder);
		void setSelectedFile(CustomFile file);
		void sorted(int mediaType, int count, CustomFile[] customFiles);
		boolean isMountFileOK();
	}
}
