package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.sys.firmware.ImageScalingStrategy;

/**
 * Fits the image to the bounds ignoring the aspect ratio.
 */
public class ScaleToFitScreenStrategy implements ImageScalingStrategy {

    public int[] getScaledSize(int imageWidth, int imageHeight, int width, int height) {
        // The image size is ignored; the result is always the given bounds.
        return new int[] {width, height};
    }
}
