/*
 * Holds pixel layout geometry for two screen variants and returns the set that matches
 * KUtils.is9Inch(), which is asked again on every getter call rather than cached. Each fixed-size
 * getter picks the _9 or _12 constant. The grid helpers derive positions and spans from a unit
 * size plus a gap. The two text checks measure a string in a skin font and compare it with the
 * room available. The band rectangles stack vertically, each y being the sum of the heights above
 * it.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;

/**
 *  This class provides all the common constants used, for example, for the layouting.
 */
public class GUIConstants {
    /**
     * The content, navigation, status and preview bands stack: in the 9-inch set the navbar starts
     * at y 352, the status bar at 352+75=427 and the preview at 427+53=480, the full scene height;
     * the 12-inch set gives 608, 734 and 800.
     */
    public static final QRectF CONTENT_BOUNDS_9 = new QRectF(6,0,794,352);
    public static final QRectF CONTENT_BOUNDS_12 = new QRectF(10,0,1270,608);
    public static final QRectF NAVBAR_BOUNDS_9 = new QRectF(0,CONTENT_BOUNDS_9.height(),800,75);
    public static final QRectF NAVBAR_BOUNDS_12 = new QRectF(0,CONTENT_BOUNDS_12.height(),1280,126);
    public static final QRectF STATUSBAR_BOUNDS_9 = new QRectF(0,CONTENT_BOUNDS_9.height()+NAVBAR_BOUNDS_9.height(),800,53);
    public static final QRectF STATUSBAR_BOUNDS_12 = new QRectF(0,CONTENT_BOUNDS_12.height()+NAVBAR_BOUNDS_12.height(),1280,66);
    public static final QRectF PREVIEW_BOUNDS_9 = new QRectF(0,CONTENT_BOUNDS_9.height()+NAVBAR_BOUNDS_9.height()+STATUSBAR_BOUNDS_9.height(),800,60);
    public static final QRectF PREVIEW_BOUNDS_12 = new QRectF(0,CONTENT_BOUNDS_12.height()+NAVBAR_BOUNDS_12.height()+STATUSBAR_BOUNDS_12.height(),1280,60);
    /**
     * The preview scenes add the 60-pixel preview band to the normal scene, so 480+60=540 and
     * 800+60=860.
     */
    public static final QRectF SCENE_BOUNDS_9 = new QRectF(0,0,800,480);
    public static final QRectF SCENE_BOUNDS_12 = new QRectF(0,0,1280,800);
    public static final QRectF SCENE_PREVIEW_BOUNDS_9 = new QRectF(0,0,800,540);
    public static final QRectF SCENE_PREVIEW_BOUNDS_12 = new QRectF(0,0,1280,860);
    
    /**
     * Page sizes match the content band sizes. The swap widths equal three 9-inch or four 12-inch
     * button columns as getCellWidth computes them, 3*(191+8)-8=589 and 4*(244+10)-10=1006; the
     * title widths 788 and 1260 likewise equal four and five columns.
     */
    public static final QSizeF PAGE_SIZE_9 = new QSizeF(794,352);
    public static final QSizeF PAGE_SIZE_12 = new QSizeF(1270,608);
    public static final QSizeF PAGE_SIZE_SWAP_9 = new QSizeF(589,352);
    public static final QSizeF PAGE_SIZE_SWAP_12 = new QSizeF(1006,608);
    public static final QSizeF PAGETITLE_SIZE_9 = new QSizeF(788,27);
    public static final QSizeF PAGETITLE_SIZE_12 = new QSizeF(1260,37);
    public static final QSizeF FULLPAGETITLE_SIZE_9 = new QSizeF(800,27);
    public static final QSizeF FULLPAGETITLE_SIZE_12 = new QSizeF(1280,37);
    /**
     * Full-width titles start at the content band's left inset of 6 or 10 pixels.
     */
    public static final QPointF FULLPAGETITLE_LOC_9 = new QPointF(6,0);
    public static final QPointF FULLPAGETITLE_LOC_12 = new QPointF(10,0);
    public static final QSizeF BUTTON_SIZE_9 = new QSizeF(191,49);
    public static final QSizeF BUTTON_SIZE_12 = new QSizeF(244,65);
    public static final int BUTTON_HORIZONTAL_GAP_9 = 8;
    public static final int BUTTON_HORIZONTAL_GAP_12 = 10;
    public static final int BUTTON_VERTICAL_GAP_9 = 5;
    public static final int BUTTON_VERTICAL_GAP_12 = 6;
    public static final QSizeF CONTROL_FRAME_SIZE_9 = new QSizeF(191,75);
    public static final QSizeF CONTROL_FRAME_SIZE_12 = new QSizeF(244,106);
    public static final int FRAME_VERTICAL_GAP_9 = 6;
    public static final int FRAME_VERTICAL_GAP_12 = 8;
    public static final int FRAME_HORIZONTAL_GAP_9 = 8;
    public static final int FRAME_HORIZONTAL_GAP_12 = 10;
    
