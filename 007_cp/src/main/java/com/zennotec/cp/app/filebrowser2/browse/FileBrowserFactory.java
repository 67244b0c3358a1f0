/*
 * Hands out the FileBrowser associated with an application name.
 */
package com.zennotec.cp.app.filebrowser2.browse;

public interface FileBrowserFactory {
	FileBrowser getFileBrowser(String applicationName);
}
