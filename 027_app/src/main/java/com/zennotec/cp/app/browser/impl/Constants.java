/*
 * Fixed pixel sizes and positions for browser buttons, labels and view areas, shared by the
 * browser classes.
 */
package com.zennotec.cp.app.browser.impl;

/**
 * Define constants will be used in the other classes.
 */
public interface Constants {
        /**
         * Interface fields are implicitly public static final, so these are compile-time constants
         * inlined into each user.
         */
        int BUTTON_WIDTH = 191;
        int BUTTON_HEIGHT = 49;
        int BUTTON_X = 0;
        int BUTTON_LAST_X = 597;
        int BUTTON_LAST_Y = 297;
        int BUTTON_Y = 27;
        int BUTTON_VERTICAL_GAP = 5;
        int BUTTON_HORIZONTAL_GAP = 8;
        int LABEL_HEIGHT = 27;
        int SINGLE_CELL_WIDTH = 63;
        int SINGLE_CELL_HEIGHT = 49;
        

        
        int TOTAL_WIDTH = 800;
        int TOTAL_HEIGHT = 480;
        
        int USABLE_WIDTH = 788;
        int USABLE_HEIGHT = 346;
        
        int NORMAL_BROWSER_WIDTH = 589;
        int SCROLL_WIDTH = 51;
}
