/*
 * Browsing state for one application: the current folder's files, the path leading to it and a
 * selected file, with refresh and stepping to another file by a search mode, optionally wrapping.
 * Listings are shaped by a file helper, an optional virtual all-files folder, a custom filter, a
 * special-files handler and custom mounts. init and dispose bracket its use, dispose returning an
 * FSMount, and FSOperations can be added and removed. A FilesIterator offers path, selection and
 * stepping as a separately disposable object.
 */
package com.zennotec.cp.app.filebrowser2.browse;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.filebrowser2.data.FSOperation;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.SpecialFilesHandler;
import com.zennotec.cp.sys.firmware.FSMount;

public interface FileBrowser {

	static final String PATH = "PATH";
	static final String SELECTED = "SELECTED";

	/**
	 * The search mode values are distinct single bits (1, 2, 4).
	 */
	static final int MODE_NEXT = 0x0001;
	static final int MODE_PREVIOUS = 0x0002;
	static final int MODE_RANDOM = 0x0004;

	String getApplicationName();
	
	CustomFile[] getCurrentFiles();
	CustomFile[] getPath();
	void setPath(CustomFile[] files);
	CustomFile getSelected();
	void setSelected(CustomFile selected);
	int getSelectedIndex();
	void setSelectedIndex(int index);
	void refresh();
	CustomFile selectNext(int searchMode, boolean wrap);
	
	FileHelper getFileHelper();

	void setVirtualAllFolderEnabled(boolean enable);
	void setCustomFileFilter(CustomFileFilter filter);
	
	void setSpecialFilesHandler(SpecialFilesHandler specialFilesHandler);

	void setCustomMounts(CustomFile[] customRoots);

	void init();
	FSMount dispose(boolean mounted);
	
	void addFSOperation(FSOperation fsOperation);
	void removeFSOperation(FSOperation fsOperation);
	
	public interface FilesIterator {
		CustomFile[] getPath();
		CustomFile selectNext(int searchMode, boolean wrap);
		CustomFile getSelected();
		void dispose();
	}

	FilesIterator getFilesIterator();
	
}