    /**
     * Private, so it is reachable only through getStartButtonSize; its height equals the navbar
     * band height, 75 or 126.
     */
    private static final QSizeF START_BUTTON_SIZE_9 = new QSizeF(116,75);
    private static final QSizeF START_BUTTON_SIZE_12 = new QSizeF(188,126);
    public static final QSizeF NAVBAR_BUTTON_SIZE_9 = new QSizeF(114,71);
    public static final QSizeF NAVBAR_BUTTON_SIZE_12 = new QSizeF(150,102);
    public static final QSizeF STATUSBAR_BUTTON_SIZE_9 = new QSizeF(45,41);
    public static final QSizeF STATUSBAR_BUTTON_SIZE_12 = new QSizeF(66,58);
    
    public static final QSizeF STATUSBAR_DATE_SIZE_9 = new QSizeF(115,41);
    public static final QSizeF STATUSBAR_DATE_SIZE_12 = new QSizeF(161,58);
    public static final QSizeF STATUSBAR_TIME_SIZE_9 = new QSizeF(82,41);
    public static final QSizeF STATUSBAR_TIME_SIZE_12 = new QSizeF(110,58);
    public static final QSizeF STATUSBAR_VOLUME_SIZE_9 = new QSizeF(45,41);
    public static final QSizeF STATUSBAR_VOLUME_SIZE_12 = new QSizeF(81,58);
    
    public static final int STATUSBAR_TIME_ICON_WIDTH_9 = 25;
    public static final int STATUSBAR_TIME_ICON_WIDTH_12 = 34;
    
    public static final int STATUSBAR_PLUGIN_Y_9 = 12;
    public static final int STATUSBAR_PLUGIN_Y_12 = 8;
    
    /**
     * Fog rectangles span the scene from its top down to the top of the navbar or status bar band,
     * for 9-inch (0,0,800,352) and (0,0,800,427).
     */
    public static final QRectF NAVBAR_BUTTON_FOG_RECT_9 = new QRectF(SCENE_BOUNDS_9.x(),SCENE_BOUNDS_9.y(),SCENE_BOUNDS_9.width(),NAVBAR_BOUNDS_9.y());
    public static final QRectF NAVBAR_BUTTON_FOG_RECT_12 = new QRectF(SCENE_BOUNDS_12.x(),SCENE_BOUNDS_12.y(),SCENE_BOUNDS_12.width(),NAVBAR_BOUNDS_12.y());
    public static final QRectF STATUSBAR_BUTTON_FOG_RECT_9 = new QRectF(SCENE_BOUNDS_9.x(),SCENE_BOUNDS_9.y(),SCENE_BOUNDS_9.width(),STATUSBAR_BOUNDS_9.y());
    public static final QRectF STATUSBAR_BUTTON_FOG_RECT_12 = new QRectF(SCENE_BOUNDS_12.x(),SCENE_BOUNDS_12.y(),SCENE_BOUNDS_12.width(),STATUSBAR_BOUNDS_12.y());
    
    public static final int SHADOW_OFFSET_9 = 2;
    public static final int SHADOW_OFFSET_12 = 3;
    /**
     * Integer sizes made by casting the scene bounds, giving 800x480 and 1280x800.
     */
    public static final QSize SCENE_SIZE_9 = new QSize((int)SCENE_BOUNDS_9.width(),(int)SCENE_BOUNDS_9.height());
    public static final QSize SCENE_SIZE_12 = new QSize((int)SCENE_BOUNDS_12.width(),(int)SCENE_BOUNDS_12.height());
    
    public static final QSizeF getApplicationPageSize() {
        return KUtils.is9Inch()?PAGE_SIZE_9:PAGE_SIZE_12;
    }
    
