package com.zennotec.cp.app.filebrowser2.data;

import java.io.File;

/**
 * Recognises particular files and builds CustomFile nodes for them under a parent.
 */
public interface SpecialFilesHandler {
	boolean accept(File file);
	CustomFile createCustomFile(CustomFile parent, File file);
}
