package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QBitmap;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QImage;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Static painting helpers; the masks are cached per screen size and created lazily on first use.
 */
public class UIUtil {

    private static QBitmap controlFrameSmallColorMask9;

    private static QBitmap controlFrameBigColorMask9;

    private static QBitmap bubbleColorMask9;

    private static QBitmap controlFrameSmallColorMask12;

    private static QBitmap controlFrameBigColorMask12;

    private static QBitmap bubbleColorMask12;

    /**
     * Paint the addon image in image with a color The image is clipped by mask. Direct render image
     * to the QPainter.
     */
    public static void paintColorAddon(QPainter painter, QColor color, QPointF point, QSize imageSize) {
        // The mask is chosen by size, so imageSize must match one of the cached masks or this
        // throws.
        paintColorAddon(painter, color, point, imageSize, getColorMask(imageSize));
    }

    public static void paintColorAddon(QPainter painter, QColor color, QPointF point, QSize imageSize, QBitmap mask) {

        QPixmap finalImage = null;
        try {

            // The pixmap is filled with the color and masked, and is disposed in finally even if
            // drawing fails.
            finalImage = new QPixmap(imageSize.width(), imageSize.height());
            finalImage.fill(color);
            // apply the alpha channel mask
            KUtils.refQObject(color);
            finalImage.setMask(mask);
            KUtils.refQObject(mask);

            // now render
            int pointx = (int) point.x();
            int pointy = (int) point.y();
            painter.drawPixmap(pointx, pointy, finalImage);
            KUtils.refQObject(finalImage);
            KUtils.refQObject(imageSize);
        } finally {
            if (finalImage != null) {
                finalImage.dispose();
            }
        }
    }

    /**
     * Apply the mask image over the color. If you have a solid color and want to render it inside a
     * mask.
     * 
     * @param painter The painter you want to render to
     * @param color The color to be rendered for.
     * @param point The topleft point to start painting.
     * @param imageSize The image size of the color.
     * @param mask The mask that masks out the color.
     */
    public static void paintColorAddon(QPainter painter, QColor color, QPointF point, QSize imageSize, QPixmap mask) {
        QImage finalImage = null;
        QImage maskImage = null;


        try {
            // Builds the image pixel by pixel: the alpha comes from the mask's top byte and the
            // RGB from the color. For example, mask pixel 0x80xxxxxx with color 0x123456 gives
            // 0x80123456.
            finalImage = new QImage(imageSize.width(), imageSize.height(), QImage.Format.Format_ARGB32);
            maskImage = mask.toImage();
            // The loop walks imageSize, so a mask smaller than imageSize is read outside its
            // bounds.
            for (int y = 0; y < finalImage.height(); y++) {
                for (int x = 0; x < finalImage.width(); x++) {
                    // get the alpha.
                    int alpha = maskImage.pixel(x, y);
                    // mix the alpha and the color rgb.
                    int pixel = (alpha >> 24) << 24 | color.rgb() & 0x00ffffff;
                    finalImage.setPixel(x, y, pixel);

                }
            }

            // now render
            KUtils.refQObject(color);
            KUtils.refQObject(mask);
            int pointx = (int) point.x();
            int pointy = (int) point.y();
            painter.drawImage(pointx, pointy, finalImage);
            KUtils.refQObject(maskImage);
            KUtils.refQObject(finalImage);
            KUtils.refQObject(imageSize);
        } finally {
            if (maskImage != null) {
                maskImage.dispose();
            }
            if (finalImage != null) {
                finalImage.dispose();
            }
        }
    }

