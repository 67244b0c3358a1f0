/*
 * Returns the image's own size and ignores the bounds passed in.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.sys.firmware.ImageScalingStrategy;

/**
 * The image is not scaled.
 */
public class NoScaleStrategy implements ImageScalingStrategy {

    public int[] getScaledSize(int imageWidth, int imageHeight, int width, int height) {
        return new int[] {imageWidth, imageHeight};
    }
}
