package com.zennotec.cp.gui.filebrowser2;

import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KMouseMotionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListener;

/**
 * <p>
 * The FileBrowserWidget is the graphical user interface component for file
 * browsing.
 * </p>
 * <p>
 * To use this component it must be initialized with a reference to the file
 * browser.
 * </p>
 */
public interface FileBrowserWidget {

	/**
	 * Marks a source value for the file browser itself. Nothing in these files reads it, so its
	 * consumers decide what it means.
	 */
	public static final String SOURCE_FB = "source/fb";

	/**
	 * Counterpart of SOURCE_FB for any source other than the file browser. Keep both strings
	 * distinct so the two can be told apart.
	 */
	public static final String SOURCE_OTHER = "source/other";

	/**
	 * <p>
	 * Returns the application short name.
	 * </p>
	 * 
	 * @return the application short name.
	 */

	public String getApplicationName();

	/**
	 * Set the mouse listener for file list.
	 * 
	 * @param listener
	 *            mouse listener
	 */

	public void setMouseListener(KMouseListener listener);

	/**
	 * Set the mouse motion listener for file list.
	 * 
	 * @param listener
	 *            mouse motion listener
	 */

	public void setMouseMotionListener(KMouseMotionListener listener);

	/**
	 * Adds the given buttons to the header of the file list.
	 * 
	 * @param buttons
	 *            to add to the list header.
	 */

	public void addListHeaderButtons(KPushButton[] buttons);

	/**
	 * Sets the width of the container list in column count.
	 * 
	 * @param columns
	 *            to set the width of the component
	 */

	public void setListWidthInColumns(int columns);

	/**
	 * Initializes this file browser widget.
	 * 
	 * @param fileBrowser
	 *            to use in this widget.
	 * @param columnProvider
	 *            for the table columns.
	 * @param listener
	 *            to call, when a file was selected.
	 */

	public void init(FileBrowser fileBrowser,
			BrowserColumnProvider columnProvider,
			FileBrowserSelectionListener listener);
}
