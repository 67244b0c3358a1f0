/*
 * Supplies fixed layout geometry for the browser screens in two sets, one for the 9-inch screen
 * and one for the larger screen. Every getter picks a set at call time by asking KUtils.is9Inch().
 * The favicon, title, URL and bookmark-separator getters also ask KUtils.isUserRightToLeft() and
 * return mirrored values. Getters return the shared static objects themselves, not copies.
 */
package com.zennotec.cp.impl.gui.browser;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;

public class KWebViewMetrics {

    /**
     * Scene sizes for the two screens; their widths also feed SCROLL_CONTROLS_DX below.
     */
    private static final QSizeF SCENE_SIZE_9 = new QSizeF(800, 480);
    private static final QSizeF SCENE_SIZE_12 = new QSizeF(1280, 800);

    private static final int BM_LIST_H_9 = 350;
    private static final int BM_LIST_H_12 = 626;

    /**
     * Height of one bookmark row; the title and URL boxes reuse it as their height so text spans
     * the whole row.
     */
    private static final int BM_LINE_H_9 = 36;
    private static final int BM_LINE_H_12 = 46;

    /**
     * Right-to-left icon boxes mirror the left-to-right ones: 800 - 12 - 16 = 772 and 1280 - 15 -
     * 16 = 1249.
     */
    private static final QRectF BM_ICON_BOUNDS_9         = new QRectF(12,  10, 16, 16);
    private static final QRectF BM_ICON_BOUNDS_12        = new QRectF(15, 15, 16, 16);
    private static final QRectF BM_ICON_BOUNDS_9_RTL     = new QRectF(772,  10, 16, 16);
    private static final QRectF BM_ICON_BOUNDS_12_RTL    = new QRectF(1249, 15, 16, 16);

    /**
     * Mirrored title boxes keep the same edge gap: 292 + 468 = 760 = 800 - 40, and 578 + 656 =
     * 1234 = 1280 - 46.
     */
    private static final QRectF BM_TITLE_BOUNDS_9        = new QRectF(40, 0, 468, BM_LINE_H_9);
    private static final QRectF BM_TITLE_BOUNDS_12       = new QRectF(46, 0, 656, BM_LINE_H_12);
    private static final QRectF BM_TITLE_BOUNDS_9_RTL    = new QRectF(292, 0, 468, BM_LINE_H_9);
    private static final QRectF BM_TITLE_BOUNDS_12_RTL   = new QRectF(578, 0, 656, BM_LINE_H_12);

    /**
     * The left-to-right URL box ends 12 px from the right edge on the 9-inch screen (532 + 256 =
     * 788) and exactly at the edge on the larger one (732 + 548 = 1280).
     */
    private static final QRectF BM_URL_BOUNDS_9          = new QRectF(532, 0, 256, BM_LINE_H_9);
    private static final QRectF BM_URL_BOUNDS_12         = new QRectF(732, 0, 548, BM_LINE_H_12);
    private static final QRectF BM_URL_BOUNDS_9_RTL      = new QRectF(12, 0, 270, BM_LINE_H_9);
    private static final QRectF BM_URL_BOUNDS_12_RTL     = new QRectF(15, 0, 548, BM_LINE_H_12);

    /**
     * Close button sits flush in the top-right corner: 756 + 44 = 800 and 1224 + 56 = 1280.
     */
    public static final QRectF CLOSE_BTN_BOUNDS_9        = new QRectF(756, 0, 44, 30);
    public static final QRectF CLOSE_BTN_BOUNDS_12       = new QRectF(1224, 0, 56, 45);

    /**
     * Top of the footer strip, also returned as the viewport height. It plus the controls height
     * fills the scene: 431 + 49 = 480 and 735 + 65 = 800.
     */
    private static final int BUTTONS_POS_Y_9 = 431;
    private static final int BUTTONS_POS_Y_12 = 735;

    private static final int CONTROLS_HEIGHT_9 = 49;
    private static final int CONTROLS_HEIGHT_12 = 65;
    private static final QRectF CONTROLS_BOUNDS_9 = new QRectF(0,
            BUTTONS_POS_Y_9, 800, CONTROLS_HEIGHT_9);
    private static final QRectF CONTROLS_BOUNDS_12 = new QRectF(0,
            BUTTONS_POS_Y_12, 1280, CONTROLS_HEIGHT_12);

    /**
     * X of the line between the title and URL columns; 520 falls between the title end (40 + 468 =
     * 508) and the URL start at 532.
     */
    private static final int BM_SEP_POSX_9 = 520;
    private static final int BM_SEP_POSX_12 = 717;
    private static final int BM_SEP_POSX_9_RTL = 292;
    private static final int BM_SEP_POSX_12_RTL = 578;

