/*
 * Decodes an input stream into a QPixmap and passes it back through slot 0 of a caller-supplied
 * array, since safeRun returns nothing.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.skin.image.KImageStream;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QImageReader;
import com.trolltech.qt.gui.QPixmap;

import java.io.InputStream;

final class CreatePixmapRunnable extends QTRunnable {
	private final InputStream in;
	private final QPixmap[] image;

	CreatePixmapRunnable(InputStream in, QPixmap[] image) {
		this.in = in;
		this.image = image;
	}

	public void safeRun() {
		KImageStream iis = null;
		QImageReader reader = null;
		try {
			iis = new KImageStream(in, "");
			reader = new QImageReader(iis);
			image[0] = QPixmap.fromImageReader(reader);
		} finally {
			// Both wrappers are disposed even when decoding throws, and then image[0] is left
			// unchanged.
			if (iis != null) {
				iis.dispose();
				iis = null;
			}
			if (reader != null) {
				reader.dispose();
				reader = null;
			}
		}
	}

}
