package com.zennotec.cp.app.gui.basic;

import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPixmap;

/**
 * KBrush
 * <p>
 * Holds the pixmap for color fills.
 *
 */
public class KBrush extends QBrush {

    // Pixmap for the brush.
    private QPixmap pix;

    /**
     * Constructor
     *
     * @param pix The pixamap for the brush.
     */
    public KBrush(QPixmap pix) {
        // The brush itself stays default; the pixmap is only kept to be read back through
        // getPixmap.
        this.pix = pix;
    }

    /**
     * Returns the pixamp of the brush.
     *
     * @return the pixamp of the brush.
     */
    public QPixmap getPixmap() {
        return pix;
    }
}
