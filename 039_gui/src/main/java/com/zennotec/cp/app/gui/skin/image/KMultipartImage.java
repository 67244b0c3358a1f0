package com.zennotec.cp.app.gui.skin.image;

import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QImage;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 *  Multi-part image representation.
 * <p>
 * The image is placed in vertical orientation.
 */
public class KMultipartImage {

    public static final int FRAME_INDEX_ACTIV = 0;
    public static final int FRAME_INDEX_DEACT = 1;
    public static final int FRAME_INDEX_INTER = 2;

    public static final int FRAME_INDEX_DEF = 0;
    public static final int FRAME_INDEX_FOC = 1;
    public static final int FRAME_INDEX_DIS = 2;

    private int width;
    private int height;
    private int frameCount;

    private QPixmap[] frames;

    private boolean disposed = false;

    /**
     *  Constructor
     *
     * @param  pixmap     the image
     */
    public KMultipartImage(QPixmap pixmap) {
        // Uses the width as the frame height, so frames are square.
        this(pixmap, pixmap.width(), pixmap.width(), null);
    }

    /**
     *  Constructor
     *
     * @param  pixmap     the image
     * @param  height     the frame height
     */
    public KMultipartImage(QPixmap pixmap, int height) {
        this(pixmap, pixmap.width(), height, null);
    }

    /**
     *  Constructor
     *
     * @param  pixmap     the image
     * @param  width      the frame width
     * @param  height     the frame height
     * @param  info       the image info that decides which frames are loaded
     */
    public KMultipartImage(QPixmap pixmap, int width, int height, KImageInfo info) {
        this.width = width;
        this.height = height;
        // A single frame is used when the frame is wider than the pixmap is tall and its height
        // matches; otherwise the count is the pixmap height divided by the frame height, e.g. 90 /
        // 30 gives 3 frames. A frame height of zero throws ArithmeticException.
        this.frameCount = (width > pixmap.height() && height == pixmap.height()) ? 1 : pixmap.height() / height;

        this.frames = new QPixmap[frameCount];

        if (frameCount == 1) {
            // The one frame keeps the original pixmap, so it must not be disposed here.
            this.frames[0] = pixmap;
        } else {
            // Load the image frames
            for (int i = 0; i < frames.length; i++) {
                // When checkFrame rejects an index, that frame stays null and
                // drawing it will fail.
                if (info == null || info.checkFrame(i)) {
                    frames[i] = pixmap.copy(0, i * height, width, height);

                    // Drop fully transparent frames to free some memory
                    if (Boolean.getBoolean("bje.cp.skin.images.dropempty")
                            && dropFrame(frames[i])) {
                        frames[i].dispose();
                        frames[i] = null;
                    }
                }
            }

            // The pixmap is not needed anymore
            pixmap.dispose();
        }
    }

    /**
     *  Check if the whole frame is transparent
     *
     * @param  frame      the frame to check
     * @return            true if the frame is completely transparent
     */
    private boolean dropFrame(QPixmap frame) {
        QImage img = frame.toImage();
        for (int i = 0; i < img.width(); i++) {
            for (int j = 0; j < img.height(); j++) {
                // Zero means every channel, alpha included, is zero.
                if (img.pixel(i, j) != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     *  Image width
     *
     * @return    the image width
     */
    public int getWidth() {
        return width;
    }


    /**
     *  Image height
     *
     * @return    the image height
     */
    public int getHeight() {
        return height;
    }


    /**
     *  Frames count
     *
     * @return    the frames count
     */
    public int frameCount() {
        return frameCount;
    }


    /**
     *  Draw a concrete frame on the painter.
     *
     * @param  index      the frame index
     * @param  painter    the painter
     * @param  dest       destination rectangle
     */
    public void drawFrame(int index, QPainter painter, QRect dest) {
        int xx = dest.x();
        int yy = dest.y();
        int ww = dest.width();
        int hh = dest.height();

        // The frame is scaled to fill the destination rectangle; the index must be below the frame
        // count.
        painter.drawPixmap(xx, yy, ww, hh, frames[index]);
    }


    /**
     * @param  index      the frame index
     * @return            the frame (image)
     */
    public QPixmap getFrame(int index) {
        return frames[index];
    }

    /**
     *  Dispose resources.
     */
    public void dispose() {
        // Frames are nulled after disposing so a second call does nothing more.
        this.disposed = true;

        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].dispose();
                frames[i] = null;
            }
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
