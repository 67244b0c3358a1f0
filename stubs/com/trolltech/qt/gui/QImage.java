// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QImage (draws nothing): an image whose pixels are stored and read back; drawing leaves them unchanged.
package com.trolltech.qt.gui;

public class QImage extends QPaintDevice {
    public enum Format {
        Format_Invalid, Format_ARGB32
    }

    private final int width;
    private final int height;
    private int[] pixels;

    public QImage() {
        this(0, 0, Format.Format_Invalid);
    }

    /**
     * This stub ignores the format, and pixels read as 0 until they are set, whereas Qt keeps the
     * format and leaves new pixel data uninitialised.
     */
    public QImage(int width, int height, Format format) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isNull() {
        return width == 0 || height == 0;
    }

    public QImage scaled(int w, int h) {
        QImage scaled = new QImage(w, h, Format.Format_ARGB32);
        if (pixels != null) {
            for (int y = 0; y < scaled.height; y++) {
                for (int x = 0; x < scaled.width; x++) {
                    scaled.setPixel(x, y, pixel(x * width / scaled.width, y * height / scaled.height));
                }
            }
        }
        return scaled;
    }

    public QImage createAlphaMask() {
        QImage mask = new QImage(width, height, Format.Format_ARGB32);
        if (pixels != null) {
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) >= 128) {
                    mask.setPixel(i % width, i / width, 0xff000000);
                }
            }
        }
        return mask;
    }

    public int pixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return pixels == null ? 0 : pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        if (pixels == null) {
            pixels = new int[width * height];
        }
        pixels[y * width + x] = argb;
    }
}
