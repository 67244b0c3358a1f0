/*
 * Wraps one archive file as a camera archive item. The name and timestamp come straight from the
 * file, the snapshot bytes come through CameraArchive.readArchive, and the stream comes from a new
 * FileInputStream.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.camera.CameraArchiveItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraArchiveItemImpl implements CameraArchiveItem {

	private File file;

	public CameraArchiveItemImpl(File file) {
		this.file = file;
	}

	public String getFileName() {
		return file.getName();
	}

	public byte[] getSnapshot() {
		try {
			// A read failure is logged and turned into null, so callers must check for null rather
			// than catch an exception.
			return CameraArchive.readArchive(file);
		} catch (IOException e) {
			Logger.error("[camera arhive] FAILED TO READ ARCHIVE ITEM: "
					+ getFileName(), e);
		}
		return null;
	}

	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream, which the caller must close.
		return new FileInputStream(file);
	}

	public long getTimestamp() {
		// Milliseconds since the epoch, or 0 if the file no longer exists or cannot be read.
		return this.file.lastModified();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return (new StringBuffer()).append("CameraArchiveItem").append(": ")
				.append(getFileName()).toString();
	}
}
