/*
 * Lets Qt read image data from a Java InputStream. Reads go straight to the stream, and failures
 * are logged and reported as -1. Writes accept nothing.
 */
package com.zennotec.cp.app.gui.image;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.core.QIODevice;

import java.io.IOException;
import java.io.InputStream;

public class KImageStream extends QIODevice {

	private InputStream in;

	public KImageStream(InputStream in, String name) {
		setObjectName(name);
		this.in = in;
	}

	@Override
	protected int readData(byte[] data) {
		try {
			return in.read(data);
		} catch (IOException err) {
			Logger.error("Cannot load image",err);
			return -1;
		}
	}

	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException err) {
		}
		super.close();
	}

	@Override
	public boolean isSequential() {
		return true;
	}

	@Override
	protected int writeData(byte[] data) {
		return 0;
	}
}
