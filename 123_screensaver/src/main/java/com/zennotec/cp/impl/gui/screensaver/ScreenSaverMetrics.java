/*
 * Supplies screen-saver layout sizes that depend on the display: each getter asks KUtils.is9Inch()
 * at call time and returns either the 9-inch or the 12-inch constant, so results follow whichever
 * display is reported when called.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KUtils;

public class ScreenSaverMetrics {
    
    private static final int ANALOG_CLOCK_SIZE_9 = 365;
    private static final int ANALOG_CLOCK_SIZE_12 = 540;
    
    /**
     * Image limits are the full scene width and height for each display size, truncated to int
     * once when the class loads.
     */
    private static final int SINGLE_IMAGE_MAX_WIDTH_9 = 
        (int) GUIConstants.SCENE_BOUNDS_9.width();
    private static final int SINGLE_IMAGE_MAX_WIDTH_12 = 
        (int) GUIConstants.SCENE_BOUNDS_12.width();
    private static final int SINGLE_IMAGE_MAX_HEIGHT_9 = 
        (int) GUIConstants.SCENE_BOUNDS_9.height();
    private static final int SINGLE_IMAGE_MAX_HEIGHT_12 = 
        (int) GUIConstants.SCENE_BOUNDS_12.height();
    
    public static int getAnalogClockSize(){
        return KUtils.is9Inch() ? ANALOG_CLOCK_SIZE_9 : ANALOG_CLOCK_SIZE_12; 
    }
    
    public static int getSingleImageMaxWidth(){
        return KUtils.is9Inch() ? SINGLE_IMAGE_MAX_WIDTH_9 : SINGLE_IMAGE_MAX_WIDTH_12;
    }
    
    public static int getSingleImageMaxHeight(){
        return KUtils.is9Inch() ? SINGLE_IMAGE_MAX_HEIGHT_9 : SINGLE_IMAGE_MAX_HEIGHT_12;
    }

}
