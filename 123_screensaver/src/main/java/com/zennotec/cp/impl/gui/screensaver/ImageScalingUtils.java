package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.sys.firmware.ImageScalingStrategy;
import com.trolltech.qt.gui.QPixmap;

public class ImageScalingUtils {

    /**
     * Maintains image aspect ratio, image data is scaled. 
     */
    public static final ImageScalingStrategy IMAGE_SCALE_FIT_KEEP_RATIO_STRATEGY = new ScaleToFitKeepRatioStrategy();
    
    /**
     * Does not maintain image aspect ratio, scales image data to the window dimensions.
     */
    public static final ImageScalingStrategy IMAGE_SCALE_FIT_STRATEGY = new ScaleToFitScreenStrategy();
    
    /**
     * Does not scale; the original image dimensions are preserved.
     */
    public static final ImageScalingStrategy IMAGE_SCALE_KEEP_STRATEGY = new NoScaleStrategy();
    
    /**
     * 1 stretches to the bounds, 2 fits and keeps the ratio, 3 keeps the original size; any other
     * value throws.
     */
    public static ImageScalingStrategy getScalingStrategy(byte imageScalingType){
    
        switch (imageScalingType) {
        case 1:
            return IMAGE_SCALE_FIT_STRATEGY;
        case 2:
            return IMAGE_SCALE_FIT_KEEP_RATIO_STRATEGY;
        case 3:
            return IMAGE_SCALE_KEEP_STRATEGY;
        default:
            throw new IllegalArgumentException("Unknown image scaling type: " + imageScalingType);
        }
    }
    
    /**
     * Returns the scaled image size for a specified image scaling type and maximum allowed dimensions.
     * 
     * @param image - the image that needs to be scaled.
     * @param imageScalingType - the type of the image scaling. 
     * @param maxWidth - the maximum allowed width for the scaled image. 
     * @param maxHeight - the maximum allowed height for the scaled image.
     * @return the scaled width and height, or null if the image is null.
     */
    public static int[] getScaledImageSize(QPixmap image, byte imageScalingType, int maxWidth, int maxHeight) {
        // Null is checked before the type, so a null image returns null even for an unknown type.
        if (image == null) {
            return null;
        }
        
        int width = image.width();
        int height = image.height();

        // Strategies are shared singletons; they hold no state between calls.
        ImageScalingStrategy scalingStrategy = getScalingStrategy(imageScalingType);
        return scalingStrategy.getScaledSize(width, height, maxWidth, maxHeight);
    }
}
