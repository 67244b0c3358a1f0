// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QImageReader (draws nothing): reads an image's size from a device with javax.imageio.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QIODevice;
import com.trolltech.qt.core.QSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class QImageReader extends QtJambiObject {
    private final QIODevice device;
    private QSize size;

    public QImageReader(QIODevice device) {
        this.device = device;
    }

    public boolean supportsOption(QImageIOHandler.ImageOption option) {
        // Only Size counts as supported here, whatever the format, whereas Qt asks the format's
        // handler.
        return option == QImageIOHandler.ImageOption.Size;
    }

    public QSize size() {
        if (size == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = device.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            size = sizeOf(new ByteArrayInputStream(bytes.toByteArray()));
        }
        return size;
    }

    public QImage read() {
        QSize s = size();
        // This stub returns a blank image of the file's size, whereas Qt decodes the pixels.
        return s.isValid() ? new QImage(s.width(), s.height(), QImage.Format.Format_ARGB32) : new QImage();
    }

    static QSize sizeOf(InputStream in) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(iis);
                    return new QSize(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException e) {
            // an unreadable image gives an invalid size
        }
        return new QSize();
    }
}
