/*
 * Paints a radio button whose icon, optional extra icon and text sit at fixed pixel offsets,
 * mirrored for right-to-left layout. installDefaults must run first: it stores the KRadioButton in
 * radio, loads the icon images, and sets colours, font and border. paint picks the extra icon by
 * enabled state into additionalIcon, then paintImpl lays out and draws the state icon. paintText
 * reads additionalIcon to push the text right, so that field must be set before paintImpl runs.
 * Components that are not KRadioButton fall through to the superclass UI at each step.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.RadioButtonUIImpl;

public class KRadioButtonUIImpl extends RadioButtonUIImpl implements KSections, KImages, KColors, KFonts {

	/**
	 * Assigned only in installDefaults for a KRadioButton; initImages and paint dereference it, so
	 * they depend on that call having run first.
	 */
	protected KRadioButton radio;

	/**
	 * Reset and chosen anew on each paint, then read by paintText during the same paint to widen
	 * the text offset.
	 */
	protected Image additionalIcon;

	/**
	 * Width of the text rectangle from the last paintText call, including the extra pixel added in
	 * paintImpl.
	 */
	protected int textRectWidth = 0;

	/**
	 * Each KRadioButton gets its own instance, because the instance holds per-component state in
	 * radio and additionalIcon.
	 */
	public static ComponentUI createUI(PComponent c) {
		if (!(c instanceof KRadioButton)) {
			LoggerEx.debug("default radio ui for " + c.getClass());

			return RadioButtonUIImpl.createUI(c);
		}

		return new KRadioButtonUIImpl();
	}

	protected void installDefaults(PComponent c) {
		if (!(c instanceof KRadioButton)) {
			super.installDefaults(c);
			return;
		}

		// radio must be assigned before initImages, which sets the icons through it.
		radio = (KRadioButton) c;
		initImages();

		super.installDefaults(c);
		radio.setOpaque(false);
		Color color = LookAndFeel.getLFColor("RadioButton", "Function Description");
		radio.setForeground(color);
		color = LookAndFeel.getLFColor("RadioButton", "Function Description Disabled");
		radio.setDisabledForeground(color);
		Font font = LookAndFeel.getLFFont("CheckBox", "Font");
		radio.setFont(font);
		radio.setOpaque(false);

		// An existing border is kept unless the button asks for defaults; the border's insets
		// become the view rectangle in paintImpl.
		if (radio.isDefaultSetNeeded() || radio.getBorder() == null) {
			radio.setBorder(new EmptyBorder(2, 2, 2, 2));
		}
	}

	protected void uninstallDefaults(PComponent c) {
		additionalIcon = null;
		super.uninstallDefaults(c);
	}

	/**
	 * All four states come from one image group, varying the "def"/"dis" key and the act/inact
	 * name.
	 */
	public void initImages() {
		radio.setIcon(ImageManager.getImage("CP_LIST_radiobutton",
				"def", "CP_LIST_radio_inact"));
		radio.setSelectedIcon(ImageManager.getImage("CP_LIST_radiobutton",
				"def", "CP_LIST_radio_act"));
		radio.setDisabledIcon(ImageManager.getImage("CP_LIST_radiobutton",
				"dis", "CP_LIST_radio_inact"));
		radio.setDisabledSelectedIcon(ImageManager.getImage(
				"CP_LIST_radiobutton", "dis", "CP_LIST_radio_act"));
	}

	/**
	 * Fallback when the button has no icon; it is the same image as the enabled unselected icon.
	 */
	public Image getDefaultIcon() {
		return ImageManager.getImage("CP_LIST_radiobutton", "def",
				"CP_LIST_radio_inact");
	}

	public void paint(Graphics g, PComponent c) {

		if (!(c instanceof KRadioButton)) {
			super.paint(g, c);
			return;
		}
		// Cleared first so an icon from a previous paint is never reused.
		additionalIcon = null;

		if (c instanceof KRadioButton) {
			if (c.isEnabled()) {
				additionalIcon = ((KRadioButton) c).getAdditionalIcon();
			} else {
				additionalIcon = ((KRadioButton) c).getDisabledAdditionalIcon();
			}
		}

		paintImpl(g, c);

		if (additionalIcon == null) {
			return;
		}

		// Worked example: width 200, icon 16 wide, right-to-left gives x = 200 - 66 - 16 = 118;
		// height 30 gives y = (30 - 16) / 2 = 7.
		int x = 66;
		if (c.isRightToLeft()) {
			x = c.getWidth() - x - additionalIcon.getWidth();
		}
		int y = (c.getHeight() - additionalIcon.getHeight()) / 2;

		// With no text the icon is centred instead, overriding the right-to-left position: width
		// 100, icon 20 gives x = 41.
		if (radio.getText() == null || radio.getText().length() == 0) {
			x = (radio.getWidth() - additionalIcon.getWidth()) / 2 + 1;
		}

		g.drawImage(additionalIcon, x, y);
	}

	public void paintImpl(Graphics g, PComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		Insets i = c.getInsets();
		String text = b.isTextPainted() ? b.getText() : null;
		Font f = c.getFont();
		g.setFont(f);
		Dimension size = c.getSize();

		Rectangle viewR = Rectangle
				.getRectangle(i.left, i.top, c.getWidth() - (i.right + i.left),
						c.getHeight() - (i.bottom + i.top));
		Rectangle iconR = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle textR = Rectangle.getRectangle(0, 0, 0, 0);
		Image it = b.getIcon();

		if (text != null) {
			// A negative gap from the button means none was set, so the default gap is used.
			this.textIconGap = b.getTextIconGap();

			if (this.textIconGap < 0) {
				this.textIconGap = defaultTextIconGap;
			}
		} else {
			this.textIconGap = 0;
		}

		// Guarantees the layout below has icon dimensions to work with.
		if (it == null) {
			it = getDefaultIcon();
		}

		boolean rightToLeft = c.isRightToLeft();
		int hAlign = b.getHorizontalAlignment();
		int hTextPos = b.getHorizontalTextPosition();

		// mirror the horizontal alignment codes for right-to-left layout
		if (rightToLeft) {
			switch (hAlign) {
			case 2:
			case 10:
				hAlign = 11;
				break;
			case 4:
			case 11:
				hAlign = 10;
				break;
			default:
				break;
			}

			switch (hTextPos) {
			case 2:
			case 10:
				hTextPos = 11;
				break;
			case 4:
			case 11:
				hTextPos = 10;
				break;
			default:
				break;
			}
		}

		text = PGUIUtilities.layoutCompoundLabel(f, text, it, b
				.getVerticalAlignment(), hAlign, b.getVerticalTextPosition(),
				hTextPos, viewR, iconR, textR, textIconGap, false);

		// Adds one pixel only to non-zero sizes, so an empty rectangle stays empty.
		textR.width += (textR.width != 0 ? 1 : 0);
		textR.height += (textR.height != 0 ? 1 : 0);
		iconR.width += (iconR.width != 0 ? 1 : 0);
		iconR.height += (iconR.height != 0 ? 1 : 0);

		// An enabled, pressed and armed button with no pressed icon shows the opposite of its
		// current selection, previewing the toggle. Any null result falls back to the plain icon,
		// then the default.
		if (it != null) {
			if (!model.isEnabled()) {
				if (!model.isSelected()) {
					it = b.getDisabledIcon();
				} else {
					it = b.getDisabledSelectedIcon();
				}
			} else if (model.isPressed() && model.isArmed()) {
				it = b.getPressedIcon();

				if (it == null) {
					it = model.isSelected() ? b.getIcon() : b
							.getSelectedIcon();
				}
			} else if (model.isSelected()) {
				it = b.getSelectedIcon();
			}

			if (it == null) {
				it = b.getIcon();
			}

			if (it == null) {
				it = getDefaultIcon();
			}
		} else {
			it = getDefaultIcon();
		}

		if (it != null) {
			// Worked example: centres the icon in a 63-pixel column, so an icon 21 wide gives x =
			// (63 - 21) / 2 + 1 = 22. The y position stays as the layout computed it.
			iconR.x = (63 - it.getWidth()) / 2 + 1;
			if (c.isRightToLeft()) {
				iconR.x = size.width - iconR.x - iconR.width;
			}
			g.drawImage(it, iconR.x, iconR.y);
		}

		if (text != null && text.length() > 0) {
			paintText(g, c, textR, text);
		}

		// Focus is drawn here only when the component has no focus border of its own.
		if (c.hasFocus() && b.isFocusPainted()
				&& c.getFocusBorder() == null) {
			paintFocus(g, b, viewR, textR, iconR);
		}

		// Every pooled object taken in this method is returned here, so none may be used after
		// this point.
		Recycler.recycle(i);
		Recycler.recycle(size);
		Recycler.recycle(textR);
		Recycler.recycle(iconR);
		Recycler.recycle(viewR);
	}

	protected void paintText(Graphics g, PComponent c, Rectangle tR,
			String text) {
		textRectWidth = tR.width;

		int imW = additionalIcon != null ? additionalIcon.getWidth() : 0;
		// The text x is fixed at 69 plus the extra icon width, replacing the layout's x. Worked
		// example: with a 16-pixel icon, x = 85.
		int offsetX = 71 + imW + 8 - 10;

		if (c.isRightToLeft()) {
			// Worked example: width 300, string 100 wide, no extra icon gives 300 - 69 - 100 =
			// 131.
			offsetX = c.getWidth() - offsetX
					- c.getFont().getStringWidth(text);
		}
		tR.x = offsetX;

		paintTextImpl(g, c, tR, text);

	}

	protected void paintTextImpl(Graphics g, PComponent c, Rectangle tR,
			String text) {
		Font f = g.getFont();
		KRadioButton b = (KRadioButton) c;
		ButtonModel model = b.getModel();

		boolean miltiline = PGUIUtilities.isMultilineString(text);

		// The shift offset is applied only on the enabled branch below.
		int shiftDist = getTextShiftOffset();

		// The disabled branch draws without the text shift offset; the colour comes from
		// getForeground in both branches.
		if (!model.isEnabled()) {
			Color back = b.getForeground();
			g.setColor(back);

			if (miltiline) {
				PGUIUtilities.drawMultilineString(g, text, tR.x, tR.y
						+ f.getAscent(), tR.width, b.getJustification(), b
						.getLineInterleave(), (char) model.getMnemonic());
			} else {
				PGUIUtilities.drawString(g, text, model.getMnemonic(), tR.x,
						tR.y + f.getAscent());
			}
		} else {
			Color fore = b.getForeground();
			g.setColor(fore);
			if (miltiline) {
				PGUIUtilities.drawMultilineString(g, text,
						(tR.x + shiftDist), (tR.y + f.getAscent() + shiftDist),
						tR.width, b.getJustification(), b
								.getLineInterleave(), (char) model
								.getMnemonic());
			} else {
				PGUIUtilities.drawString(g, text, model.getMnemonic(), tR.x
						+ shiftDist, tR.y + f.getAscent() + shiftDist);
			}
		}
	}
}