    /**
     * Shadow band ends exactly where the footer starts: 425 + 6 = 431 and 727 + 8 = 735.
     */
    public static final QRect SHADOW_BOUNDS_9 = new QRect(0, 425, 800, 6);
    public static final QRect SHADOW_BOUNDS_12 = new QRect(0, 727, 1280, 8);

    public static final int SCRBAR_MIN_SIZE_9  = 20;
    public static final int SCRBAR_MIN_SIZE_12 = 30;

    public static final QRect H_SCRBAR_BOUNDS_9 = new QRect(20, 417, 760, 4);
    public static final QRect H_SCRBAR_BOUNDS_12 = new QRect(30, 716, 1220, 5);

    public static final QRect V_SCRBAR_BOUNDS_9 = new QRect(790, 50, 4, 361);
    public static final QRect V_SCRBAR_BOUNDS_12 = new QRect(1266, 75, 5, 630);

    /**
     * Five footer button slots with 2 px gaps, spanning the full width (641 + 159 = 800). Valid
     * indexes for getControlButtonBounds are 0 to 4.
     */
    private static final QRectF[] BM_BTNS_BOUNDS_9 = new QRectF[] {
        new QRectF(0,   1, 159, 48),
        new QRectF(161, 1, 158, 48),
        new QRectF(321, 1, 158, 48),
        new QRectF(481, 1, 158, 48),
        new QRectF(641, 1, 159, 48)
    };

    private static final QRectF[] BM_BTNS_BOUNDS_12 = new QRectF[] {
        new QRectF(0,    1, 255, 64),
        new QRectF(257,  1, 254, 64),
        new QRectF(513,  1, 254, 64),
        new QRectF(769,  1, 254, 64),
        new QRectF(1025, 1, 255, 64)
    };

    /**
     * Four separator X positions, one at the right edge of each of the first four button slots
     * (e.g. 159 = 0 + 159).
     */
    private static final int[] SEPARATORS_POS_9 = {
        159, 319, 479, 639
    };

    private static final int[] SEPARATORS_POS_12 = {
        255, 511, 767, 1023
    };

    private static final int ARC_RADIUS_9 = 3;
    private static final int ARC_RADIUS_12 = 6;

    private static final int SCROLL_CONTROLS_WIDTH_9 = 340;
    private static final int SCROLL_CONTROLS_WIDTH_12 = 480;

    /**
     * Static fields initialise in textual order, so CONTROLS_BOUNDS_9 must stay declared above
     * this line or top() runs on null. Resulting y is 431 - 76 = 355, and 735 - 100 = 635 for the
     * larger screen.
     */
    private static final QPointF SCROLL_CONTROLS_POS_9 =
        new QPointF(230,
                    CONTROLS_BOUNDS_9.top() - 76 );

    private static final QPointF SCROLL_CONTROLS_POS_12 =
        new QPointF(400,
                    CONTROLS_BOUNDS_12.top() - 100 );

    /**
     * Half the scene width: 400 on the 9-inch screen and 640 on the larger one. Depends on
     * SCENE_SIZE being initialised earlier.
     */
    private static final int SCROLL_CONTROLS_DX_9 = (int) (SCENE_SIZE_9.width() / 2);
    private static final int SCROLL_CONTROLS_DX_12 = (int) (SCENE_SIZE_12.width() / 2);
    private static final int SCROLL_CONTROLS_DY_9 = 215;
    private static final int SCROLL_CONTROLS_DY_12 = 367;

    public static QSizeF getSceneSize() {
        return KUtils.is9Inch() ? SCENE_SIZE_9 : SCENE_SIZE_12;
    }

    public static QRectF getControlsBounds() {
        return KUtils.is9Inch() ? CONTROLS_BOUNDS_9 : CONTROLS_BOUNDS_12;
    }

    public static int getBmSeparatorPosX() {
        if (KUtils.isUserRightToLeft()) {
            return KUtils.is9Inch() ? BM_SEP_POSX_9_RTL : BM_SEP_POSX_12_RTL;
        }
        return KUtils.is9Inch() ? BM_SEP_POSX_9 : BM_SEP_POSX_12;
    }

    /**
     * Returns the same values as getControlLineHeight.
     */
    public static int getFooterHeight() {
        return KUtils.is9Inch() ? CONTROLS_HEIGHT_9 : CONTROLS_HEIGHT_12;
    }

    /**
     * Taken from the live screen size rather than from the scene-size constants here.
     */
    public static QSize getPanelSize() {
        return KUtils.getScreenSize();
    }

