/*
 * Shows the configured single image, scaled to the screen saver metrics and centered, then moves
 * it to a random position on each timer tick. showScreenSaverSpi sizes the panel to its parent,
 * adds a background panel that holds the image, and records in maxX and maxY how far the image may
 * travel. If no image loads, it asks the service to fall back and reports failure.
 * hideScreenSaverSpi destroys the background panel.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.gui.QPixmap;

import java.util.Random;

public class SingleImagePanel extends AbstractScreenSaverPanel {

    private Random randomGen = new Random();
    
    private KPanel background;

    private int maxX;

    private int maxY;
    
    public SingleImagePanel() {
        super("screen-saver-single-image-panel");
    }

    @Override
    public int getTimerInterval() {
        return 10000;
    }

    @Override
    public boolean showScreenSaverSpi() {
        // The panel takes its parent's size first, because both centering and the maxX and maxY
        // bounds use this size.
        setSize(getParent().getSize());
        
        /* Panel with background image - center it */    
        background = new KPanel("single-image-bg-panel");
        add(background);
        
        QPixmap image = getImage(Activator.ssService.getSingleImagePath());        
        if (image != null) {
            background.setBackground(image);
            background.setSize(image.size().width(), image.size().height());
            // Centering example: for an 800 by 480 panel and a 600 by 400 image, the image is
            // placed at 100, 40.
            background.setPosition(getWidth() / 2.0 - background.getWidth() / 2.0, getHeight() / 2.0 - background.getHeight() / 2.0);
            
            // These are absolute size differences, so the bound stays non-negative whether the
            // image is larger or smaller; a 1000-wide image on an 800-wide panel gives maxX 200.
            maxX = Math.abs((int) (background.getWidth() - getWidth()));
            maxY = Math.abs((int) (background.getHeight() - getHeight()));            
        } else {
            Logger.debug("Cannot find image for SINGLE IMAGE screen saver mode");
            // The failing path is passed to the fallback, and false tells the caller the panel
            // could not be shown.
            Activator.ssService.fallback(2, 
                                         "ScreenSaver.Message.SingleImage.INVALID_IMAGE_PATH", 
                                         new Object[]{Activator.ssService.getSingleImagePath()});
            return false;
        }
        return true;
    }

    @Override
    public void hideScreenSaverSpi() {
        if (background != null) {
            background.destroy();
            background = null;
        }
    }

    /**
     * The load asks ImageScalingUtils for a target size; a null size keeps the image as loaded,
     * and a differing size replaces it with a scaled copy after the original's native pixmap is
     * disposed.
     */
    private QPixmap getImage(String imageFile) {
        QPixmap image = KSkinManager.loadUserImage(imageFile);
        int[] scaledImageSize = ImageScalingUtils.getScaledImageSize(image, 
                                                                     Activator.ssService.getImageScalingType(), 
                                                                     ScreenSaverMetrics.getSingleImageMaxWidth(), 
                                                                     ScreenSaverMetrics.getSingleImageMaxHeight());
        if (scaledImageSize != null) {
            boolean shouldScale = image.width() != scaledImageSize[0] || image.height() != scaledImageSize[1];
            if (shouldScale) {
                QPixmap scaled = image.scaled(scaledImageSize[0], 
                                              scaledImageSize[1]);
                ((QtJambiObject)image).dispose();
                image = scaled;
            }
        }           
        
        return image;
    }

    @Override
    public void timeout() {
        double compWidth = getWidth();
        double compHeight = getHeight();
        // A zero-sized panel, before layout has happened, leaves the image where it is.
        if (compWidth > 0 && compHeight > 0) {
            // getRandom returns 0 to max-1, so the offsets range from 1 to max; with maxX 200, x
            // is 1 to 200.
            int x = getRandom(maxX) + 1;
            int y = getRandom(maxY) + 1;

            /* Move in the negative direction when the image is larger than the panel */
            if (background.getWidth() > compWidth) {
                // A 1000-wide image on an 800-wide panel gets x from -200 to -1, so it still
                // covers the panel; a smaller image gets x from 1 to 200 and its right edge stays
                // inside.
                x = -x;    
            }
            if (background.getHeight() > compHeight) {
                y = -y;
            }
            
            background.setPosition(x, y);
        }
    }
    
    /**
     * nextInt needs a positive bound, so a zero difference maps to 1; the result is then always 0
     * and the offset always 1.
     */
    private int getRandom(int max) {
        return randomGen.nextInt(max == 0 ? 1 : max);
    }
}
