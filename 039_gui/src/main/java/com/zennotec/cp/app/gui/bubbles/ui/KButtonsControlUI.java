/*
 * Paints a horizontal bar of buttons as a pill: a left cap, a stretched middle strip for each
 * button and a right cap, with an icon per button and two-tone separators between buttons. The
 * constructor loads every skin frame once and fixes the geometry for the small (is9Inch) or big
 * screen. installDefaults sizes the component from that geometry. paint reads button bounds,
 * colors, selection and icon data from the KButtonsControl on every repaint. Frame 0 of each skin
 * image is used for the normal look and frame 1 for the selected one.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KButtonsControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KButtonsControlUI extends KComponentUI {
	
	/**
	 * Red and green sets exist only for the left cap and the middle strip, so the right cap is
	 * always drawn in the default color.
	 */
	private final QPixmap MIDDLE_RECT_BG, MIDDLE_RECT_BG_SELECTED;
	private final QPixmap LEFT_SEMI_CIRCLE, RIGHT_SEMI_CIRCLE;
	private final QPixmap LEFT_SEMI_CIRCLE_SELECTED, RIGHT_SEMI_CIRCLE_SELECTED;
	
	private final QPixmap MIDDLE_RECT_BG_RED, MIDDLE_RECT_BG_SELECTED_RED;
	private final QPixmap LEFT_SEMI_CIRCLE_RED, LEFT_SEMI_CIRCLE_SELECTED_RED;
	
	private final QPixmap MIDDLE_RECT_BG_GREEN, MIDDLE_RECT_BG_SELECTED_GREEN;
	private final QPixmap LEFT_SEMI_CIRCLE_GREEN, LEFT_SEMI_CIRCLE_SELECTED_GREEN;
	
	private final QColor SEPARATOR_BG1, SEPARATOR_BG2;
	
	private final int BORDER_SIZE;
	/**
	 * Both equal BORDER_SIZE, the inset of the bubble inside its bounds, used for icon and
	 * separator positions.
	 */
	public final int X, Y;
	
	private final int BUBBLE_HEIGHT;
	private final int BUBBLE_WIDTH;
	
	private final int BOUNDS_HEIGHT, BOUNDS_WIDTH;
	private final int ICON_X;
	private final int ICON_Y;
	
	private final int W_RIGHT_SEMI_CIRCLE;
	private final int W_LEFT_SEMI_CIRCLE;
	
	
	public KButtonsControlUI() {
		// Bubble width defaults to 328 on the small screen and 464 otherwise.
		this((KUtils.is9Inch())?328:464);
	}
	
	public KButtonsControlUI(int bubbleWidth) {
		super();

		KMultipartImage middleBg = KSkinManager.getImage("51", "007");
		KMultipartImage leftBg = KSkinManager.getImage("51", "003");
		KMultipartImage rightBg = KSkinManager.getImage("51", "004");
		
		MIDDLE_RECT_BG = middleBg.getFrame(0);
		MIDDLE_RECT_BG_SELECTED = middleBg.getFrame(1);
		LEFT_SEMI_CIRCLE = leftBg.getFrame(0);
		LEFT_SEMI_CIRCLE_SELECTED = leftBg.getFrame(1);
		RIGHT_SEMI_CIRCLE = rightBg.getFrame(0);
		RIGHT_SEMI_CIRCLE_SELECTED = rightBg.getFrame(1);
		
		middleBg = KSkinManager.getImage("51", "017");
		leftBg = KSkinManager.getImage("51", "015");
		
		MIDDLE_RECT_BG_RED = middleBg.getFrame(0);
		MIDDLE_RECT_BG_SELECTED_RED = middleBg.getFrame(1);
		LEFT_SEMI_CIRCLE_RED = leftBg.getFrame(0);
		LEFT_SEMI_CIRCLE_SELECTED_RED = leftBg.getFrame(1);
		
		middleBg = KSkinManager.getImage("51", "016");
		leftBg = KSkinManager.getImage("51", "014");
		
		MIDDLE_RECT_BG_GREEN = middleBg.getFrame(0);
		MIDDLE_RECT_BG_SELECTED_GREEN = middleBg.getFrame(1);
		LEFT_SEMI_CIRCLE_GREEN = leftBg.getFrame(0);
		LEFT_SEMI_CIRCLE_SELECTED_GREEN = leftBg.getFrame(1);
		
		SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
		SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");
		
		BUBBLE_WIDTH = bubbleWidth;
		if (KUtils.is9Inch()) {//Small screen
			BORDER_SIZE = 4;
			X= Y = BORDER_SIZE;				
			BUBBLE_HEIGHT = 46;
			ICON_Y = Y + 8;
			ICON_X = 26;
		} else {//Big screen
			BORDER_SIZE = 5;
			X= Y = BORDER_SIZE;
			BUBBLE_HEIGHT = 70;
			ICON_Y = Y + 11;
			ICON_X = 34;
		}

		// Bounds add the border on both sides: the small screen's 328 x 46 becomes 336 x 54, and
		// the big screen's 464 x 70 becomes 474 x 80.
		BOUNDS_HEIGHT = BUBBLE_HEIGHT + (BORDER_SIZE * 2);
		BOUNDS_WIDTH = BUBBLE_WIDTH + (BORDER_SIZE * 2);

		// Cap widths come from the unselected frames and are used for both selected and unselected
		// drawing.
		W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
		W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
	}

	@Override
	public void installDefaults(KComponent component) {
		component.setBounds(0, 0, BOUNDS_WIDTH, BOUNDS_HEIGHT);
	}

	@Override
	public void paint(QPainter painter, KComponent component) {
		
		KButtonsControl buttons = (KButtonsControl)component;
		
		final QRect[] buttonsBounds = buttons.getButtonsBounds();
		final int selectedButton = buttons.getSelectedButton();
		// A button shows its selected frame only while the mouse is pressed or the control asks to
		// show selection, and only for the index from getSelectedButton.
		final boolean showSelection = ((KAbstractSwitch)buttons).isMousePressed() || buttons.isShowSelection();
		
		QPixmap bgColor = null;
		
		//Left
		painter.setOpacity(0.9);
		// Button color codes: 2 picks the red set, 4 the green set, and anything else the default
		// set.
		if(buttons.getButtonColor(0) == 2) { // red
			bgColor = (showSelection && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED_RED : LEFT_SEMI_CIRCLE_RED; 
		} else if (buttons.getButtonColor(0) == 4) { // green
			bgColor = (showSelection && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED_GREEN : LEFT_SEMI_CIRCLE_GREEN; 
		} else {
			bgColor = (showSelection && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED : LEFT_SEMI_CIRCLE; 
		}
		// The left cap sits at the origin. The right cap below is anchored at BOUNDS_WIDTH minus
		// its width and is drawn selected only when the last button, index getButtonsNumber()-1,
		// is selected.
		painter.drawPixmap(0, 0, bgColor);
		
		//Right
		painter.drawPixmap(BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE, 0,  
				(showSelection && selectedButton == buttons.getButtonsNumber()-1) 
				? RIGHT_SEMI_CIRCLE_SELECTED : RIGHT_SEMI_CIRCLE);
		KUtils.refQObject(bgColor);
		
		// x tracks where each strip, icon and separator is placed.
		int x = 0;
		for (int i = 0; i < buttonsBounds.length; i++) {
			
			painter.setOpacity(0.9);
			if(buttons.getButtonColor(i) == 2) { // red
				bgColor = (showSelection && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED_RED : MIDDLE_RECT_BG_RED; 
			} else if (buttons.getButtonColor(i) == 4) { // green
				bgColor = (showSelection && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED_GREEN : MIDDLE_RECT_BG_GREEN; 
			} else {
				bgColor = (showSelection && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED : MIDDLE_RECT_BG;
			}
			
			// The first strip starts after the left cap and is widened by BORDER_SIZE. With
			// buttons 150 wide and a border of 5 it ends at 155, while x becomes 5 and then 155,
			// so the next strip and its separator start exactly there. With a single button only
			// this branch runs.
			if(i == 0) {
				painter.drawPixmap(x + W_LEFT_SEMI_CIRCLE, 0, 
						buttonsBounds[i].width() - W_LEFT_SEMI_CIRCLE +  BORDER_SIZE,
						BOUNDS_HEIGHT, bgColor);
				
				x += X;
			} else if(i == buttonsBounds.length - 1) {
				// The last strip is shortened by the right cap's width and widened by the border,
				// leaving room for the cap drawn earlier; every strip spans BOUNDS_HEIGHT,
				// covering the border rows too.
				painter.drawPixmap(x, 0, 
						buttonsBounds[i].width() - W_RIGHT_SEMI_CIRCLE +  BORDER_SIZE, 
						BOUNDS_HEIGHT, bgColor);
			} else {
				painter.drawPixmap(x, 0, buttonsBounds[i].width(), 
						BOUNDS_HEIGHT, bgColor);
			}
			KUtils.refQObject(bgColor);
			
			painter.setOpacity(1);
			
			KIconAnimation animation = buttons.getButtonAnimation(i);
			
			int iconX = x + ICON_X;
			int iconY = ICON_Y;
			
			// A per-button location replaces ICON_X and ICON_Y. Its y is measured from Y and its x
			// from x, which for the first button already includes X.
			if (buttons.getButtonsIconsLocation(i) != null) {
				KPoint buttonsIconsLocation = buttons.getButtonsIconsLocation(i);
				iconX = x + buttonsIconsLocation.x;
				iconY = Y + buttonsIconsLocation.y;
			}
			
			QSize iconSize = buttons.getButtonsIconsSize(i);
			// With an opacity animation, the base icon is icons[0] while opacity is above 0 and
			// the normal button icon at 0. icons[1] is then overlaid, stretched over the button's
			// bounds at opacity/100, so an opacity of 50 paints the overlay at 0.5.
			if(animation != null && animation.isAnimatedIconOpacity()) {
				final double opacity = animation.getIconOpacity();
				
				if(opacity > 0) {
					QPixmap pp = animation.getOpacityIcons()[0];
					painter.drawPixmap(iconX, iconY, pp);
					KUtils.refQObject(pp);
				} else {
					QPixmap pp = buttons.getButtonIcon(i);
					painter.drawPixmap(iconX, iconY, pp);
					KUtils.refQObject(pp);
				}
				
				if(opacity > 0) {
					painter.setOpacity(opacity / 100);
					
					final int xx = buttonsBounds[i].x();
					final int yy = buttonsBounds[i].y();
					final int ww = buttonsBounds[i].width();
					final int hh = buttonsBounds[i].height();
					
					QPixmap pp = animation.getOpacityIcons()[1];
					painter.drawPixmap(xx, yy, ww, hh, pp);
					KUtils.refQObject(pp);
					
					painter.setOpacity(1);
				}
			} else if(iconSize != null) {
				QPixmap pp = buttons.getButtonIcon(i);
				painter.drawPixmap(iconX, iconY,
					iconSize.width(), iconSize.height(), pp);
				KUtils.refQObject(pp);
			} else {
				QPixmap pp = buttons.getButtonIcon(i);
				painter.drawPixmap(iconX, iconY, pp);
				KUtils.refQObject(pp);
			}
			
			// Separators are two 1-pixel lines in the two flyout colors at x-1 and x, spanning
			// only the inner BUBBLE_HEIGHT rows below Y; the first button gets none.
			painter.setOpacity(0.9);
			if(i > 0) {
				painter.setPen(SEPARATOR_BG1);
				painter.drawLine(x-1, Y, x-1, Y + BUBBLE_HEIGHT-1);
				painter.setPen(SEPARATOR_BG2);
				painter.drawLine(x, Y, x, Y + BUBBLE_HEIGHT-1);
			}
			
			x += buttonsBounds[i].width();
		}
	}

	/**
	 * Returns the inner bubble size without the border, unlike the bounds set in installDefaults.
	 */
	public int[] getControlSize() {
		return new int[] {BUBBLE_WIDTH, BUBBLE_HEIGHT};
	}
}