    /**
     * Index must be 0 to 3, otherwise the array access throws ArrayIndexOutOfBoundsException.
     */
    public static int getSeparatorPosX(int index) {
        return KUtils.is9Inch() ? SEPARATORS_POS_9[index] : SEPARATORS_POS_12[index];
    }

    public static QRectF getControlButtonBounds(int index) {
        return KUtils.is9Inch() ? BM_BTNS_BOUNDS_9[index] : BM_BTNS_BOUNDS_12[index];
    }

    /**
     * Width comes from the GUIConstants scene bounds, not from SCENE_SIZE in this class.
     */
    public static int getViewPortWidth() {
        return KUtils.is9Inch() ? (int)GUIConstants.SCENE_BOUNDS_9.width() : (int)GUIConstants.SCENE_BOUNDS_12.width();
    }

    /**
     * Equals the footer's top Y, so the viewport fills everything above the footer.
     */
    public static int getViewPortHeight() {
        return KUtils.is9Inch() ? BUTTONS_POS_Y_9 : BUTTONS_POS_Y_12;
    }

    public static QRectF getCloseButtonBounds() {
        return KUtils.is9Inch() ? CLOSE_BTN_BOUNDS_9 : CLOSE_BTN_BOUNDS_12;
    }

    public static int getControlLineHeight() {
        return KUtils.is9Inch() ? CONTROLS_HEIGHT_9 : CONTROLS_HEIGHT_12;
    }

    public static int getListHeight() {
        return KUtils.is9Inch() ? BM_LIST_H_9 : BM_LIST_H_12;
    }

    /**
     * The int constants widen to double here.
     */
    public static double getLineHeight() {
        return KUtils.is9Inch() ? BM_LINE_H_9 : BM_LINE_H_12;
    }

    public static QRectF getFaviconBounds() {
        if (KUtils.isUserRightToLeft()) {
            return KUtils.is9Inch() ? BM_ICON_BOUNDS_9_RTL : BM_ICON_BOUNDS_12_RTL;
        }

        return KUtils.is9Inch() ? BM_ICON_BOUNDS_9 : BM_ICON_BOUNDS_12;
    }

    public static QRectF getTitleBounds() {
        if (KUtils.isUserRightToLeft()) {
            return KUtils.is9Inch() ? BM_TITLE_BOUNDS_9_RTL : BM_TITLE_BOUNDS_12_RTL;
        }

        return KUtils.is9Inch() ? BM_TITLE_BOUNDS_9 : BM_TITLE_BOUNDS_12;
    }

    public static QRectF getUrlBounds() {
        if (KUtils.isUserRightToLeft()) {
            return KUtils.is9Inch() ? BM_URL_BOUNDS_9_RTL : BM_URL_BOUNDS_12_RTL;
        }

        return KUtils.is9Inch() ? BM_URL_BOUNDS_9 : BM_URL_BOUNDS_12;
    }

    public static int getArcRadius() {
        return KUtils.is9Inch() ? ARC_RADIUS_9 : ARC_RADIUS_12;
    }

    public static QRect getVScrollbarBounds() {
        return KUtils.is9Inch() ? V_SCRBAR_BOUNDS_9 : V_SCRBAR_BOUNDS_12;
    }

    public static QRect getHScrollbarBounds() {
        return KUtils.is9Inch() ? H_SCRBAR_BOUNDS_9 : H_SCRBAR_BOUNDS_12;
    }

    public static int getScrollTumbMinSize() {
        return KUtils.is9Inch() ? SCRBAR_MIN_SIZE_9 : SCRBAR_MIN_SIZE_12;
    }

    public static QRect getShadowBounds() {
        return KUtils.is9Inch() ? SHADOW_BOUNDS_9 : SHADOW_BOUNDS_12;
    }

    public static int getScrollControlWidth() {
        return KUtils.is9Inch() ? SCROLL_CONTROLS_WIDTH_9 : SCROLL_CONTROLS_WIDTH_12;
    }

    public static QPointF getScrollControlPos() {
        return KUtils.is9Inch() ? SCROLL_CONTROLS_POS_9 : SCROLL_CONTROLS_POS_12;
    }

    public static int getScrollControlDX() {
        return KUtils.is9Inch() ? SCROLL_CONTROLS_DX_9 : SCROLL_CONTROLS_DX_12;
    }

    public static int getScrollControlDY() {
        return KUtils.is9Inch() ? SCROLL_CONTROLS_DY_9 : SCROLL_CONTROLS_DY_12;
    }
}
