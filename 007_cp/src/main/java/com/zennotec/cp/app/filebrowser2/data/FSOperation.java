package com.zennotec.cp.app.filebrowser2.data;

/**
 * A file system operation that can be interrupted and then awaited.
 */
public interface FSOperation {
	void interruptAndWaitForFinish();
}