    /**
     * Checked in order: bubble, then small frame, then big frame; the first mask whose size
     * matches exactly wins.
     */
    private static QBitmap getColorMask(QSize imageSize) {
        initMasks();
        QBitmap bubbleColorMask = KUtils.is9Inch() ? bubbleColorMask9 : bubbleColorMask12;
        if (imageSize.width() == bubbleColorMask.width() && imageSize.height() == bubbleColorMask.height()) {
            return bubbleColorMask;
        }
        QBitmap colorMask = KUtils.is9Inch() ? controlFrameSmallColorMask9 : controlFrameSmallColorMask12;
        if (imageSize.width() == colorMask.width() && imageSize.height() == colorMask.height()) {
            return colorMask;
        }
        colorMask = KUtils.is9Inch() ? controlFrameBigColorMask9 : controlFrameBigColorMask12;
        if (imageSize.width() == colorMask.width() && imageSize.height() == colorMask.height()) {
            return colorMask;
        }
        // No cached mask matches this size.
        throw new IllegalStateException();
    }

    private static void initMasks() {
        // Only the masks for the current screen size are created; the set for the other size stays
        // null.
        if (KUtils.is9Inch()) {
            // Bubble
            if (bubbleColorMask9 == null) {
                bubbleColorMask9 = createColorMask("05", "037");
            }
            // Components small
            if (controlFrameSmallColorMask9 == null) {
                controlFrameSmallColorMask9 = createColorMask("03", "020");
            }
            if (controlFrameBigColorMask9 == null) {
                controlFrameBigColorMask9 = createColorMask("03", "069");
            }
        } else {

            // Bubble
            if (bubbleColorMask12 == null) {
                bubbleColorMask12 = createColorMask("05", "037");
            }
            // Components
            if (controlFrameSmallColorMask12 == null) {
                controlFrameSmallColorMask12 = createColorMask("03", "020");
            }


            if (controlFrameBigColorMask12 == null) {
                controlFrameBigColorMask12 = createColorMask("03", "069");

            }
        }
    }

    public static QBitmap createColorMask(String image1, String image2) {
        return createColorMask(KSkinManager.getImage(image1, image2).getFrame(0));

    }

    public static QBitmap createColorMask(QPixmap colorAddOn) {
        QImage alphaMask = colorAddOn.toImage().createAlphaMask();
        QPixmap maskPixmap = QPixmap.fromImage(alphaMask);
        KUtils.refQObject(alphaMask);
        KUtils.refQObject(colorAddOn);
        // The alpha pixmap is converted to a QBitmap only when it is not already one.
        return maskPixmap.isQBitmap() ? (QBitmap) maskPixmap : new QBitmap(maskPixmap);
    }

    /**
     * Create a color.
     * 
     * @param targetColor
     * @param hue ranged from 1-360
     * @param saturation ranged from 1-100
     * @param brightness ranged from 1-100
     */
    public static void updateColor(QColor targetColor, int hue, int saturation, int brightness) {
        // lightness offset is the inverse of the saturation percentage
        int lightness = 100 - (int) Math.round((saturation / 100.0) * 100.0);
        // map saturation RANGE to the qt range 0..255
        saturation = map(saturation, 0, 100, 0, 255);
        // Saturation 0 yields pure white whatever the hue. Brightness 0 switches to full-value
        // HSV; otherwise HSL is used.
        if (saturation == 0) {
            targetColor.setRgb(255, 255, 255);
        } else if (brightness == 0) {
            targetColor.setHsv(hue, saturation, 255);
        } else {
            // Ensure lightness is always over 50% range 0..255
            targetColor.setHsl(hue, saturation, 128 + lightness);
        }

    }

    /*
     * Maps a value from the range low1..high1 to the range low2..high2, clamped to the target range.
     */
    private static int map(float value, int low1, int high1, int low2, int high2) {
        if (value < low1) {
            value = low1;
        }
        if (value > high1) {
            value = high1;
        }
        // Linear mapping with rounding. For example, 50 in 0..100 maps to 128 in 0..255 (127.5
        // rounded up).
        int mapped = Math.round(low2 + (high2 - low2) * (value - low1) / (high1 - low1));
        if (mapped > high2) {
            return high2;
        }
        if (mapped < low2) {
            return low2;
        }
        return mapped;
    }


}
