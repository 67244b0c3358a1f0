/*
 * Draws a KEditField either as an ordinary editor or, for any nonzero type, as four PIN entry
 * images with one highlighted. installDefaults caches the field and loads colors, font, preferred
 * size and both PIN images from the look-and-feel and ImageManager. paint reads that cached field,
 * so installDefaults must run first, and uninstallDefaults drops the images.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KEditField;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.text.Editor;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.EditorUIImpl;

public class KEditFieldUIImpl extends EditorUIImpl implements KSections,
		KColors, KFonts {

	protected KEditField field;
	protected Image activePINEntry, normalPINEntry;

	public static ComponentUI createUI(PComponent c) {

		return new KEditFieldUIImpl();
	}

	protected void installDefaults(PComponent comp) {

		try {

			field = (KEditField) comp;

			Color fColor, bgColor;

			fColor = LookAndFeel.getLFColor("EditField", "Data Input Color");
			bgColor = LookAndFeel.getLFColor("EditField", "Background");

			// Disabled, editable and non-editable states all get the same data-input color and
			// background, so the text looks alike in every state.
			Editor c = (Editor) comp;

			c.setFont(LookAndFeel.getLFFont("EditField", "Font"));

			c.setSelection(LookAndFeel.getLFColor("Defaults", "Selection background"));
			c.setSelectionForeground(LookAndFeel.getLFColor("Defaults", "Selection foreground"));
			c.setCursorColor(LookAndFeel.getLFColor("Defaults", "Editable foreground"));

			c.setDisabledForeground(fColor);
			c.setDisabledBackground(bgColor);

			c.setEditableForeground(fColor);
			c.setEditableBackground(bgColor);

			c.setNonEditableForeground(fColor);
			c.setNonEditableBackground(bgColor);

			Color dk = LookAndFeel.getLFColor("Defaults", "Shadow");
			c.setEmptyTextColor(dk);

			c.setPreferredSize(LookAndFeel.getLFDimension("EditField", "Background Size One Column"));

			activePINEntry = ImageManager.getImage("CP_APP_PIN", "act",
					"CP_APP_PIN_entry");
			normalPINEntry = ImageManager.getImage("CP_APP_PIN", "def",
					"CP_APP_PIN_entry");
		} catch (Exception ex) {
		}
	}

	protected void uninstallDefaults(PComponent comp) {

		activePINEntry = null;
		normalPINEntry = null;

		super.uninstallDefaults(comp);
	}

	public void paint(Graphics gr, PComponent comp) {

		// Type 0 is a plain text field; any other type is drawn as PIN entry boxes
		if (field.getType() == 0) {

			super.paint(gr, comp);
		} else {

			byte active = field.getPINActiveEntry();

			// Four boxes are drawn 16 pixels apart starting at x 63, each centered vertically on y
			// 35; with active 2 the third box at x 95 gets the active image, and an active value
			// outside 0 to 3 leaves all four normal.
			for (byte i = 0; i < 4; i++) {

				Image temp = active == i ? activePINEntry : normalPINEntry;

				gr.drawImage(temp, 63 + i * 16, 35 - temp.getHeight() / 2);
			}
		}
	}

	/**
	 * Skips the inherited background fill and only paints.
	 */
	public void update(Graphics gr, PComponent comp) {

		paint(gr, comp);
	}
}
