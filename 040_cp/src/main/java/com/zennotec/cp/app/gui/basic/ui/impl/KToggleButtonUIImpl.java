package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ToggleButtonUI;
import com.zalnoren.mgui.ui.impl.ButtonUIImpl;

public class KToggleButtonUIImpl extends KButtonUIImpl implements ToggleButtonUI {

	/**
	 * Create instance of this look and feel implementation for the specified
	 * component specified.
	 * 
	 * @param c
	 *            component for which this look and feel implementation is
	 *            requested.
	 * @return new instance of this look and feel implementation for the
	 *         specified component.
	 */
	public static ComponentUI createUI(PComponent c) {
		return new KToggleButtonUIImpl();
	}

	/**
	 * The model's selected state is drawn with the pressed appearance, so a toggled button looks
	 * held down.
	 */
	public boolean isSelectedAsPressed() {
		return true;
	}
	
	/**
	 * The background image is skipped only when an opaque button is toggled and has its own
	 * toggled background color to fill with instead.
	 */
	protected boolean shouldPaintBGImage(PComponent comp) {
		KToggleButton b = (KToggleButton) comp;
		
		return 
			!comp.isOpaque() || 
			!b.isToggled() ||
			b.getToggledBackgroundColor() == null;
	}

	/**
	 * Paint the icon image of the specified component under the specified
	 * rectangle. Text shift offset is taken under consideration if the button
	 * is pressed.
	 * 
	 * @param gr
	 *            graphics context to use for painting.
	 * @param c
	 *            the component to be painted.
	 * @param iRect
	 *            icon rectangle.
	 */
	protected void paintIcon(Graphics gr, PComponent c, Rectangle iRect) {
		KToggleButton b = (KToggleButton) c;
		ButtonModel model = b.getModel();
		int offset = getTextShiftOffset();
		int iconOffset = b.getIconOffset();

		// Paint button icon
		Image icon = b.getIcon();
		if (icon != null) {
			// The shift applies only while the button is both armed and pressed, so dragging off a
			// held button returns the icon to rest.
			boolean isPressed = model.isArmed() && model.isPressed();
			int x = isPressed ? iRect.x + offset : iRect.x;
			// The icon offset moves only the vertical position, applied on top of any press shift.
			int y = iconOffset + ((isPressed) ? iRect.y + offset : iRect.y);
			
			// Draw icon
			gr.drawImage(icon, x, y);
		}
	}

	/**
	 * Paint the specified text under the specified rectangle with the text
	 * color of the button. Tet shift offset is taken under consideration if the
	 * button is pressed.
	 * 
	 * @param gr
	 *            graphics context to use for painting.
	 * @param c
	 *            the component to be painted.
	 * @param tRect
	 *            text rectangle.
	 * @param text
	 *            button text to paint.
	 */
	protected void paintText(Graphics gr, PComponent c, Rectangle tRect,
			String text) {
		int offset = 0;
		KToggleButton b = (KToggleButton) c;
		int xOffset = 0;
		Font f = gr.getFont();
		ButtonModel model = b.getModel();
		boolean isMultiline = PGUIUtilities.isMultilineString(text);
		// The text sits two pixels above the icon offset, clamped at zero so a small offset never
		// pulls the text above the rectangle.
		int yOffset = b.getIconOffset() - 2;
		yOffset = yOffset < 0 ? 0 : yOffset;
		Insets textInsets = b.getTextInsets();
		xOffset += textInsets != null ? textInsets.left : 0;
		yOffset += textInsets != null ? textInsets.top : 0;
		
		boolean lockIconPainted = false;
		int lockIconWidth = lock.getWidth();
		int textWidth = f.getStringWidth(text);
		int pcWidth = b.getWidth();
		
		// Paint an icon next to the text, usually a lock or unlock
		// symbol according to the security level
		if (b.getAccessLevel() > 0 && b.isShowLockIcon()) {
			lockIconPainted = true;
			boolean locked = b.getAccessLevel() > AccessControl
					.getCurrentLevel();

			// Position the lock/unlock icon depending on the horizontal
			// alignment of the button label
			int bxOffset = tRect.x;
			Image li = null;
			// Alignment value 2 is treated as left; any other value centers the lock and text pair
			// by moving back half of the lock width plus its 4 pixel gap.
			if (b.getHorizontalAlignment() != 2) {
				// Center- or right-aligned button label
				bxOffset -= (lock.getWidth() + 4) / 2;
			}
			bxOffset += xOffset - 3;
			
			// The text rectangle grows by the lock width plus a 4 pixel gap so wrapped text keeps
			// the same usable width.
			tRect.width += lock.getWidth() + 4;
			li = locked ? lock : unlock;
			
			// In right-to-left layout the lock is pinned to the right edge inside the left text
			// inset instead of following the text rectangle.
			int lockX = b.isRightToLeft() ? pcWidth - lockIconWidth - xOffset : bxOffset;
			gr.drawImage(li, lockX , tRect.y + 6);
			offset = lock.getWidth() + 4;

			// Set the new bounds for the text
			if (b.getHorizontalAlignment() != 2) {
				// Center- or right-aligned button label
				tRect.x = bxOffset;
			} else {
				// Left-aligned button label
				tRect.x -= 3;
			}
		}

		// Shifts the text past the lock; offset stays 0 when no lock was drawn.
		tRect.x += offset;
		int shiftOffset = getTextShiftOffset();
		if (!model.isEnabled()) {
			// Disabled text should be painted in the disabled color
			Color disabled = LookAndFeel.getLFColor("PushButton",
					"Disabled text foreground");
			gr.setColor(disabled);
			// The color is recycled right after being set, so it must not be used again here.
			Color.recycle(disabled);
			
			// Disabled text ignores the press shift. Right-to-left text ends at the right edge, or
			// 4 pixels before the lock when one is drawn.
			int textX = b.isRightToLeft() ? 
							(lockIconPainted ? 
								pcWidth - lockIconWidth - 4 - textWidth - xOffset : 
								pcWidth - textWidth - xOffset)
							: tRect.x + xOffset;
			
			// Draw text
			if (isMultiline) {
				PGUIUtilities.drawMultilineString(gr, text, textX,
						tRect.y + f.getAscent() + yOffset, tRect.width, b.getJustification(), b
								.getLineInterleave(), (char) model.getMnemonic());
			} else {
				PGUIUtilities.drawString(gr, text, model.getMnemonic(), textX,
						tRect.y + f.getAscent() + yOffset);
			}
		} else {
			// Enabled text should be painted in the text color
			
			int textX = b.isRightToLeft() ? 
					(lockIconPainted ? 
							pcWidth - lockIconWidth - 4 - textWidth - xOffset - shiftOffset : 
							pcWidth - textWidth - xOffset - shiftOffset)
					: tRect.x + xOffset + shiftOffset;
			
			gr.setColor(b.getForeground());
			
			// Draw text
			if (isMultiline) {
				PGUIUtilities.drawMultilineString(gr, text, textX,
						tRect.y + f.getAscent() + yOffset + shiftOffset, tRect.width, b.getJustification(), b
								.getLineInterleave(), (char) model.getMnemonic());
			} else {
				PGUIUtilities.drawString(gr, text, model.getMnemonic(),
						textX, tRect.y
								+ f.getAscent() + shiftOffset + yOffset);
			}
		}
	}
}
