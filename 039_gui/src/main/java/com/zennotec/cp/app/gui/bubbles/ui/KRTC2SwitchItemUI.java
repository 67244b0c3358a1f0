/*
 * Paints one row of the RTC2 switch drop-down. The constructor fixes pixel offsets and three
 * side-by-side hit areas for the 9-inch or the larger layout and loads the icon images.
 * installDefaults hands those areas and the left and right icons to the item. paint asks the
 * owning control for its selection, RTL and cooling flags, and takes the separator colours from
 * the control's UI, which must be a KRTC2SwitchControlUI.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KDropDownItem;
import com.zennotec.cp.app.gui.bubbles.KRTC2SwitchControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPainter;

public class KRTC2SwitchItemUI extends KComponentUI {

	private final int ICON_OFFSET_X;
	private final int ICON_OFFSET_Y;
	final KMultipartImage LEFT_ICON;
	final KMultipartImage RIGHT_ICON;
	final KMultipartImage TEMPERATURE_ICON_HEATING;
	final KMultipartImage TEMPERATURE_ICON_COOLING;
	final KMultipartImage FAN_ICON;
	final KMultipartImage ECO_ICON;
	final KMultipartImage OFF_ICON;
	final KMultipartImage STANDBY_ICON;

	private final QRectF LEFT_BOUNDS;
	private final QRectF CENTER_BOUNDS;
	private final QRectF RIGHT_BOUNDS;

	/**
	 * The three areas touch without gaps: 0–40, 40–81 and 81–121 on the 9-inch layout, and 0–60,
	 * 60–116 and 116–176 otherwise.
	 */
	public KRTC2SwitchItemUI() {
		if(KUtils.is9Inch()){
			ICON_OFFSET_X = 5;
			ICON_OFFSET_Y = 7;
			LEFT_BOUNDS = new QRectF(0, 0, 40, 44);
			CENTER_BOUNDS = new QRectF(40, 0, 41, 44);
			RIGHT_BOUNDS = new QRectF(81, 0, 40, 44);
		}
		else
		{
			ICON_OFFSET_X = 8;
			ICON_OFFSET_Y = 10;
			LEFT_BOUNDS = new QRectF(0, 0, 60, 68);
			CENTER_BOUNDS = new QRectF(60, 0, 56, 68);
			RIGHT_BOUNDS = new QRectF(116, 0, 60, 68);
		}
		
		RIGHT_ICON = KSkinManager.getImage("05", "050");
		LEFT_ICON = KSkinManager.getImage("05", "051");
		TEMPERATURE_ICON_HEATING = KSkinManager.getImage("05", "063");
		TEMPERATURE_ICON_COOLING = KSkinManager.getImage("05", "064");
		FAN_ICON = KSkinManager.getImage("05", "065");
		ECO_ICON = KSkinManager.getImage("05", "057");
		OFF_ICON = KSkinManager.getImage("05", "058");
		STANDBY_ICON = KSkinManager.getImage("05", "060");
	}

	public void installDefaults(KComponent c) {
		super.installDefaults(c);
		KRTC2SwitchControl.KRTC2SwitchItem item = (KRTC2SwitchControl.KRTC2SwitchItem) c;
		item.setLeftBounds(LEFT_BOUNDS);
		item.setCenterBounds(CENTER_BOUNDS);
		item.setRightBounds(RIGHT_BOUNDS);
		item.setLeftIcon(LEFT_ICON);
		item.setRightIcon(RIGHT_ICON);
	}

	public void paint(QPainter p, KComponent c) {
		KRTC2SwitchControl.KRTC2SwitchItem item = (KRTC2SwitchControl.KRTC2SwitchItem) c;
		KRTC2SwitchControl control = (KRTC2SwitchControl) ((KDropDownItem) item).getControl();
		int selectedIndex = control.getSelectedItem();
		// A selected index of -1 leaves every row inactive. Otherwise a row is active only if it
		// is the very object the control holds at that index.
		boolean active = false;
		if (selectedIndex != -1)
			active = (item == control.getItem(selectedIndex));

		// item types: 0 off, 1 standby, 2 eco, 3 temperature, 4 fan
		boolean isRight = (item.getItemType() == 3);
		boolean isLeft = (item.getItemType() == 4);

		// Temperature and fan rows get an icon at both ends, the others only a middle icon. In RTL
		// the item's right icon goes into the left slot and its left icon into the right slot.
		int x = ICON_OFFSET_X;
		if (isRight || isLeft) {
			KMultipartImage leftIcon = control.isRTL() ? item.getRightIcon() : item.getLeftIcon();
			p.drawPixmap(x, ICON_OFFSET_Y, leftIcon.getFrame(active ? 1 : 0));
		}

		// The middle slot starts after LEFT_ICON's width plus a 10 px (9-inch) or 8 px gap, even
		// when no end icon was drawn, so middle icons line up across all rows.
		x += ((KUtils.is9Inch() ? 10 : 8) + LEFT_ICON.getWidth());

		// Temperature icons use frame 2 when active and 0 otherwise, while the other icons use
		// frame 1 or 0. The control's cooling flag picks the temperature image.
		if (isRight)
			p.drawPixmap(x, ICON_OFFSET_Y, control.isCooling() ? TEMPERATURE_ICON_COOLING.getFrame(active ? 2 : 0) : TEMPERATURE_ICON_HEATING.getFrame(active ? 2 : 0));
		else if (isLeft)
			p.drawPixmap(x, ICON_OFFSET_Y, FAN_ICON.getFrame(active ? 1 : 0));
		else if (item.getItemType() == 2)
			p.drawPixmap(x, ICON_OFFSET_Y, ECO_ICON.getFrame(active ? 1 : 0));
		else if (item.getItemType() == 0)
			p.drawPixmap(x, ICON_OFFSET_Y, OFF_ICON.getFrame(active ? 1 : 0));
		else if (item.getItemType() == 1)
			p.drawPixmap(x, ICON_OFFSET_Y, STANDBY_ICON.getFrame(active ? 1 : 0));

		if (isRight || isLeft) {
			x += ((KUtils.is9Inch() ? 11 : 8) + LEFT_ICON.getWidth());
			KMultipartImage rightIcon = control.isRTL() ? item.getLeftIcon() : item.getRightIcon();
			p.drawPixmap(x, ICON_OFFSET_Y, rightIcon.getFrame(active ? 1 : 0));
		}

		// Every row but the last ends with a separator: one line in each separator colour, on the
		// bottom two pixel rows of its bounds.
		if (!item.isLastItem()) {
			KRTC2SwitchControlUI mUI = (KRTC2SwitchControlUI) control.getComponentUI();
			QRectF bounds = c.getBounds();
			int y = (int) bounds.height() - 1;

			p.setPen(mUI.SEPARATOR_BG1);
			p.drawLine(0, y - 1, (int) bounds.width(), y - 1);

			p.setPen(mUI.SEPARATOR_BG2);
			p.drawLine(0, y, (int) bounds.width(), y);
		}
	}
}
