package com.zennotec.cp.gui.filebrowser2.plugin;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;

/**
 * <p>
 * The extended interface of <code>FileBrowserSelectionListener</code>.
 * </p>
 * 
 * @see FileBrowserSelectionListener
 */

public interface FileBrowserSelectionListenerExt extends
		FileBrowserSelectionListener {

	/**
	 * This callback method is called when the listing of a directory has
	 * started.
	 */

	public void directoryListingStarted(CustomFile dir);

	/**
	 * This callback method is called when the directory listing <b>failed</b>.
	 */

	public void directoryListingFailed(CustomFile dir);

	/**
	 * This callback method is called when the file browser is initializing.
	 */

	public void fileBrowserInitializing();
}
