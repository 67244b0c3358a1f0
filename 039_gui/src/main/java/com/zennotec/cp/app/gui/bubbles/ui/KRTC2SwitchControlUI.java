/*
 * Paints the closed header of a switch control. The header shows either two side-by-side manual
 * buttons or a single pill carrying a mode icon, a temperature readout or a fan readout. The
 * constructor fixes pixel layout constants in one of two sets depending on KUtils.is9Inch(), and
 * installDefaults hands the item, icon and button rectangles to the control. paintHeader routes to
 * paintManualSwitch in manual-switch state. Otherwise it draws the background, then chooses an
 * icon, item-specific painting or current-temperature text from the control's mode and selected
 * item. All text goes through the five-argument paintHeaderText, which positions it by one of
 * three mode constants.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.bubbles.KDropDownControl;
import com.zennotec.cp.app.gui.bubbles.KRTC2SwitchControl;
import com.zennotec.cp.app.gui.bubbles.KRTC2SwitchControl.KRTC2SwitchItem;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KRTC2SwitchControlUI extends KDropDownControlUI {
	/**
	 * Selectors for the five-argument paintHeaderText; each one picks a different way to place the
	 * text.
	 */
	private final int TARGET_TEMPERATURE = 0;
	private final int CURRENT_TEMPERATURE = 1;
	private final int FAN_SPEED = 2;

	final int ROW_ICON_X;
	final int ROW_ICON_Y;

	private final int HEADER_FEEDBACK_ICON_GAP;
	private final int HEADER_FEEDBACK_ICON_Y;

	private final int HEADER_TEXT_RIGHT;
	private final int HEADER_TEXT_RIGHT_INSET;
	private final int HEADER_TEXT_CENTER;

	private final int HEADER_ICON_FAN_RIGHT_X;

	/**
	 * Selected variants of the background pieces, used by paintManualSwitch for the half that is
	 * clicked.
	 */
	private final QPixmap MIDDLE_RECT_BG_SEL;
	private final QPixmap LEFT_SEMI_CIRCLE_SEL;
	private final QPixmap RIGHT_SEMI_CIRCLE_SEL;

	/**
	 * x of the first of the two one-pixel separator lines; the icons in the manual switch are
	 * placed relative to it.
	 */
	private final int SEPARATOR_X;
	private final int ICONS_X_INSET;
	private final int ICONS_Y;
	
	public KRTC2SwitchControlUI() {
		super(true);

		// All inset and position constants below differ between the two layouts; only
		// HEADER_FEEDBACK_ICON_GAP is the same in both.
		if (KUtils.is9Inch()) {
			ROW_ICON_Y = BORDER_SIZE + 7;
			ROW_ICON_X = BORDER_SIZE + 46;

			HEADER_TEXT_RIGHT_INSET = 10;
			HEADER_FEEDBACK_ICON_GAP = 1;
			HEADER_FEEDBACK_ICON_Y = Y + 13;

			// The x of the right edge that the fan feedback icon is aligned to.
			HEADER_ICON_FAN_RIGHT_X = BOUNDS_WIDTH - BORDER_SIZE - 17;
			
			ICONS_X_INSET = 11;
			ICONS_Y = Y + 8;
		} else {
			ROW_ICON_Y = BORDER_SIZE + 10;
			ROW_ICON_X = BORDER_SIZE + 64;

			HEADER_TEXT_RIGHT_INSET = 13;
			HEADER_FEEDBACK_ICON_GAP = 1;
			HEADER_FEEDBACK_ICON_Y = Y + 22;

			HEADER_ICON_FAN_RIGHT_X = BOUNDS_WIDTH - BORDER_SIZE - 28;
			
			ICONS_X_INSET = 19;
			ICONS_Y = Y + 11;
		}

		// Derived after the branch because it depends on the inset chosen there.
		HEADER_TEXT_RIGHT = BOUNDS_WIDTH - BORDER_SIZE - HEADER_TEXT_RIGHT_INSET;
		HEADER_TEXT_CENTER = BOUNDS_WIDTH / 2;

		SEPARATOR_X = BOUNDS_WIDTH / 2 - 1;//Subtract one pixel to center the separator
		
		MIDDLE_RECT_BG_SEL = KSkinManager.getImage("51", "007").getFrame(1);
		LEFT_SEMI_CIRCLE_SEL = KSkinManager.getImage("51", "003").getFrame(1);
		RIGHT_SEMI_CIRCLE_SEL = KSkinManager.getImage("51", "004").getFrame(1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void installDefaults(KComponent c) {
		super.installDefaults(c);
		
		KRTC2SwitchControl rtcControl = (KRTC2SwitchControl)c;

		rtcControl.setItemBounds(new QRectF(X, 1, BUBBLE_WIDTH, ROW_HEIGHT + 2));
		
		rtcControl.setLeftIcon(KSkinManager.getImage("05", "122"));
		rtcControl.setRightIcon(KSkinManager.getImage("05", "120"));
		
		// Worked example: with BUBBLE_WIDTH 200 each button is 99 wide. The left covers X to X+99
		// and the right starts at X+101, leaving X+99 to X+101 for the two separator lines.
		int width = BUBBLE_WIDTH / 2 - 1;//Made space for separator 2 pixels width 
		QRectF left = new QRectF(X, Y, width, BUBBLE_HEIGHT_CLOSED);
		QRectF right = new QRectF(X + BUBBLE_WIDTH / 2 + 1, Y, width, BUBBLE_HEIGHT_CLOSED);
		
		rtcControl.setButtonsBounds(left, right);
	}
	
    /** Paint the drop down control header. */
    public void paintHeader(QPainter painter, KDropDownControl component, boolean pressed) {
        KRTC2SwitchControl control = (KRTC2SwitchControl)component;
        
        // Manual-switch state replaces the whole header drawing, including the opacity handling
        // below.
        if (control.isManualSwitch()) {
        	paintManualSwitch(painter, control);
        	
        	return;
        }

        // On enabled controls the background is drawn at 0.9 opacity, then restored to full before
        // the icons and text.
        if (component.isEnabled()) {
        	painter.setOpacity(0.9);
        }
        
        // Pressed draws the header pieces with HEADER_MIDDLE stretched on both sides of
        // VERTICAL_SEPARATOR_X; otherwise a closed pill of left cap, middle and right cap is
        // drawn.
        if (pressed) {
        	painter.drawPixmap(0, 0, HEADER_LEFT);
        	
        	painter.drawPixmap(W_HEADER_FOOTER_LEFT, 0, VERTICAL_SEPARATOR_X - W_HEADER_FOOTER_LEFT, HEADER_HEIGHT + BORDER_SIZE, HEADER_MIDDLE);
        	painter.drawPixmap(VERTICAL_SEPARATOR_X, 0, BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE - VERTICAL_SEPARATOR_X, HEADER_HEIGHT + BORDER_SIZE, HEADER_MIDDLE);

        	painter.drawPixmap(BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE, 0, HEADER_RIGHT);
        } else {
        	painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);
        	
        	painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT, BOUNDS_HEIGHT_CLOSED, MIDDLE_RECT_BG);
        	
        	painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, RIGHT_SEMI_CIRCLE);
        }

        if (component.isEnabled()) {
        	painter.setOpacity(1.0);
        }

        // A listed mode, or no selected item (-1), shows only the control's mode icon, if it has
        // one. All other cases show item content or the current temperature.
        int currentMode = control.getCurrentMode();
        int selectedItem = control.getSelectedItem();
        //These modes only show their mode icon
        if (currentMode == 8
        	|| currentMode == 6
        	|| currentMode == 10
        	|| currentMode == 9
        	|| currentMode == 4
        	|| currentMode == 11
        	|| currentMode == 12
        	|| currentMode == 2
        	|| selectedItem == -1) {
        	QPixmap modeIcon = control.getModeIcon(currentMode);
        	if (modeIcon != null) {
            	painter.drawPixmap(ROW_ICON_X, ROW_ICON_Y, modeIcon);
        	}
        } else {
        	int tempMode = control.getTemperatureMode();
        	// When not pressed and the temperature mode is non-zero, the current temperature text
        	// is shown centred in the inactive colour instead of the selected item.
        	if (pressed || tempMode == 0) {
            	KRTC2SwitchItem item = control.getItem(selectedItem);
            	
            	// Item types 0, 1 and 2 show the item's icon, and types 3 and 4 paint temperature
            	// or fan readouts. Any other type draws nothing more.
            	if (item.getItemType() ==  0
        			|| item.getItemType() ==  2
        			|| item.getItemType() ==  1) {
            		QPixmap icon = item.getModeIcon();
            		if (icon != null) {
                    	painter.drawPixmap(ROW_ICON_X, ROW_ICON_Y, icon);
            		}
            	} else if (item.getItemType() ==  3) {
            		paintTemperature(painter, control, item);
            	} else if (item.getItemType() ==  4) {
            		paintFan(painter, control, item);
            	}
        	} else {
        		paintHeaderText(painter, control, CURRENT_TEMPERATURE, control.getCurrentTemperatureText(), false);
        	}
        }

        // Undoes the 0.3 opacity that paintTemperature and paintFan set under this same condition.
        if (component.isEnabled() && control.isDisableRTCFullscreen()) {
        	painter.setOpacity(1.0);
        }
    }
    
    /**
     * Draws the item's temperature icon, then the target temperature text right-aligned, then the
     * text icon just left of the text bounds. Active heating or cooling uses frame 1 of the
     * matching icon; otherwise frame 2 of the cooling or heating icon is chosen by isCooling().
     */
    private void paintTemperature(QPainter painter, KRTC2SwitchControl control, KRTC2SwitchItem item) {
		KRTC2SwitchItemUI itemUI = (KRTC2SwitchItemUI)item.getComponentUI();
    	if (control.isActiveHeating()) {
    		painter.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, itemUI.TEMPERATURE_ICON_HEATING.getFrame(1));
    	} else if (control.isActiveCooling()) {
    		painter.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, itemUI.TEMPERATURE_ICON_COOLING.getFrame(1));
    	} else {
    		painter.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, control.isCooling() ? itemUI.TEMPERATURE_ICON_COOLING.getFrame(2) : itemUI.TEMPERATURE_ICON_HEATING.getFrame(2));
    	}

    	if (((QGraphicsItem)control).isEnabled() && control.isDisableRTCFullscreen()) {
    		painter.setOpacity(0.3);
    	}

		paintHeaderText(painter, control, true);

		QPixmap textIcon = control.getTextIcon();
    	if (textIcon != null) {
			// The icon's right edge ends HEADER_FEEDBACK_ICON_GAP pixels before the x of the
			// control's text bounds.
			painter.drawPixmap((int)((KDropDownControl)control).getTextBounds().x() - HEADER_FEEDBACK_ICON_GAP - textIcon.width(), HEADER_FEEDBACK_ICON_Y, textIcon);
    	}
    }

    /**
     * Same layout as paintTemperature, but with frame 0 of the icon, centred fan text, and the
     * text icon right-aligned to HEADER_ICON_FAN_RIGHT_X.
     */
    private void paintFan(QPainter painter, KRTC2SwitchControl control, KRTC2SwitchItem item) {
		KRTC2SwitchItemUI itemUI = (KRTC2SwitchItemUI)item.getComponentUI();

    	painter.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, control.isCooling() ? itemUI.TEMPERATURE_ICON_COOLING.getFrame(0) : itemUI.TEMPERATURE_ICON_HEATING.getFrame(0));

    	if (((QGraphicsItem)control).isEnabled() && control.isDisableRTCFullscreen()) {
    		painter.setOpacity(0.3);
    	}

		paintHeaderText(painter, control, false);

		QPixmap textIcon = control.getTextIcon();
    	if (textIcon != null) {
			painter.drawPixmap(HEADER_ICON_FAN_RIGHT_X - textIcon.width(), HEADER_FEEDBACK_ICON_Y, textIcon);
    	}
	}
	
    /**
     * Maps the flag to target-temperature or fan-speed mode and the matching text. The active
     * colour is used unless isDisableRTCFullscreen() is true.
     */
    private void paintHeaderText(QPainter painter, KRTC2SwitchControl control, boolean isTemperatureText) {
    	paintHeaderText(painter, control, isTemperatureText ? TARGET_TEMPERATURE : FAN_SPEED, isTemperatureText ? control.getTemperatureText() : control.getFanText(), !control.isDisableRTCFullscreen());
    }
    
    private void paintHeaderText(QPainter painter, KRTC2SwitchControl control, int mode, String text, boolean rtcEnabled) {
		// Null text draws nothing and leaves the pen and font unchanged.
		if (text == null) {
			return;
		}

		if (rtcEnabled) {
    		painter.setPen(FOREGROUND_ACTIVE);
		} else {
    		painter.setPen(FOREGROUND_INACTIVE);
		}

		painter.setFont(FONT);

		double textWidth = fontMetrix.width(text);

		// Example: with HEADER_TEXT_RIGHT 300 and text 40 wide, the text occupies x 260 to 300.
		if (mode == TARGET_TEMPERATURE) {
			double textRight = HEADER_TEXT_RIGHT - textWidth;

			QRectF textBounds = ((KDropDownControl)control).getTextBounds();
			textBounds.setX(textRight);
			textBounds.setWidth(textWidth);

			painter.drawText(textBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT, text);
			KUtils.refQObject(textBounds);
		} else if (mode == CURRENT_TEMPERATURE) {
			// Current temperature spans the control's full width and is centred within it.
			QRectF textBounds = ((KDropDownControl)control).getTextBounds();
			
			QRectF bounds = ((KComponent)control).getBounds();
			textBounds.setX(0);
			textBounds.setWidth(bounds.width());

			painter.drawText(textBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, text);

			KUtils.refQObject(textBounds);
			KUtils.refQObject(bounds);
		} else if (mode == FAN_SPEED) {
			// Example: with HEADER_TEXT_CENTER 160 and text 40 wide, the box runs from 140 to 180.
			// Its vertical position and height come from the control's text bounds.
			double textLeft = HEADER_TEXT_CENTER - textWidth / 2.0;
			
			QRectF textBounds = new QRectF(textLeft, ((KDropDownControl)control).getTextBounds().top(), textWidth, ((KDropDownControl)control).getTextBounds().height());

			painter.drawText(textBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, text);
			KUtils.refQObject(textBounds);
		} else {
			// The callers here pass only the three mode constants, so this is reached only by a
			// caller passing another value.
			throw new IllegalStateException("Unknown mode: " + mode);
		}
    }
    
    /**
     * Draws two halves that each switch to their selected images when that side is clicked, then a
     * two-line separator. It then draws the left and right icons, whose frame shows the manual
     * heating or cooling state. Disabled controls are drawn at 0.5 opacity throughout, and opacity
     * ends at 1.0 in both cases.
     */
    public void paintManualSwitch(QPainter painter, KRTC2SwitchControl control) {
		boolean isLeftClick = control.isLeftClick();
		boolean isRightClick = control.isRightClick();
		
		boolean isEnabled = ((QGraphicsItem)control).isEnabled();
		
		if (isEnabled) {
			painter.setOpacity(0.9);
		} else {
			painter.setOpacity(0.5);
		}
		
		int col1Wd = BOUNDS_WIDTH / 2;
		int col1Wd2 = col1Wd - W_LEFT_SEMI_CIRCLE;
		int col2Wd2 = col1Wd2;
		// An odd width gives its extra pixel to the right middle piece. For example, BOUNDS_WIDTH
		// 201 gives col1Wd 100 and a right middle one pixel wider than the left.
		int remRec = BOUNDS_WIDTH % 2;
		
		if (remRec == 1) {
			col2Wd2 += 1;
		}
		
		//Background
		painter.drawPixmap(0, 0, isLeftClick ? LEFT_SEMI_CIRCLE_SEL : LEFT_SEMI_CIRCLE);
    	painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, col1Wd2, BOUNDS_HEIGHT_CLOSED, isLeftClick ? MIDDLE_RECT_BG_SEL : MIDDLE_RECT_BG);		
		painter.drawPixmap(col1Wd, 0, col2Wd2, BOUNDS_HEIGHT_CLOSED, isRightClick ? MIDDLE_RECT_BG_SEL : MIDDLE_RECT_BG);		
    	// The right cap is placed from the fixed cap and middle widths, not from the two half
    	// widths.
    	painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, isRightClick ? RIGHT_SEMI_CIRCLE_SEL : RIGHT_SEMI_CIRCLE);

    	//Separator
    	painter.setPen(SEPARATOR_BG1);
    	// Two adjacent lines in different colours form the separator between the halves.
    	painter.drawLine(SEPARATOR_X, Y, SEPARATOR_X, Y + BUBBLE_HEIGHT_CLOSED - 1);
    	painter.setPen(SEPARATOR_BG2);
    	painter.drawLine(SEPARATOR_X + 1, Y, SEPARATOR_X + 1, Y + BUBBLE_HEIGHT_CLOSED - 1);
    	
		if (isEnabled) {
			painter.setOpacity(1.0);
		} else {
			painter.setOpacity(0.5);
		}

		//Icons
		boolean isManualHeating = control.isManualHeating();
		boolean isManualCooling = control.isManualCooling();

		KMultipartImage leftIcon = control.getLeftIcon();
		
		if (leftIcon != null) {
	    	// The left icon ends ICONS_X_INSET pixels left of the separator; the right icon starts
	    	// the same distance right of the second separator line.
	    	painter.drawPixmap(SEPARATOR_X - ICONS_X_INSET - leftIcon.getWidth(), ICONS_Y, leftIcon.getFrame(isManualHeating ? 1 : 0));
		}

		KMultipartImage rightIcon = control.getRightIcon();
		
		if (rightIcon != null) {
	    	painter.drawPixmap(SEPARATOR_X + 1 + ICONS_X_INSET, ICONS_Y, rightIcon.getFrame(isManualCooling ? 1 : 0));
		}
		
		if (!isEnabled) {
			painter.setOpacity(1.0);
		}
	}
}
