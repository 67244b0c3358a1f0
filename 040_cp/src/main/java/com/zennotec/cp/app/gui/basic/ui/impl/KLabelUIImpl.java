/*
 * Paints labels. For a KLabel it picks an icon, using a lock or unlock pin when there is none, and
 * can word-wrap the text or make room for a trailing cursor before laying out and drawing the icon
 * and text. installDefaults loads the font, colors and pin images that paint reads, and
 * uninstallDefaults clears them. getWordwrapedString builds the wrapped text from breaks chosen by
 * getBreakPosition, and paint stores the wrap size on the label.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMetaInformation;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.CharBuffer;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.LabelUIImpl;

import java.util.StringTokenizer;

public class KLabelUIImpl extends LabelUIImpl implements KSections, KColors, KFonts {

	/**
	 * Color for text while the label is disabled; loaded in installDefaults and set back to null
	 * on uninstall.
	 */
	protected Color disabledTextForeground = null;

	private Image unlock;

	private Image lock;

	private static final int CURSOR_OFFSET = 2;

	private static final int CURSOR_WIDTH = 2;

	/** Creates instance of this presentation. */
	public static ComponentUI createUI(PComponent c) {
		return (new KLabelUIImpl());
	}

	protected void installDefaults(PComponent comp) {

		PLabel lbl = (PLabel) comp;
		lbl.setFont(LookAndFeel.getLFFont("Defaults", "Font"));

		// When the flag is false the label keeps its current colors and opacity for this install
		// only. Setting the flag back to true makes the next install apply the defaults.
		if (lbl.isDefaultSetNeeded()) {
			lbl.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
			lbl.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
			lbl.setOpaque(false);
		} else {
			lbl.setDefaultSetNeeded(true);
		}

		disabledTextForeground = LookAndFeel.getLFColor("Defaults", "Disabled text foreground");
		lock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-locked");
		unlock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-unlocked");
	}	

	public void uninstallUI(PComponent comp) {
		super.uninstallUI(comp);
		uninstallDefaults(comp);
	}

	protected void uninstallDefaults(PComponent comp) {
		disabledTextForeground = null;
		lock = null;
		unlock = null;
	}

	public void paint(Graphics g, PComponent c) {

		try {
		
			if (!(c instanceof KLabel)) {
				super.paint(g, c);
				return;
			}
	
			KLabel lbl = (KLabel) c;
			String text = lbl.getText();
	
			Image icon = lbl.isEnabled() ? lbl.getIcon() : lbl.getDisabledIcon();
			
			// A label with no icon and a positive access level shows the unlocked pin when the
			// current level reaches the required one, else the locked pin.
			if (icon == null && lbl.getAccessLevel() > 0) {
				if (AccessControl.getCurrentLevel() >= lbl.getAccessLevel())
					icon = unlock;
				else
					icon = lock;
			}
	
			boolean cursorVisible = lbl.isCursorVisible();
			// The text is reversed before layout and reversed back before drawing, so labelLayout
			// works on the reversed order while the text is still drawn in its normal order.
			if (cursorVisible) {
				text = text == null ? "" : new StringBuffer(text).reverse().toString();
			}
			if (icon == null && text == null) {
				return;
			}
			Insets viewInsets = lbl.getInsets();
			Insets insets = ((KLabel) c).getTextInsets();
	
			Font f = lbl.getFont();
			if (f == null) {// if there is no font set the component can't be painted
				throw new RuntimeException("Cannot paint label (" + lbl + ") with no font!");
			}
	
			if (lbl.isWordwrap()) {
				int width = 1 + c.getWidth() - viewInsets.left - viewInsets.right;
				text = getWordwrapedString(text, f, width, lbl);
			}
	
			char mnemonic = (char) lbl.getMnemonic();
			Rectangle iconRt = Rectangle.getRectangle(0, 0, 0, 0);
			Rectangle textRt = Rectangle.getRectangle(0, 0, 0, 0);
			Rectangle viewRt = Rectangle.getRectangle(viewInsets.left, viewInsets.top, c.getWidth() - (viewInsets.left + viewInsets.right), lbl.getHeight() - (viewInsets.top + viewInsets.bottom));
			
			// Leaves room for the cursor bar, which is drawn CURSOR_OFFSET pixels past the end of
			// the text.
			if (cursorVisible) {
				viewRt.width -= 2 * CURSOR_WIDTH;
			}
	
			String clippedText = labelLayout(lbl, icon, text, f, viewRt, iconRt, textRt);
			boolean multiLine = PGUIUtilities.isMultilineString(clippedText);
	
			if (icon != null) {
				Dimension ms = lbl.getModifiedIconSize();
				Point ip = lbl.getModifiedIconPosition();
	
				if (ip != null) {
					iconRt.x = ip.x;
					iconRt.y = ip.y;
				}
	
				// A modified size with both sides nonzero scales the icon; without a modified
				// position the icon is also centered in the label.
				if (ms.width != 0 && ms.height != 0) {
					g.drawImage(icon, ip != null ? iconRt.x : (c.getWidth() - ms.width) / 2, ip != null ? iconRt.y : (lbl.getHeight() - ms.height) / 2, ms.width, ms.height);
				} else {
					g.drawImage(icon, iconRt.x, iconRt.y);
				}
			}
	
			if (text != null) {
				if (cursorVisible) {
					clippedText = new StringBuffer(clippedText).reverse().toString();
				}
				if (lbl.isEnabled()) {
					g.setColor(lbl.getForeground());
				} else {
					g.setColor(disabledTextForeground);
				}
	
				int just = lbl.getJustification();
	
				// swap left and right justification for right-to-left multiline text
				if (multiLine && lbl.isRightToLeft()) {
					switch (just) {
						case 2 :
							just = 4;
							break;
						case 4 :
							just = 2;
							break;
					}
				}
				
				int cursorPos = 0;
				
				// A nonzero inset replaces the laid-out text position on that axis. The right
				// inset is taken off x except for page titles, and right-to-left meta information
				// mirrors x across the label width.
				if (insets != null) {
					int x = insets.left;
					x = x == 0 ? textRt.x : x;
	
					int y = insets.top;
					y = y == 0 ? textRt.y : y;
					if (!(this instanceof KPageTitleUIImpl)) {
						x -= insets.right;
					}
					if (c instanceof KMetaInformation) {
						if (c.isRightToLeft()) {
							x = lbl.getWidth() - x - textRt.width;
							y = textRt.y;
						}
					}
					cursorPos = x;
					
					if (multiLine) {
						PGUIUtilities.drawMultilineString(g, clippedText, x, f.getAscent() + y, textRt.width, just, lbl.getLineInterleave(), mnemonic);
					} else {
						PGUIUtilities.drawString(g, clippedText, lbl.getMnemonic(), x, f.getAscent() + y);
					}
				} else {
					cursorPos = textRt.x;
					
					if (multiLine) {
						PGUIUtilities.drawMultilineString(g, clippedText, textRt.x, textRt.y + f.getAscent(), textRt.width, just, lbl.getLineInterleave(), mnemonic);
					} else {
						PGUIUtilities.drawString(g, clippedText, lbl.getMnemonic(), textRt.x, textRt.y + f.getAscent());
					}
				}
				
				if (cursorVisible) {
					// Example: label height 40 and font size 20 give y = 5 + 1 = 6, so the bar is
					// 28 pixels tall with 6 pixels above and below.
					int x = cursorPos + textRt.width + CURSOR_OFFSET; 
					int y = (lbl.getHeight() - f.getSize()) / 4 + 1;
					g.setColor(lbl.getForeground());
					g.drawRect(x, y, CURSOR_WIDTH, lbl.getHeight() - 2 * y);
				}
			}
	
			// forcing the layout to create new wordwrap size for current bound of label 
			Dimension ws = lbl.getWordwrapSize();
	
			// The size is computed only while the label holds none; the revalidate then lets
			// layout use it.
			if (lbl.isWordwrap() && ws == null) {
				ws = getWordwrapSize(lbl, text, f, textRt, iconRt, viewRt, icon, viewInsets);
				lbl.setWordwrapSize(ws);
				c.revalidate();
			}

		} catch (Throwable t) {
		}
	}

	/**
	 * Scratch buffer shared by every call; the static synchronized method lets only one thread
	 * fill it at a time.
	 */
	private static CharBuffer buff;

	/**
	 * Returns txt with a newline at each break from getBreakPosition, keeping the original
	 * separators between paragraphs. A line limit of 0 or 1 means no limit. Otherwise the last
	 * allowed line takes the rest of its paragraph unwrapped, and a further paragraph becomes an
	 * ellipsis.
	 */
	private static synchronized String getWordwrapedString(String txt, Font fm, int width, KLabel lbl) {
		String ret;

		// there is no room for painting - return empty string
		if (width <= 0) {
			return "";
		}

		if (buff == null) {
			buff = new CharBuffer();
		} else {
			buff.setLength(0);
		}

		// parsing paragraphs
		StringTokenizer s = new StringTokenizer(txt, "\r\n", false);
		String txtP = null, prevT;

		int txtPrev = 0;

		int wl = lbl.getWordwrapLines();
		wl = wl == 0 || wl == 1 ? -1 : wl;

		int lines = 0;
		// parsing the paragraph whole words
		for (; s.hasMoreTokens(); ) {
			prevT = txtP;
			txtP = s.nextToken();
			if (prevT != null) {
				if (lines == wl) {
					buff.append("...");
					return buff.toString();
				}

				// Re-appends the separator characters the tokenizer dropped between the previous
				// paragraph and this one; searching from txtPrev makes repeated text match the
				// right occurrence.
				int fromInd = txt.indexOf(prevT, txtPrev);
				fromInd += prevT.length();
				int toInd = txt.indexOf(txtP, fromInd);
				String toApp = txt.substring(fromInd, toInd);
				buff.append(toApp);

				txtPrev += prevT.length() + toApp.length();
			} else {
				int toInd = txt.indexOf(txtP);
				// Separators before the first paragraph are copied too and count as one line.
				if (toInd != 0) {
					String toApp = txt.substring(0, toInd);
					buff.append(toApp);
					txtPrev += toApp.length();
					lines++;
				}
			}

			char[] txtC = txtP.toCharArray();
			int txtLength = txtP.length() - 1;
			int position = getBreakPosition(txtP, txtC, 0, width, fm);
			int oldPosition = 0;
			// position is the last index that fits on the current line; the loop runs while at
			// least one character remains after it.
			while (position <= txtLength - 1) {
				if (lines + 1 == wl) {
					buff.append(txtP.substring(oldPosition, txtLength + 1));
					return buff.toString();
				}

				buff.append(txtP.substring(oldPosition, position + 1) + "\n");
				lines++;

				oldPosition = position + 1;
				position = getBreakPosition(txtP, txtC, oldPosition, width, fm);
			}
			buff.append(txtP.substring(oldPosition, position + 1));
			lines++;
		}
		ret = buff.toString();

		return ret;
	}

	/**
	 * Returns the index of the last character from offset that fits in width. That is the whole
	 * remainder if it fits, else the last whitespace before the overflow point, else the last
	 * character that fits. It returns offset itself when one character is already too wide.
	 * Example with 10-pixel characters, width 35 and "ab cd": widths reach 40 at index 3, so it
	 * backs up to the space at 2 and returns 2.
	 */
	public static int getBreakPosition(String text, char[] chars, int offset, int width, Font fm) {

		if (offset < chars.length && fm.getStringWidth(offset == 0 ? text : text.substring(offset)) >= width) {

			int smallLength = fm.getCharWidth(chars[offset]);
			int myOffset = offset;

			if (smallLength >= width) {
				return myOffset;
			}

			int strLength = chars.length;
			char lastSymb = 0;

			while (smallLength < width) {
				if (++myOffset >= strLength) {
					return --myOffset;
				}
				lastSymb = chars[myOffset];
				smallLength += fm.getCharWidth(lastSymb);
			}
			smallLength -= fm.getCharWidth(lastSymb);
			myOffset--;

			int j = myOffset;
			boolean foundSpace = false;
			// The search stops above offset, so every line keeps at least one character.
			for (; j > offset; j--) {
				if (Character.isWhitespace(chars[j])) {
					foundSpace = true;
					break;
				}
			}

			if (foundSpace == true) {
				return j;
			}

			return myOffset;
		} else {
			return chars.length - 1;
		}

	}
}
