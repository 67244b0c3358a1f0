/*
 * Paints the header of the RTC switch drop-down and sets up its rows, using the geometry and
 * images of KDropDownControlUI. The constructor picks offsets for the 9-inch or the larger layout.
 * installDefaults gives the control its row bounds and row icon position. paintHeader draws the
 * background, a vertical divider and the mode icon, then calls paintHeaderText for the
 * right-aligned text, and finally draws a feedback icon placed left of the text bounds. The
 * control's fullscreen flags choose header images and dim the text.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.bubbles.KDropDownControl;
import com.zennotec.cp.app.gui.bubbles.KRTCSwitchControl;
import com.zennotec.cp.app.gui.bubbles.KSceneControl;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KRTCSwitchControlUI extends KDropDownControlUI {
	
	private final int ROW_ICON_X;
	private final int ROW_ICON_Y;
	private final int HEADER_FEEDBACK_ICON_GAP;
	private final int HEADER_FEEDBACK_ICON_Y;
	private final int HEADER_TEXT_RIGHT;
	private final int HEADER_TEXT_RIGHT_INSET;
	
	public KRTCSwitchControlUI() {
		super(true);
		
			
		if(KUtils.is9Inch())
		{
			ROW_ICON_Y = 7;
			ROW_ICON_X = 46;
			HEADER_TEXT_RIGHT_INSET = 10;
			HEADER_FEEDBACK_ICON_GAP = 1;
			HEADER_FEEDBACK_ICON_Y = Y+13;
		}
		else
		{
			ROW_ICON_Y = 10;
			ROW_ICON_X = 64;
			HEADER_TEXT_RIGHT_INSET = 12;
			HEADER_FEEDBACK_ICON_GAP = 2;
			HEADER_FEEDBACK_ICON_Y = Y+22;
		}
		
		// Header text ends at this x, 10 or 12 px inside the right border.
		HEADER_TEXT_RIGHT = (BOUNDS_WIDTH - BORDER_SIZE - HEADER_TEXT_RIGHT_INSET);
	}

	@Override
	public void installDefaults(KComponent c) {
		super.installDefaults(c);
		KRTCSwitchControl control = ((KRTCSwitchControl) c);
		// Rows span BUBBLE_WIDTH from X, start at y 1 and are two pixels taller than ROW_HEIGHT.
		control.setItemBounds(new QRectF(X, 1, BUBBLE_WIDTH, ROW_HEIGHT + 2));
		control.setIconPosition(new QPoint (ROW_ICON_X, ROW_ICON_Y));
	}

	public void paintHeader(QPainter p, KDropDownControl c, boolean expanded) {
		KRTCSwitchControl control = (KRTCSwitchControl) c;
		boolean enabled = c.isEnabled();

		// The 0.9 opacity covers only the background and the divider when enabled; it is reset to
		// 1.0 before the mode icon.
		if (enabled) {
			p.setOpacity(0.9);
		}

		if (expanded) {
			// When either fullscreen flag is set, the right section uses HEADER_MIDDLE and
			// HEADER_RIGHT, otherwise the _SELECTED images. The left part and the middle up to
			// VERTICAL_SEPARATOR_X always use the plain images.
			boolean active = (control.isOpenRTCFullscreen() || control.isDisableRTCFullscreen());

			p.drawPixmap(0, 0, HEADER_LEFT);
			p.drawPixmap((W_HEADER_FOOTER_LEFT), 0, (VERTICAL_SEPARATOR_X - (W_HEADER_FOOTER_LEFT)), HEADER_HEIGHT + BORDER_SIZE, HEADER_MIDDLE);
			p.drawPixmap(VERTICAL_SEPARATOR_X, 0, BOUNDS_WIDTH - (W_RIGHT_SEMI_CIRCLE) - VERTICAL_SEPARATOR_X, HEADER_HEIGHT + BORDER_SIZE,
					active ? HEADER_MIDDLE : HEADER_MIDDLE_SELECTED);
			p.drawPixmap((BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE), 0, active ? HEADER_RIGHT : HEADER_RIGHT_SELECTED);
		} else {
			p.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);
			p.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT, BOUNDS_HEIGHT_CLOSED, MIDDLE_RECT_BG);
			p.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, RIGHT_SEMI_CIRCLE);
		}

		p.setPen(SEPARATOR_BG1);
		// Two adjacent one-pixel lines in the two separator colours form the divider.
		p.drawLine(VERTICAL_SEPARATOR_X, Y, VERTICAL_SEPARATOR_X, Y + HEADER_HEIGHT - 1);
		p.setPen(SEPARATOR_BG2);
		p.drawLine(VERTICAL_SEPARATOR_X + 1, Y, VERTICAL_SEPARATOR_X + 1, Y + HEADER_HEIGHT - 1);

		if (enabled) {
			p.setOpacity(1.0);
		}
		QPixmap icon = ((KSceneControl) c).getIcon();
		if (icon != null) {
			p.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, icon);
		}
		if (enabled) {
			// With RTC disabled, text and feedback icon are drawn at 0.3 opacity and restored
			// afterwards. A disabled control gets no opacity change here.
			boolean rtcDisabled = control.isDisableRTCFullscreen();
			if (rtcDisabled) {
				p.setOpacity(0.3);
			}
		}
		paintHeaderText(p, c);

		QPixmap feedbackIcon = control.getTextIcon();
		if (feedbackIcon != null) {
			// The icon's right edge sits HEADER_FEEDBACK_ICON_GAP px left of the text bounds' x.
			int xMove = (int) ((KDropDownControl) control).getTextBounds().x() - HEADER_FEEDBACK_ICON_GAP - feedbackIcon.width();
			p.drawPixmap(xMove, HEADER_FEEDBACK_ICON_Y, feedbackIcon);
		}
		if (enabled) {
			boolean rtcDisabled = control.isDisableRTCFullscreen();
			if (rtcDisabled) {
				p.setOpacity(1.0);
			}
		}
	}

	public void paintHeaderText(QPainter p, KDropDownControl c) {
		String text = c.getText();
		if (text != null) {

			double xMove = HEADER_TEXT_RIGHT;
			boolean active;
			{
				// A disabled RTC selects the inactive text colour, otherwise the active one.
				boolean rtcDisabled = ((KRTCSwitchControl) c).isDisableRTCFullscreen();
				active = rtcDisabled;

				if (active) {
					p.setPen(FOREGROUND_INACTIVE);
				} else {
					p.setPen(FOREGROUND_ACTIVE);
				}

				p.setFont(FONT);

				// The measured width places the text so it ends at HEADER_TEXT_RIGHT. For example,
				// a 50 px text starts at HEADER_TEXT_RIGHT - 50. The text bounds are set to
				// exactly that span before drawing.
				double width = fontMetrix.width(text);
				xMove = HEADER_TEXT_RIGHT - width;
				QRectF textBounds = c.getTextBounds();
				textBounds.setX(xMove);
				textBounds.setWidth(width);
				p.drawText(textBounds, (KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT), text);
				KUtils.refQObject(textBounds);
			}
		}
	}

}
