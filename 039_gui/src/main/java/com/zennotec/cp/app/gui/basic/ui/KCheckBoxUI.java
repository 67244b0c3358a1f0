/*
 * Styles a checkbox. The constructor picks cell size and insets by screen size. installDefaults
 * picks a skin icon set by whether the checkbox is standalone and pushes icons, colours, bounds,
 * insets and alignment onto it. The check-area width computed there is reused by paintIcon, which
 * recomputes the checkbox's hit rectangle from where the icon is drawn on each paint.
 * getCurrentForeground chooses the text colour from the enabled, highlighted and list-highlight
 * state.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KCheckBoxUI extends KToggleButtonUI {

	/**
	 * Icons stay null until installDefaults runs, so getHighlightedIcon and paintIcon rely on it
	 * having been called first.
	 */
	private QPixmap UNCHECK_ICON;
	private QPixmap UNCHECK_DISABLED_ICON;
	private QPixmap UNCHECK_SELECTED_ICON;
	private QPixmap CHECK_ICON;
	private QPixmap CHECK_DISABLED_ICON;
	private QPixmap CHECK_SELECTED_ICON;

	private final int WIDTH;
	private final int HEIGHT;
	/**
	 * Icon width plus both insets; with the 9-inch insets and a 30-wide icon this is 30 + 12 + 12
	 * = 54.
	 */
	int CHECK_WIDTH;

	// All insets and paddings
	private final int ICON_LEFT_INSET;
	private final int TEXT_LEFT_INSET;
	private final int ICON_BOTTOM_INSET;
	private final int TEXT_BOTTOM_INSET;

	public KCheckBoxUI() {
		// Cell size and the icon and text offsets differ between 9-inch and other screens.
		if (KUtils.is9Inch()) {
			WIDTH = KComponentUI.APPLICATIONS_CELL_WIDTH9;
			HEIGHT = KComponentUI.APPLICATIONS_CELL_HEIGHT9;
			ICON_LEFT_INSET = 12;
			TEXT_LEFT_INSET = 12;
			ICON_BOTTOM_INSET = 14;
			TEXT_BOTTOM_INSET = 18;

		} else {
			WIDTH = KComponentUI.APPLICATIONS_CELL_WIDTH12;
			HEIGHT = KComponentUI.APPLICATIONS_CELL_HEIGHT12;
			ICON_LEFT_INSET = 15;
			TEXT_LEFT_INSET = 15;
			ICON_BOTTOM_INSET = 20;
			TEXT_BOTTOM_INSET = 27;
		}
	}

	@Override
	public void installDefaults(KComponent component) {
		KCheckBox checkbox = (KCheckBox) component;

		// Each skin image supplies three frames. Frame 0 becomes the normal icon, frame 1 the
		// highlighted icon from getHighlightedIcon, and frame 2 the disabled icon.
		if (checkbox.isStandalone()) {
			UNCHECK_ICON = KSkinManager.getImage("06", "142").getFrame(0);
			UNCHECK_DISABLED_ICON = KSkinManager.getImage("06", "142")
					.getFrame(2);
			UNCHECK_SELECTED_ICON = KSkinManager.getImage("06", "142")
					.getFrame(1);
			CHECK_ICON = KSkinManager.getImage("06", "143").getFrame(0);
			CHECK_DISABLED_ICON = KSkinManager.getImage("06", "143").getFrame(
					2);
			CHECK_SELECTED_ICON = KSkinManager.getImage("06", "143")
					.getFrame(1);
		} else {
			UNCHECK_ICON = KSkinManager.getImage("08", "014").getFrame(0);
			UNCHECK_DISABLED_ICON = KSkinManager.getImage("08", "014").getFrame(
					2);
			UNCHECK_SELECTED_ICON = KSkinManager.getImage("08", "014").getFrame(
					1);
			CHECK_ICON = KSkinManager.getImage("08", "015").getFrame(0);
			CHECK_DISABLED_ICON = KSkinManager.getImage("08", "015").getFrame(
					2);
			CHECK_SELECTED_ICON = KSkinManager.getImage("08", "015").getFrame(
					1);
		}

		// Depends on CHECK_ICON, so it must follow the icon assignments above.
		CHECK_WIDTH = CHECK_ICON.width() + ICON_LEFT_INSET + TEXT_LEFT_INSET;

		checkbox.setIcon(UNCHECK_ICON);
		checkbox.setToggleIcon(CHECK_ICON);
		checkbox.setDisabledIcon(UNCHECK_DISABLED_ICON);
		checkbox.setToggleDisabledIcon(CHECK_DISABLED_ICON);

		checkbox.setFont(FONT);
		checkbox.setForeground(FOREGROUND);
		checkbox.setPressedForeground(FOREGROUND_SELECTED);
		checkbox.setDisabledForeground(FOREGROUND_DISABLED);

		checkbox.setBounds(0, 0, WIDTH, HEIGHT);
		checkbox.setIconGap(TEXT_LEFT_INSET);
		// TEXT_BOTTOM_INSET is passed as the text baseline.
		checkbox.setTextBaseline(TEXT_BOTTOM_INSET);
		checkbox.setInsets(new KInsets(0, ICON_LEFT_INSET, ICON_BOTTOM_INSET, 0));
		// Initial hit rectangle at the origin; paintIcon replaces it with the painted position.
		checkbox.setCheckboxBounds(new QRectF(0, 0, CHECK_WIDTH, HEIGHT));

		checkbox.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		checkbox.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

		installBackgrounds(checkbox);

	}

	public QPixmap getHighlightedIcon(boolean checked) {
		return checked ? CHECK_SELECTED_ICON : UNCHECK_SELECTED_ICON;
	}

	@Override
	protected QColor getCurrentForeground(KPushButton button) {
		// Enabled and highlighted, with list highlighting or standalone mode, and a pressed colour
		// set, gives the pressed foreground. Any other enabled case gives the normal foreground.
		// Disabled gives the disabled foreground, or the normal one when that is null.
		return button.isEnabled() ? (((KComponent) button).isHighlighted() && (((KCheckBox) button)
				.isHighlightInList()
				|| button.isStandalone()) && ((KComponent) button).getPressedForeground() != null ? ((KComponent) button)
				.getPressedForeground()
				: ((KComponent) button).getForeground())
				: ((KComponent) button).getDisabledForeground() == null ? ((KComponent) button)
						.getForeground()
						: ((KComponent) button).getDisabledForeground();
	}

	@Override
	protected void paintIcon(QPainter painter, KPushButton button, int x,
			int y, QPixmap icon) {
		super.paintIcon(painter, button, x, y, icon);
		// The rectangle is moved back out by the insets from the icon's drawn position; on 9-inch,
		// an icon at (12, 20) gives a rectangle at (0, 6), CHECK_WIDTH wide and a full cell high.
		QRectF rect = new QRectF(x - ICON_LEFT_INSET, y - ICON_BOTTOM_INSET, CHECK_WIDTH,
				HEIGHT);
		((KCheckBox) button).setCheckboxBounds(rect);
		KUtils.refQObject(rect);
	}
}