    public static final QSizeF getApplicationPageWithSwapSize() {
        return KUtils.is9Inch()?PAGE_SIZE_SWAP_9:PAGE_SIZE_SWAP_12;
    } 
    
    public static final QSizeF getPageTitleSize() {
        return KUtils.is9Inch()?PAGETITLE_SIZE_9:PAGETITLE_SIZE_12;
    }
    
    public static final QSizeF getFullPageTitleSize() {
        return KUtils.is9Inch()?FULLPAGETITLE_SIZE_9:FULLPAGETITLE_SIZE_12;
    }
    
    public static final QPointF getFullPageTitleLocation() {
        return KUtils.is9Inch()?FULLPAGETITLE_LOC_9:FULLPAGETITLE_LOC_12;
    }
    
    public static final QSizeF getApplicationButtonSize() {
        return KUtils.is9Inch()?BUTTON_SIZE_9:BUTTON_SIZE_12;
    }
    
    /**
     * Returns the button horizontal gaps, which hold the same 8 and 10 as FRAME_HORIZONTAL_GAP_9
     * and _12.
     */
    public static final int getFrameHorizontalGap() {
        return KUtils.is9Inch()?BUTTON_HORIZONTAL_GAP_9:BUTTON_HORIZONTAL_GAP_12;
    }
    
    /**
     * Gives the top-left of a button cell relative to the grid origin. Each step adds one size
     * plus one gap, so row 1, column 2 on 9-inch gives (2*199, 1*54) = (398, 54). Negative indices
     * are not rejected.
     */
    public static final QPointF getCellLocation(int row, int column) {
        if (KUtils.is9Inch()) return new QPointF(column*(BUTTON_SIZE_9.width()+BUTTON_HORIZONTAL_GAP_9),row*(BUTTON_SIZE_9.height()+BUTTON_VERTICAL_GAP_9));
        else return new QPointF(column*(BUTTON_SIZE_12.width()+BUTTON_HORIZONTAL_GAP_12),row*(BUTTON_SIZE_12.height()+BUTTON_VERTICAL_GAP_12));
    }
    
    /**
     * Gives the span of a block of cells: n sizes plus n-1 gaps, written as n*(size+gap)-gap. Two
     * rows by three columns on 9-inch give 589 by 103. Zero rows or columns yield minus one gap
     * (-5 or -8), not 0.
     */
    public static final QSizeF getCellSize(int rows, int columns) {
        if (KUtils.is9Inch()) return new QSizeF(columns*(BUTTON_SIZE_9.width()+BUTTON_HORIZONTAL_GAP_9)-BUTTON_HORIZONTAL_GAP_9,rows*(BUTTON_SIZE_9.height()+BUTTON_VERTICAL_GAP_9)-BUTTON_VERTICAL_GAP_9);
        else return new QSizeF(columns*(BUTTON_SIZE_12.width()+BUTTON_HORIZONTAL_GAP_12)-BUTTON_HORIZONTAL_GAP_12,rows*(BUTTON_SIZE_12.height()+BUTTON_VERTICAL_GAP_12)-BUTTON_VERTICAL_GAP_12);
    }
    
    /**
     * Uses the same height formula as getCellSize on its own; for example, 3 rows on 12-inch give
     * 3*71-6=207.
     */
    public static final double getCellHeight(int rows) {
        if (KUtils.is9Inch()) return rows*(BUTTON_SIZE_9.height()+BUTTON_VERTICAL_GAP_9)-BUTTON_VERTICAL_GAP_9;
        else return rows*(BUTTON_SIZE_12.height()+BUTTON_VERTICAL_GAP_12)-BUTTON_VERTICAL_GAP_12;
    }
    
    public static final double getCellWidth(int columns) {
        if (KUtils.is9Inch()) return columns*(BUTTON_SIZE_9.width()+BUTTON_HORIZONTAL_GAP_9)-BUTTON_HORIZONTAL_GAP_9;
        else return columns*(BUTTON_SIZE_12.width()+BUTTON_HORIZONTAL_GAP_12)-BUTTON_HORIZONTAL_GAP_12;
    }
    
    
    
    public static final int getFrameVerticalGap() {
        return KUtils.is9Inch()?FRAME_VERTICAL_GAP_9:FRAME_VERTICAL_GAP_12;
    }
    
