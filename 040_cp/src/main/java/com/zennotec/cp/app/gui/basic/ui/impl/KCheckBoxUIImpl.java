/*
 * Provides the look-and-feel delegate for KCheckBox: createUI hands every KCheckBox one shared
 * instance, and other components get the library default. installDefaults reads colors and font
 * from the "CheckBox" section. update fills the background and background image, then calls paint,
 * which lays out icon and text, picks the icon for the button state, draws text through paintText
 * and the focus mark, and returns pooled rectangles and insets to the Recycler.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.impl.ButtonUIImpl;
import com.zalnoren.mgui.ui.impl.CheckBoxUIImpl;
import com.zalnoren.mgui.ui.impl.ToggleButtonUIImpl;

public class KCheckBoxUIImpl extends CheckBoxUIImpl implements KSections,
		KImages, KColors, KFonts {

	/**
	 * One delegate serves all KCheckBox instances, so per-paint state such as the inherited
	 * textIconGap holds the value of whichever checkbox painted last.
	 */
	private static CheckBoxUIImpl checkboxUI = new KCheckBoxUIImpl();

	public static ComponentUI createUI(PComponent c) {

		if (!(c instanceof KCheckBox)) {

			LoggerEx.debug("default checkbox ui for " + c.getClass());
			return CheckBoxUIImpl.createUI(c);
		}

		return checkboxUI;
	}

	/**
	 * The inherited setup runs first so these look-and-feel values override it; the cast relies on
	 * createUI giving this delegate only to KCheckBox.
	 */
	public void installDefaults(PComponent comp) {

		super.installDefaults(comp);
		KCheckBox check = (KCheckBox) comp;

		Color foreground = LookAndFeel.getLFColor("CheckBox",
				"Function Description");
		check.setForeground(foreground);

		Color disabledForeground = LookAndFeel.getLFColor("CheckBox",
				"Function Description Disabled");
		check.setDisabledForeground(disabledForeground);

		Font font = LookAndFeel.getLFFont("CheckBox", "Font");
		check.setFont(font);
	}

	/**
	 * Paints the checkbox component.
	 * 
	 * @param gr
	 *            - the Graphics.
	 * @param c
	 *            - the checkbox comp.
	 */
	public void paint(Graphics gr, PComponent c) {

		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		Insets insets = b.getInsets();

		String originalText = b.isTextPainted() ? b.getText() : null;

		Image altIcon = null;

		Font f = c.getFont();
		gr.setFont(f);

		Dimension size = b.getSize();

		Rectangle viewRect = Rectangle.getRectangle(insets.left, insets.top,
				b.getWidth() - (insets.right + insets.left), b.getHeight()
						- (insets.bottom + insets.top));

		Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);

		altIcon = b.getIcon();

		// A gap matters only when text is painted; a negative gap from the button falls back to
		// defaultTextIconGap.
		if (originalText != null) {

			textIconGap = b.getTextIconGap();

			if (textIconGap < 0) {

				textIconGap = defaultTextIconGap;
			}
		} else {

			textIconGap = 0;
		}

		if (altIcon == null) {

			altIcon = getDefaultIcon();
		}

		boolean rightToLeft = b.isRightToLeft();
		int horizontalAlignment = b.getHorizontalAlignment();
		int horizontalTextPosition = b.getHorizontalTextPosition();

		// Mirror left/leading and right/trailing for right-to-left layouts
		if (rightToLeft) {

			if (horizontalAlignment == 10 || horizontalAlignment == 2) {

				horizontalAlignment = 11;
			} else if (horizontalAlignment == 11
					|| horizontalAlignment == 4) {

				horizontalAlignment = 10;
			}

			if (horizontalTextPosition == 10
					|| horizontalTextPosition == 2) {

				horizontalTextPosition = 11;
			} else if (horizontalTextPosition == 11
					|| horizontalTextPosition == 4) {

				horizontalTextPosition = 10;
			}
		}

		// Fills iconRect and textRect in place within viewRect and returns the text to draw;
		// layout uses the base icon's size, so the state icon chosen below is drawn at the same
		// origin.
		originalText = PGUIUtilities.layoutCompoundLabel(f, originalText,
				altIcon, b.getVerticalAlignment(), horizontalAlignment, b
						.getVerticalTextPosition(), horizontalTextPosition,
				viewRect, iconRect, textRect, textIconGap, false);

		// Non-empty rectangles grow by one pixel each way, e.g. a 40x12 text area becomes 41x13,
		// while an empty one stays 0x0.
		textRect.width += textRect.width != 0 ? 1 : 0;
		textRect.height += textRect.height != 0 ? 1 : 0;

		iconRect.width += iconRect.width != 0 ? 1 : 0;
		iconRect.height += iconRect.height != 0 ? 1 : 0;

		// Prepare the correct icon for the current state

		if (altIcon != null) {

			// Disabled wins over every other state; when pressed and armed with no pressed icon,
			// the opposite of the current selection is shown, so an unselected box shows the
			// selected icon; a null result falls back to the plain icon, then the default icon.
			if (!model.isEnabled()) {

				altIcon = model.isSelected() ? b.getDisabledSelectedIcon() : b
						.getDisabledIcon();
			} else if (model.isPressed() && model.isArmed()) {

				altIcon = b.getPressedIcon();

				if (altIcon == null) {

					altIcon = model.isSelected() ? b.getIcon() : b
							.getSelectedIcon();
				}
			} else if (model.isSelected()) {

				altIcon = b.getSelectedIcon();
			}

			if (altIcon == null) {

				altIcon = b.getIcon();
			}

			if (altIcon == null) {

				altIcon = getDefaultIcon();
			}
		} else {

			altIcon = getDefaultIcon();
		}

		if (altIcon != null) {

			gr.drawImage(altIcon, iconRect.x, iconRect.y);
		}

		// The icon is already drawn, so this shift moves only the text and the focus mark by one
		// pixel.
		if (b.isTextMoveable() && model.isArmed() && model.isPressed()) {

			textRect.x++;
			textRect.y++;

			iconRect.x++;
			iconRect.y++;
		}

		if (originalText != null && originalText.length() > 0) {

			paintText(gr, c, textRect, originalText);
		}

		if (c.hasFocus() && b.isFocusPainted()) {

			if (c.getFocusBorder() == null) {

				paintFocus(gr, b, viewRect, textRect, iconRect);
			}
		}

		// These objects come from the pool and must not be used after these calls.
		Recycler.recycle(insets);
		Recycler.recycle(size);
		Recycler.recycle(textRect);
		Recycler.recycle(iconRect);
		Recycler.recycle(viewRect);
	}

	protected void paintText(Graphics g, PComponent c, Rectangle textRect,
			String text) {

		Font f = g.getFont();
		KCheckBox b = (KCheckBox) c;
		ButtonModel model = b.getModel();
		boolean isMultiline = PGUIUtilities.isMultilineString(text);
		int shiftOffset = getTextShiftOffset();

		// Text baseline is textRect.y plus the font ascent, e.g. y 10 with ascent 12 draws at 22;
		// only the enabled branch adds getTextShiftOffset to x and y.
		if (!model.isEnabled()) {

			Color c_ = b.getForeground();
			g.setColor(c_);
			// The color belongs to the component, so it is not given back to the pool here.

			if (isMultiline) {

				PGUIUtilities.drawMultilineString(g, text, textRect.x,
						textRect.y + f.getAscent(), textRect.width, b
								.getJustification(), b.getLineInterleave(),
						(char) model.getMnemonic());

			} else {

				PGUIUtilities.drawString(g, text, model.getMnemonic(),
						textRect.x, textRect.y + f.getAscent());
			}

		} else {

			Color c_ = b.getForeground();
			g.setColor(c_);

			if (isMultiline) {

				PGUIUtilities.drawMultilineString(g, text, textRect.x
						+ shiftOffset, textRect.y + f.getAscent() + shiftOffset,
						textRect.width, b.getJustification(), b
								.getLineInterleave(), (char) model
								.getMnemonic());
			} else {

				PGUIUtilities.drawString(g, text, model.getMnemonic(),
						textRect.x + shiftOffset, textRect.y + f.getAscent()
								+ shiftOffset);
			}
		}
	}

	/*
	 * Updating the button component.
	 */
	public void update(Graphics g, PComponent c) {

		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		int width = b.getWidth();
		int height = b.getHeight();
		Rectangle clip = g.getClipBounds();

		// With no clip set, the whole component from 0,0 becomes the clip, so setClip at the end
		// still has a rectangle to restore.
		clip = clip == null ? Rectangle.getRectangle(0, 0, width, height)
				: clip;

		boolean pressed = model.isPressed() && model.isArmed();

		// An opaque button uses the pressed background only when pressed and armed, not the
		// default button, and one exists; a transparent button is filled only in that pressed
		// case.
		if (b.isOpaque()) {

			g
					.setColor(!b.isDefaultButton() && pressed
							&& b.getPressedBackground() != null ? b
							.getPressedBackground() : b.getBackground());

			g.fillRect(clip.x, clip.y, clip.width, clip.height);

		} else if (pressed) {

			Color pressedBackground = b.getPressedBackground();

			if (pressedBackground != null) {

				g.setColor(pressedBackground);
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
			}
		}

		Image backImage = b.getPressedBackgroundImage();
		Image savedBackImage = null;

		// The pressed image is kept while pressed, or while selected when isSelectedAsPressed;
		// otherwise the normal background image is used, drawn over the full size with the
		// component's draw style.
		if (!pressed && (!isSelectedAsPressed() || !model.isSelected())) {

			backImage = null;
		}

		if (backImage == null) {

			savedBackImage = b.getBackgroundImage();

			if (savedBackImage != null) {

				backImage = savedBackImage;
			}
		}

		if (backImage != null) {

			drawBackgroundImage(g, c, backImage, c
					.getBackgroundImageDrawStyle(), 0, 0, width, height);
		}

		paint(g, b);

		// Restores the clip after paint, which may have changed it, then returns the clip
		// rectangle to the pool.
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		Recycler.recycle(clip);
	}
}
