/*
 * Keeps one shared widget that cycles through square frames cut from a single tall image, driven
 * by a Qt timer. initLabel must create it before reload, showLabelAt or hideLabel is called. Each
 * of those runs its body on the Qt thread through invokeAndWait and blocks the caller until it is
 * done. showLabelAt places the widget and starts a timer whose ticks advance counter and repaint.
 * hideLabel kills that timer. A reload asked for while the widget is shown is recorded in doReload
 * and carried out on the next hide.
 */
package com.zennotec.cp.impl.gui.shell.waitcursor;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QTimerEvent;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBitmap;
import com.trolltech.qt.gui.QPaintEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

/**
 * Frameless, always-on-top widget that shows an animated wait cursor.
 * The animation frames are stacked vertically in a single square-width image.
 */
public class AnimLabel extends QWidget {
    
    /**
     * Single shared instance created by initLabel; every static method dereferences it, so
     * initLabel must run first.
     */
    static AnimLabel label;
    
    /**
     * Time for one full pass through all frames; showLabelAt divides it by the frame count to get
     * the timer interval, e.g. 1500 ms over 12 frames gives a tick every 125 ms.
     */
    static int ROUND_CYCLE = 1500; // ms
    static String IMAGE_PATH = "loading.png";
    static String IMAGE_MASK_PATH = "mask.png";
    /**
     * Set when reload is requested while the label is shown; hideLabel then performs the reload
     * and clears the flag.
     */
    static boolean doReload = false;
    
    /**
     * Id of the running repaint timer, stored by showLabelAt and killed by hideLabel.
     */
    static int timerId;
    QPixmap images;
    int counter;
    /**
     * w is the side of one frame, taken from the image width; num is the frame count, the image
     * height divided by w, e.g. a 64×768 image gives 12 frames.
     */
    int w, num;
    
    public static void initLabel() {
        label = new AnimLabel();
        // Ensure graphic is on top:
        label.setWindowFlags(Qt.WindowType.FramelessWindowHint, Qt.WindowType.WindowStaysOnTopHint, Qt.WindowType.SubWindow);
        // Makes this label transparent:
        label.setAttribute(Qt.WidgetAttribute.WA_NoSystemBackground);
        // Declares that paintEvent covers every pixel, so Qt does not clear the widget before
        // painting.
        label.setAttribute(Qt.WidgetAttribute.WA_OpaquePaintEvent);
        
        label.setWindowTitle("AnimatedCursor");
    }
    
    /**
     * Reloads the images right away if the label is hidden, otherwise defers
     * the reload until the label is hidden.
     */
    public static void reload() {
        QCoreApplication.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (!label.isVisible()) {
                    label.reloadImages();
                } else {
                    // Leaves the image and size of a shown label unchanged until hideLabel.
                    doReload = true;
                }
            }
        });
    }
    
    public static void showLabel() {
        showLabelAt(-1, -1);
    }
    public static void showLabelAt(final int cx, final int cy) {
        QCoreApplication.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Nothing happens if the label is already visible, so a second show starts no
                // second timer, nor before any images are loaded.
                if (!label.isVisible() && label.images != null) {
                    int x = cx;
                    int y = cy;
                    // Either coordinate at -1 centres the frame on the default screen: for a
                    // 1920×1080 screen at the origin and w of 64, x = 960 - 32 = 928 and y = 540 -
                    // 32 = 508.
                    if (x == -1 || y == -1) {
                        QRect screenRect = QApplication.desktop().screenGeometry();
                        x = screenRect.width() / 2 - label.w / 2 + screenRect.x();
                        y = screenRect.height() / 2 - label.w / 2 + screenRect.y();
                    }
                    // Width and height stay the fixed w×w set by setImages; only the position
                    // changes.
                    label.setGeometry(
                            x,
                            y,
                            label.width(),
                            label.height());
                    label.setVisible(true);
                    label.raise();
                    timerId = label.startTimer(ROUND_CYCLE / label.num);
                }
            }
        });
    }
    public static void hideLabel() {
        QCoreApplication.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (!label.isVisible()) {
                    // Label already hidden
                    return;
                }
                label.killTimer(timerId);
                label.setVisible(false);
                if (doReload) {
                    label.reloadImages();
                    doReload = false;
                }
            }
        });
    }
    
    public void setImages(QPixmap images) {
        this.images = images;
        counter = 0;
        w = images.width();
        // Integer division drops any partial frame at the bottom of the image.
        num = images.height() / w;
        this.setFixedSize(w, w);
    }
    
    @Override
    protected void timerEvent(QTimerEvent event) {
        counter += 1;
        // Wraps the frame index so it stays within 0..num-1.
        if (counter == num) {
            counter = 0;
        }
        this.repaint();
    }
    
    @Override
    public void paintEvent(QPaintEvent event) {
        try {
            // Paint on self:
            QPainter painter = new QPainter(this);
            // Source mode copies the frame's pixels, alpha included, instead of blending them over
            // what was there.
            painter.setCompositionMode(QPainter.CompositionMode.CompositionMode_Source);
            QPixmap img = images;
            // Copies the w×w square starting at row counter*w, which is frame number counter of
            // the vertical strip.
            painter.drawPixmap(
                    0, 0, img, 0, counter * w, w, w);
            painter.end();
            KUtils.refQObject(img);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads the animation and mask images, disposing of the previous animation.
     */
    public void reloadImages() {
        // The old pixmap is disposed before the new one replaces it.
        if (images != null)
            images.dispose();
        QPixmap images = new QPixmap(IMAGE_PATH);
        setImages(images);
        KUtils.refQObject(images);
        QBitmap mask = new QBitmap(IMAGE_MASK_PATH);
        // The bitmap mask limits which parts of the window are shown.
        setMask(mask);
        KUtils.refQObject(mask);
    }
}
