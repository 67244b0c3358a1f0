/*
 * Holds fixed pixel geometry for the camera GUI and picks one of two constant sets on each call:
 * the _9 values when KUtils.is9Inch() is true and the _12 values otherwise. It covers the
 * thumbnail panel and its label, icon and image areas, the four direction buttons, the fullscreen
 * controls, and video sizes for 4:3 and 16:9. The application panel and the archive and overview
 * buttons are placed from the GUIConstants grid instead of from constants. Most getters return the
 * same static instance every time, so a caller that changes a returned object changes it for every
 * later caller.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;

public class CamGuiMetrics {

	// thumbnail container panel
	private static final QSizeF THUMB_SIZE_9 = new QSizeF(191, 157);
	/**
	 * The thumbnail's parts tile this size exactly. On 9-inch the label height of 23 plus the
	 * image height of 134 gives 157, and the icon at x 171 with width 20 ends at 191. On 12-inch,
	 * 31 + 189 = 220 and 218 + 26 = 244.
	 */
	private static final QSizeF THUMB_SIZE_12 = new QSizeF(244, 220);

	// label bounds
	private static final QRectF THUMB_LABEL_BOUNDS_9 = new QRectF(0, 0, 159, 23);
	private static final QRectF THUMB_LABEL_BOUNDS_12 = new QRectF(0, 0, 203,
			31);

	// icon bounds
	private static final QRectF THUMB_ARCHIVE_ICON_BOUNDS_9 = new QRectF(171,
			0, 20, 20);
	private static final QRectF THUMB_ARCHIVE_ICON_BOUNDS_12 = new QRectF(218,
			0, 26, 26);

	// image bounds
	private static final QRectF THUMB_IMAGE_BOUNDS_9 = new QRectF(0, 23, 191,
			134);
	/**
	 * The image starts at the label's height, so it sits directly below the label and spans the
	 * full thumbnail width.
	 */
	private static final QRectF THUMB_IMAGE_BOUNDS_12 = new QRectF(0, 31, 244,
			189);

	// control buttons bounds
	private static final QRectF CTRL_LEFT_BOUNDS_9 = new QRectF(17, 31, 40, 40);
	/**
	 * The direction buttons form a cross. On 9-inch the left centre (17 + 20 = 37) and right
	 * centre (135 + 20 = 155) average to 96, which is also the centre of up and down (76 + 20). On
	 * 12-inch, (43 + 201) / 2 = 122 = 94 + 28.
	 */
	private static final QRectF CTRL_LEFT_BOUNDS_12 = new QRectF(15, 76, 56, 56);
	private static final QRectF CTRL_RIGHT_BOUNDS_9 = new QRectF(135, 31, 40,
			40);
	private static final QRectF CTRL_RIGHT_BOUNDS_12 = new QRectF(173, 76, 56,
			56);
	private static final QRectF CTRL_UP_BOUNDS_9 = new QRectF(76, 7, 40, 40);
	private static final QRectF CTRL_UP_BOUNDS_12 = new QRectF(94, 15, 56, 56);
	private static final QRectF CTRL_DOWN_BOUNDS_9 = new QRectF(76, 56, 40, 40);
	private static final QRectF CTRL_DOWN_BOUNDS_12 = new QRectF(94, 136, 56, 56);

	// control buttons 
	private static final int CTRLS_FULL_WIDTH_9 = 510;
	/**
	 * On 12-inch the controls run from x 280 to 280 + 720 = 1000. On 9-inch they run from 145 to
	 * 145 + 510 = 655.
	 */
	private static final int CTRLS_FULL_WIDTH_12 = 720;
	private static final QPointF CTRLS_FULL_POS_9 = new QPointF(145, 404);
	private static final QPointF CTRLS_FULL_POS_12 = new QPointF(280, 700);
	private static final QSizeF FULL_SCREEN_BTN_SIZE_9 = new QSizeF(44, 30);
	private static final QSizeF FULL_SCREEN_BTN_SIZE_12 = new QSizeF(56, 52);
	
	/**
	 * Grid cell indices passed to GUIConstants.getCellLocation together with the last column. The
	 * overview button always sits one cell past the archive button (5 after 4, 7 after 6).
	 */
	static final int ARCHIVE_BUTTON_WEEK = 4;
	static final int ARCHIVE_BUTTON_WEEK_12 = 6;
	static final int OVERVIEW_BUTTON_WEEK = 5;
	static final int OVERVIEW_BUTTON_WEEK_12 = 7;
	
	private static final QSize VIDEO_NORMAL_4_3_9 = new QSize(425, 318);
	private static final QSize VIDEO_NORMAL_4_3_12 = new QSize(749, 562);
	/**
	 * Each display keeps one video height for both aspect ratios and changes only the width. For
	 * example, 318 × 4/3 ≈ 424 gives 425 and 318 × 16/9 ≈ 565 gives 565. On 12-inch, 562 gives 749
	 * and 999.
	 */
	private static final QSize VIDEO_NORMAL_16_9_9 = new QSize(565, 318);
	private static final QSize VIDEO_NORMAL_16_9_12 = new QSize(999, 562);
	private static final QSize VIDEO_FULL_4_3_9 = new QSize(640, 480);
	/**
	 * The fullscreen 12-inch 4:3 size is 800 × 4/3 ≈ 1066, kept at the 800 height. The 16:9 sizes
	 * use the exact 1280×720 and 800×450.
	 */
	private static final QSize VIDEO_FULL_4_3_12 = new QSize(1066, 800);
	private static final QSize VIDEO_FULL_16_9_9 = new QSize(800, 450);
	private static final QSize VIDEO_FULL_16_9_12 = new QSize(1280, 720);

	public static QSizeF getThumbSize() {
		return KUtils.is9Inch() ? THUMB_SIZE_9 : THUMB_SIZE_12;
	}

	public static QRectF getThumbLabelBounds() {
		return KUtils.is9Inch() ? THUMB_LABEL_BOUNDS_9 : THUMB_LABEL_BOUNDS_12;
	}

	public static QRectF getThumbArchiveIconBounds() {
		return KUtils.is9Inch() ? THUMB_ARCHIVE_ICON_BOUNDS_9
				: THUMB_ARCHIVE_ICON_BOUNDS_12;
	}

	public static QRectF getThumbImageBounds() {
		return KUtils.is9Inch() ? THUMB_IMAGE_BOUNDS_9 : THUMB_IMAGE_BOUNDS_12;
	}

	public static QRectF getApplicationPanelBounds() {
		// Starts one pixel below the page title. Width and height come from the GUIConstants cell
		// width and height for one past the last column and row, each plus the shadow offset. A
		// new rectangle is built on every call.
		return new QRectF(0, GUIConstants.getPageTitleSize().height() + 1,
				GUIConstants.getCellWidth(GUIConstants.getLastCellColumn() + 1)
						+ GUIConstants.getShadowOffset(),
				GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1)
						+ GUIConstants.getShadowOffset());
	}

	public static int getThumbHorizontalGap() {
		// The 9-inch gaps are 8 horizontal and 5 vertical; all other displays use 10 and 6.
		return KUtils.is9Inch() ? 8 : 10;
	}

	public static int getThumbVerticalGap() {
		return KUtils.is9Inch() ? 5 : 6;
	}

	public static QRectF getControlBtnBoundsLeft() {
		return KUtils.is9Inch() ? CTRL_LEFT_BOUNDS_9 : CTRL_LEFT_BOUNDS_12;
	}

	public static QRectF getControlBtnBoundsRight() {
		return KUtils.is9Inch() ? CTRL_RIGHT_BOUNDS_9 : CTRL_RIGHT_BOUNDS_12;
	}

	public static QRectF getControlBtnBoundsUp() {
		return KUtils.is9Inch() ? CTRL_UP_BOUNDS_9 : CTRL_UP_BOUNDS_12;
	}

	public static QRectF getControlBtnBoundsDown() {
		return KUtils.is9Inch() ? CTRL_DOWN_BOUNDS_9 : CTRL_DOWN_BOUNDS_12;
	}

	public static QRectF getArchiveButtonBounds() {
		QPointF pos = GUIConstants.getCellLocation(KUtils.is9Inch() 
				? ARCHIVE_BUTTON_WEEK : ARCHIVE_BUTTON_WEEK_12, 
				GUIConstants.getLastCellColumn());
		// Both button getters use the standard application button size and differ only in the grid
		// cell used for the position.
		QSizeF size = GUIConstants.getApplicationButtonSize();
		return new QRectF(pos, size);
	}
	
	public static QRectF getOverviewButtonBounds() {
		QPointF pos = GUIConstants.getCellLocation(KUtils.is9Inch() 
				? OVERVIEW_BUTTON_WEEK : OVERVIEW_BUTTON_WEEK_12, 
				GUIConstants.getLastCellColumn());
		QSizeF size = GUIConstants.getApplicationButtonSize();
		return new QRectF(pos, size);
	}
	
	public static int getFullscreenControlsWidth() {
		return KUtils.is9Inch() ? CTRLS_FULL_WIDTH_9 : CTRLS_FULL_WIDTH_12;
	}
	
	public static QPointF getFullscreenControlsPos() {
		return KUtils.is9Inch() ? CTRLS_FULL_POS_9 : CTRLS_FULL_POS_12;
	}

	public static QSizeF getFullscreenButtonSize() {
		return KUtils.is9Inch() ? FULL_SCREEN_BTN_SIZE_9 : FULL_SCREEN_BTN_SIZE_12;
	}
	
	public static QSize getNormalVideoSize(boolean aspectRatio43) {
		return KUtils.is9Inch() 
				? aspectRatio43 ? VIDEO_NORMAL_4_3_9 : VIDEO_NORMAL_16_9_9
				: aspectRatio43 ? VIDEO_NORMAL_4_3_12 : VIDEO_NORMAL_16_9_12;
	}
	
	/**
	 * The first condition picks the display and the second picks the aspect ratio. For example,
	 * 12-inch with aspectRatio43 false gives 1280×720.
	 */
	public static QSize getFullscreenVideoSize(boolean aspectRatio43) {
		return KUtils.is9Inch() 
				? aspectRatio43 ? VIDEO_FULL_4_3_9 : VIDEO_FULL_16_9_9
				: aspectRatio43 ? VIDEO_FULL_4_3_12 : VIDEO_FULL_16_9_12;
	}
}
