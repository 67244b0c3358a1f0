/*
 * One archived camera file, offered as name, timestamp, snapshot bytes or stream.
 */
package com.zennotec.cp.app.camera;

import java.io.IOException;
import java.io.InputStream;

public interface CameraArchiveItem {
	String getFileName();

	long getTimestamp();

	byte[] getSnapshot();

	InputStream getInputStream() throws IOException;
}
