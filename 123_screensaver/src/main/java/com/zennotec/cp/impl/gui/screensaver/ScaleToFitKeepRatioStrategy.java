/*
 * Divides both sides by the larger of the image-to-bound ratios, so the result fits the bounds
 * with the aspect ratio kept; smaller images get enlarged.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.sys.firmware.ImageScalingStrategy;

/**
 * Fits the image to the bounds and keeps the aspect ratio.
 */
public class ScaleToFitKeepRatioStrategy implements ImageScalingStrategy {

    public int[] getScaledSize(int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        double widthRatio = (double) imageWidth / (double) maxWidth;
        double heightRatio = (double) imageHeight / (double) maxHeight;
        // Example: 1600x900 into 800x600 gives ratios 2.0 and 1.5, so both sides are divided by
        // 2.0, which yields 800x450.
        double maxRatio = widthRatio > heightRatio ? widthRatio : heightRatio;

        imageWidth = (int) ((double) imageWidth / maxRatio);
        imageHeight = (int) ((double) imageHeight / maxRatio);
        
        return new int[] {imageWidth, imageHeight};
    }
}
