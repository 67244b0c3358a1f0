package com.zennotec.cp.gui.filebrowser2.plugin;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;

/**
 * <p>
 * The FileBrowserSelectionListener provides callbacks for file/path selections.
 * </p>
 * 
 */

public interface FileBrowserSelectionListener {

	/**
	 * <p>
	 * This method is called, when a file was selected in the current directory.
	 * </p>
	 * <p>
	 * If the chosen file has no application bound, the application instance will be <code>null</code>.
	 * </p>
	 */

	void fileSelected(CustomFile file, Object applicationInstance);

	/**
	 * <p>
	 * This method is called, when a directory was entered in the current
	 * directory.
	 * </p>
	 */

	void directoryEntered(CustomFile file);
}
