/*
 * Displays a fixed QR code image that ships beside the class, sized to two cells wide across all
 * rows. The image is read once, when the class loads, and every panel shares it.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.trolltech.qt.gui.QPixmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.BundleContext;

public class QRCodePanel extends KPanel {

	private static final QPixmap QR_IMAGE = loadImage("QR.jpg");
	
	public QRCodePanel(BundleContext bc) {
		KLabel qrCode = new KLabel(QR_IMAGE);
		qrCode.setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 2));
		add(qrCode);
	}
	
	/**
	 * Copies the resource into memory in 512-byte chunks until read returns no more bytes, then
	 * decodes the bytes into a pixmap. An IOException while reading yields null.
	 */
	private static QPixmap loadImage(String path) {
		InputStream in = QRCodePanel.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int read = -1;
		try {
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Logger.error("Error while loading QR image!", e);
			return null;
		} finally {
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				Logger.error("Error while closing stream!", e);
			}
		}
		QPixmap result = new QPixmap();
		result.loadFromData(out.toByteArray());
		return result;
	}
}
