// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPixmap (draws nothing): an off-screen image with a size; files give their size through javax.imageio.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.Qt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QPixmap extends QPaintDevice {
    private int width;
    private int height;

    public QPixmap() {
    }

    public QPixmap(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public QPixmap(QSize size) {
        this(size.width(), size.height());
    }

    public QPixmap(String fileName) {
        this(fileName, null);
    }

    public QPixmap(String fileName, String format) {
        QSize size = new QSize();
        try (InputStream in = open(fileName)) {
            if (in != null) {
                size = QImageReader.sizeOf(in);
            }
        } catch (IOException e) {
            // a missing file gives a null pixmap
        }
        if (size.isValid()) {
            width = size.width();
            height = size.height();
        }
    }

    private static InputStream open(String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        if (fileName.startsWith("classpath:")) {
            String resource = fileName.substring("classpath:".length());
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
            return in != null ? in : QPixmap.class.getClassLoader().getResourceAsStream(resource);
        }
        java.io.File file = new java.io.File(fileName);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    public static QPixmap fromImage(QImage image) {
        return new QPixmap(image.width(), image.height());
    }

    public static QPixmap fromImageReader(QImageReader reader) {
        return fromImage(reader.read());
    }

    public static QPixmap grabWidget(QWidget widget) {
        QRect g = widget.geometry();
        return new QPixmap(g.width(), g.height());
    }

    /**
     * A screen grab of the area: a blank pixmap of its size.
     */
    public static QPixmap grabWindow(long window, int x, int y, int w, int h) {
        return new QPixmap(w, h);
    }

    /**
     * Takes the size of the image file; false, leaving the pixmap as it was, when it is none.
     */
    public boolean load(String fileName) {
        QPixmap loaded = new QPixmap(fileName);
        if (loaded.isNull()) {
            return false;
        }
        width = loaded.width;
        height = loaded.height;
        return true;
    }

    /**
     * Takes the size of the image in the bytes; false when they hold none.
     */
    public boolean loadFromData(byte[] data) {
        QSize size = QImageReader.sizeOf(new java.io.ByteArrayInputStream(data));
        if (!size.isValid()) {
            return false;
        }
        width = size.width();
        height = size.height();
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public QSize size() {
        return new QSize(width, height);
    }

    public QRect rect() {
        return new QRect(0, 0, width, height);
    }

    public boolean isNull() {
        return width == 0 || height == 0;
    }

    public boolean isQBitmap() {
        return false;
    }

    public QPixmap copy(int x, int y, int w, int h) {
        return copy(new QRect(x, y, w, h));
    }

    public QPixmap copy(QRect rect) {
        QRect r = rect.isNull() ? rect() : rect.intersected(rect());
        return new QPixmap(r.width(), r.height());
    }

    public void fill(QColor color) {
    }

    public QPixmap scaled(int w, int h) {
        return scaled(w, h, Qt.AspectRatioMode.IgnoreAspectRatio);
    }

    public QPixmap scaled(int w, int h, Qt.AspectRatioMode mode) {
        // Any mode but KeepAspectRatio gives exactly w by h here, whereas Qt's
        // KeepAspectRatioByExpanding keeps the ratio while covering the size.
        if (mode == Qt.AspectRatioMode.KeepAspectRatio && !isNull()) {
            double f = Math.min(w / (double) width, h / (double) height);
            return new QPixmap((int) Math.round(width * f), (int) Math.round(height * f));
        }
        // A null pixmap scales to w by h here, whereas Qt returns a null pixmap.
        return new QPixmap(w, h);
    }

    public QPixmap scaled(QSize size) {
        return scaled(size.width(), size.height());
    }

    public QPixmap scaledToWidth(int w) {
        return isNull() ? new QPixmap() : new QPixmap(w, (int) Math.round(height * w / (double) width));
    }

    public void setAlphaChannel(QPixmap alphaChannel) {
    }

    public void setMask(QBitmap mask) {
    }

    /**
     * Writes a blank image of the pixmap's size (nothing is drawn) in the given format, e.g. "PNG".
     */
    public boolean save(String fileName, String format) {
        // A null pixmap still writes a 1 by 1 image here, whereas Qt returns false.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, width), Math.max(1, height),
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        try {
            return javax.imageio.ImageIO.write(image, format == null ? "PNG" : format, new java.io.File(fileName));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a blank image of the pixmap's size; the format comes from the file name's suffix (PNG when none).
     */
    public boolean save(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return save(fileName, dot < 0 ? "PNG" : fileName.substring(dot + 1).toUpperCase());
    }

    public QImage toImage() {
        return new QImage(width, height, QImage.Format.Format_ARGB32);
    }
}