    /**
     * Gives a control-frame grid position, stepping by frame size plus frame gap; row 1, column 1
     * on 9-inch is (199, 81).
     */
    public static final QPointF getControlFrameLocation(int row, int column) {
        if (KUtils.is9Inch()) return new QPointF(column*(CONTROL_FRAME_SIZE_9.width()+FRAME_HORIZONTAL_GAP_9),row*(CONTROL_FRAME_SIZE_9.height()+FRAME_VERTICAL_GAP_9));
        else return new QPointF(column*(CONTROL_FRAME_SIZE_12.width()+FRAME_HORIZONTAL_GAP_12),row*(CONTROL_FRAME_SIZE_12.height()+FRAME_VERTICAL_GAP_12));
    }
    
    /**
     * Spans a block of frames as n*size+(n-1)*gap, which gives the same result as the cell form; 4
     * columns on 9-inch give 4*191+3*8=788. With zero rows or columns the span is minus one gap.
     */
    public static final QSizeF getControlFrameSize(int rows, int columns) {
        if (KUtils.is9Inch()) return new QSizeF(columns*CONTROL_FRAME_SIZE_9.width()+(columns-1)*FRAME_HORIZONTAL_GAP_9,rows*CONTROL_FRAME_SIZE_9.height()+(rows-1)*FRAME_VERTICAL_GAP_9);
        else return new QSizeF(columns*CONTROL_FRAME_SIZE_12.width()+(columns-1)*FRAME_HORIZONTAL_GAP_12,rows*CONTROL_FRAME_SIZE_12.height()+(rows-1)*FRAME_VERTICAL_GAP_12);
    }
    
    /**
     * getControlFrameWidth and getControlFrameHeight repeat the per-axis parts of
     * getControlFrameSize; one 12-inch column is 244 wide.
     */
    public static final double getControlFrameWidth(int columns) {
        if (KUtils.is9Inch()) return columns*CONTROL_FRAME_SIZE_9.width()+(columns-1)*FRAME_HORIZONTAL_GAP_9;
        else return columns*CONTROL_FRAME_SIZE_12.width()+(columns-1)*FRAME_HORIZONTAL_GAP_12;
    }
    
    public static final double getControlFrameHeight(int rows) {
        if (KUtils.is9Inch()) return rows*CONTROL_FRAME_SIZE_9.height()+(rows-1)*FRAME_VERTICAL_GAP_9;
        else return rows*CONTROL_FRAME_SIZE_12.height()+(rows-1)*FRAME_VERTICAL_GAP_12;
    }
    
    
    public static final QRectF getNavigationBarBounds() {
        return KUtils.is9Inch()?NAVBAR_BOUNDS_9:NAVBAR_BOUNDS_12;
    }
    
    public static final QRectF getStatusBarBounds() {
        return KUtils.is9Inch()?STATUSBAR_BOUNDS_9:STATUSBAR_BOUNDS_12;
    }
    
    public static final QRectF getContentBounds() {
        return KUtils.is9Inch()?CONTENT_BOUNDS_9:CONTENT_BOUNDS_12;
    }
    
    public static final QRectF getPreviewBarBounds() {
        return KUtils.is9Inch()?PREVIEW_BOUNDS_9:PREVIEW_BOUNDS_12;
    }
    
    public static final QRectF getSceneBounds() {
        return KUtils.is9Inch()?SCENE_BOUNDS_9:SCENE_BOUNDS_12;
    }
    
    public static final QRectF getPreviewSceneBounds() {
        return KUtils.is9Inch()?SCENE_PREVIEW_BOUNDS_9:SCENE_PREVIEW_BOUNDS_12;
    }
    
    public static final QSizeF getStartButtonSize() {
        return KUtils.is9Inch()?START_BUTTON_SIZE_9:START_BUTTON_SIZE_12;
    }
    
    public static final QSizeF getNavigationButtonSize() {
        return KUtils.is9Inch()?NAVBAR_BUTTON_SIZE_9:NAVBAR_BUTTON_SIZE_12;
    }
    
    public static final QSizeF getStatusbarButtonSize() {
        return KUtils.is9Inch()?STATUSBAR_BUTTON_SIZE_9:STATUSBAR_BUTTON_SIZE_12;
    }
    
