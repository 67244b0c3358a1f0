/*
 * Paints a two-button rocker switch whose left or right half is highlighted by
 * KRockerSwitch.isLeftActive. The constructor picks the 9-inch or the larger geometry and derives
 * the outer bounds. installDefaults sizes the component and splits the bubble into two button
 * areas. paint draws the pill background and a centre divider, then either an icon pair or the two
 * elided labels. The highlighted half gets the _SEL images, frame 1 of its icon and the active
 * text colour, and the other half gets the opposite.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KRockerSwitch;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KRockerSwitchUI extends KComponentUI {

	private final QFont FONT = KSkinManager.getFont("ControlFrame", "State Display Font");
	private final QColor FOREGROUND_ACTIVE = KSkinManager.getColor("ControlFrame", "Headline Activated");
	private final QColor FOREGROUND_INACTIVE = KSkinManager.getColor("ControlFrame", "State Display Color");
	private final QPixmap MIDDLE_RECT_BG = KSkinManager.getImage("51", "007").getFrame(0);
	private final QPixmap MIDDLE_RECT_BG_SEL = KSkinManager.getImage("51", "007").getFrame(1);
	private final QPixmap LEFT_SEMI_CIRCLE = KSkinManager.getImage("51", "003").getFrame(0);
	private final QPixmap LEFT_SEMI_CIRCLE_SEL = KSkinManager.getImage("51", "003").getFrame(1);
	private final QPixmap RIGHT_SEMI_CIRCLE = KSkinManager.getImage("51", "004").getFrame(0);
	private final QPixmap RIGHT_SEMI_CIRCLE_SEL = KSkinManager.getImage("51", "004").getFrame(1);
	private final QColor SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
	private final QColor SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");

	public final int BORDER_SIZE; 
	private final int X;
	private final int Y;
	private final int BUBBLE_HEIGHT;
	private final int BUBBLE_WIDTH;
	private final int BOUNDS_HEIGHT;
	private final int BOUNDS_WIDTH;
	private final int ICONS_X_INSET;
	private final int ICONS_Y;
	public final int ARR_BUTTON_WIDTH[];
	public final int TEXT_INSET;
	private final int TEXT_BASELINE;
	private final int W_RIGHT_SEMI_CIRCLE;
	private final int W_LEFT_SEMI_CIRCLE; 

	public KRockerSwitchUI() {
		if (KUtils.is9Inch()) {
			BORDER_SIZE = 4;
			X = BORDER_SIZE;
			Y = BORDER_SIZE;
			BUBBLE_HEIGHT = 46;
			BUBBLE_WIDTH = 116;
			ICONS_X_INSET = 11;
			ICONS_Y = Y + 8;
			ARR_BUTTON_WIDTH = new int[]{58, 72};
			TEXT_INSET = 8;
			TEXT_BASELINE = 18;			
		}
		else
		{
			BORDER_SIZE = 5;
			X = BORDER_SIZE;
			Y = BORDER_SIZE;
			BUBBLE_HEIGHT = 70;
			BUBBLE_WIDTH = 176;
			ICONS_X_INSET = 19;
			ICONS_Y = Y + 11;
			ARR_BUTTON_WIDTH = new int[]{87, 122};
			TEXT_INSET = 10;
			TEXT_BASELINE = 29;
		}
		
		// A border is added on each side: 116 + 8 = 124 by 46 + 8 = 54 on 9-inch, and 186 by 80
		// otherwise.
		BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE * 2;
		BOUNDS_WIDTH = BUBBLE_WIDTH + BORDER_SIZE * 2;
		W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
		W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
	}

	public void installDefaults(KComponent c) {
		KRockerSwitch switcher = (KRockerSwitch) c;
		((KScrollableComponent) switcher).setBounds(0, 0, BOUNDS_WIDTH, BOUNDS_HEIGHT);
		// Each button is half the bubble minus one pixel, which leaves a two-pixel gap at the
		// centre. On 9-inch, w = 57, the left button covers x 4–61 and the right one starts at 63.
		int w = (BUBBLE_WIDTH / 2) - 1;
		switcher.setButtonsBounds(new QRectF(X, Y, w, BUBBLE_HEIGHT), new QRectF(X + (BUBBLE_WIDTH / 2) + 1, Y, w, BUBBLE_HEIGHT));
		c.setFont(FONT);
	}

	public void paint(QPainter p, KComponent c) {
		KRockerSwitch switcher = (KRockerSwitch) c;
		boolean active = switcher.isLeftActive();

		boolean enabled = c.isEnabled();
		// The background is drawn at 0.9 opacity when enabled and 0.5 when disabled. Content drawn
		// after it is at 1.0, or stays at 0.5 when disabled.
		if (enabled) {
			p.setOpacity(0.9);
		} else {
			p.setOpacity(0.5);
		}

		p.drawPixmap(0, 0, active ? LEFT_SEMI_CIRCLE_SEL : LEFT_SEMI_CIRCLE);

		// Positions come from the component's current width, not from BOUNDS_WIDTH.
		int W = (int) c.getWidth();

		// The two middle strips meet at W / 2, and each is stretched to the full BOUNDS_HEIGHT.
		p.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W / 2 - W_LEFT_SEMI_CIRCLE, BOUNDS_HEIGHT, active ? MIDDLE_RECT_BG_SEL : MIDDLE_RECT_BG);
		p.drawPixmap(W / 2, 0, W / 2 - W_LEFT_SEMI_CIRCLE, BOUNDS_HEIGHT, active ? MIDDLE_RECT_BG : MIDDLE_RECT_BG_SEL);

		p.drawPixmap((W - W_RIGHT_SEMI_CIRCLE), 0, active ? RIGHT_SEMI_CIRCLE : RIGHT_SEMI_CIRCLE_SEL);

		p.setPen(SEPARATOR_BG1);
		// The divider is two one-pixel lines at W / 2 - 1 and W / 2, which gives x 61 and 62 when
		// W is 124.
		p.drawLine(W / 2 - 1, Y, W / 2 - 1, Y + BUBBLE_HEIGHT - 1);
		p.setPen(SEPARATOR_BG2);
		p.drawLine(W / 2, Y, W / 2, Y + BUBBLE_HEIGHT - 1);

		if (enabled) {
			p.setOpacity(1.0);
		} else {
			p.setOpacity(0.5);
		}

		if (switcher.isIcon()) {
			KMultipartImage icon = switcher.getLeftIcon();
			if (icon != null) {
				// The left icon ends ICONS_X_INSET px left of the divider, and the right icon
				// starts the same distance right of it, so the pair is symmetric about the centre.
				p.drawPixmap((W / 2) - 1 - ICONS_X_INSET - icon.getWidth(), ICONS_Y, icon.getFrame(active ? 1 : 0));
			}
			icon = switcher.getRightIcon();
			if (icon != null) {
				p.drawPixmap((W / 2) + 1 + ICONS_X_INSET, ICONS_Y, icon.getFrame(active ? 0 : 1));
			}
		} else {
			p.setFont(c.getFont());
			QFontMetricsF metric = c.getFontMetrics();
			// With bottom alignment, the baseline lands at about BOUNDS_HEIGHT - BORDER_SIZE -
			// TEXT_BASELINE + 1, whatever the font height. On 9-inch that is y 33 (54 - 4 - 18 +
			// 1).
			int ty = BOUNDS_HEIGHT - BORDER_SIZE - TEXT_BASELINE - (int) metric.height() + (int) metric.descent()+1;
			int th = (int) metric.height();
			// tw is one half's inner width, and ttw is that width minus TEXT_INSET on both sides.
			// On 9-inch with W = 124, tw = 58 - 1 = 57 and ttw = 41, so the left label spans x
			// 12–53.
			int tw = (W - BORDER_SIZE - BORDER_SIZE) / 2;
			if(KUtils.is9Inch()){
				tw-=1;
			}
			int ttw = tw - TEXT_INSET - TEXT_INSET;

			p.setPen(active ? FOREGROUND_ACTIVE : FOREGROUND_INACTIVE);

			QRectF bounds = new QRectF(BORDER_SIZE + TEXT_INSET, ty, ttw, th);

			p.drawText(bounds, ((KComponent.ALIGNMENT_BOTTOM) | KComponent.ALIGNMENT_HCENTER), switcher.getLeftElidedText());

			p.setPen(active ? FOREGROUND_INACTIVE : FOREGROUND_ACTIVE);
			// The same rectangle moves so that it ends TEXT_INSET inside the right edge. On 9-inch
			// the left edge is 124 - 4 + 8 - 57 = 71, so the label spans x 71–112.
			bounds.moveLeft(W - BORDER_SIZE + TEXT_INSET - tw);
			p.drawText(bounds, ((KComponent.ALIGNMENT_BOTTOM) | KComponent.ALIGNMENT_HCENTER), switcher.getRightElidedText());
			KUtils.refQObject(bounds);
		}

		// Only the disabled path needs a reset, since the enabled path already set 1.0. Either way
		// the painter is left at full opacity.
		if (!enabled) {
			p.setOpacity(1.0);
		}
	}
}