    public static final QSizeF getStatusbarDateSize() {
        return KUtils.is9Inch()?STATUSBAR_DATE_SIZE_9:STATUSBAR_DATE_SIZE_12;
    }
    
    /**
     * Widens the base time area by one icon width per icon, so two icons on 9-inch give
     * 82+2*25=132 by 41. A negative count shrinks it.
     */
    public static final QSizeF getStatusbarTimeSize(int iconsCount) {
        QSizeF size = KUtils.is9Inch()?STATUSBAR_TIME_SIZE_9:STATUSBAR_TIME_SIZE_12;
        int iconsWidth = iconsCount*(KUtils.is9Inch()?STATUSBAR_TIME_ICON_WIDTH_9:STATUSBAR_TIME_ICON_WIDTH_12);
        return new QSizeF(size.width()+iconsWidth,size.height());
    }
    
    public static final QSizeF getStatusbarVolumeSize() {
        return KUtils.is9Inch()?STATUSBAR_VOLUME_SIZE_9:STATUSBAR_VOLUME_SIZE_12;
    }
    
    public static final int getStatusbarPluginY() {
        return KUtils.is9Inch()?STATUSBAR_PLUGIN_Y_9:STATUSBAR_PLUGIN_Y_12;
    }
    
    public static final QRectF getNavigationButtonFogRect() {
        return KUtils.is9Inch()?NAVBAR_BUTTON_FOG_RECT_9:NAVBAR_BUTTON_FOG_RECT_12;
    }
    
    public static final QRectF getStatusbarButtonFogRect() {
        return KUtils.is9Inch()?STATUSBAR_BUTTON_FOG_RECT_9:STATUSBAR_BUTTON_FOG_RECT_12;
    }
    
    /**
     * Returns 3 on 9-inch and 4 on 12-inch. getLastCellColumn shares this column value, while
     * getLastCellRow uses 5 or 7.
     */
    public static final int getLastControlFrameColumn() {
        return KUtils.is9Inch()?3:4;
    }
    
    public static final int getLastControlFrameRow() {
        return KUtils.is9Inch()?3:4;
    }
    
    public static final int getLastCellColumn() {
        return getLastControlFrameColumn();
    }
    
    public static final int getLastCellRow() {
        return KUtils.is9Inch()?5:7;
    }

    public static final int getShadowOffset() {
        return KUtils.is9Inch()?SHADOW_OFFSET_9:SHADOW_OFFSET_12;
    }
    
    /**
     * Reports whether the text, padded by a side gap at each end, fits the width of the given
     * number of frame columns. The font is looked up from the skin on every call.
     */
    public static final boolean checkControlFrameTextWidth(String text, boolean isRocker, int columns) {

	    QFont font = KSkinManager.getFont("ControlFrame", "Information Font");
	    QFontMetricsF fontMetrics = new QFontMetricsF(font);
	    
	    int hgap = KUtils.is9Inch()?6:10;
	    double textWidth = fontMetrics.width(text)+hgap+hgap;
	    double controlFrameWidth = GUIConstants.getControlFrameWidth(columns);
	    // A rocker splits the span into two halves after taking 2 pixels off. One 9-inch column
	    // gives (191-2)/2=94.5, so with 6+6 padding the text may be at most 82.5 pixels wide.
	    if (isRocker) controlFrameWidth = (controlFrameWidth-2)/2;

	    return textWidth<=controlFrameWidth;
    }

    /**
     * Applies the same test against a fixed bubble width rather than a frame span, using the state
     * display font; a rocker bubble is roughly half as wide.
     */
    public static final boolean checkBubbleTextWidth(String text, boolean isRocker) {

		QFont font = KSkinManager.getFont("ControlFrame", "State Display Font");
		QFontMetricsF fontMetrics = new QFontMetricsF(font);
	
		int hgap = 0;
		double bubbleWidth = 0;
		if (KUtils.is9Inch()) {
			hgap = 8;
			bubbleWidth = isRocker?72:143;
		} else {
			hgap = 10;
			// For example, a 12-inch non-rocker bubble of 246 with 10+10 padding accepts text up
			// to 226 pixels, while the 9-inch rocker limit is 72-16=56.
			bubbleWidth = isRocker?122:246;
		}
		
		double textWidth = fontMetrics.width(text)+hgap+hgap;
	    return textWidth<=bubbleWidth;
    }
}
