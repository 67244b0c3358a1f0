package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.DisabledFilter;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PToggleButton;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.CharBuffer;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ButtonUIImpl;
import com.zalnoren.mgui.ui.impl.ToggleButtonUIImpl;

import java.util.StringTokenizer;

public class KButtonUIImpl extends ButtonUIImpl implements KSections, KFonts, KColors, KImages, PGUIConstants, PropertyChangeListener {

	static DisabledFilter disabledFilter;
	private Color functionLineColor;
	private Color functionLineDisabledColor;
	protected Image lock;
	protected Image unlock;

	/**
	 * Creates the shared disabled filter on first use; it is static and kept for all buttons.
	 */
	public static ComponentUI createUI(PComponent pComponent) {
		if(disabledFilter == null) {
			disabledFilter = new KDisabledFilter();
		}
		if(pComponent instanceof KPushButton ||
	           pComponent instanceof KToggleButton) {
			
		} else if(pComponent instanceof PToggleButton) {
			return ToggleButtonUIImpl.createUI(pComponent);
		} else if(pComponent instanceof PButton){
			return ButtonUIImpl.createUI(pComponent);
		} else {
			LoggerEx.debug("??? component: " + pComponent.getClass());
		}
		
		// Only KPushButton and KToggleButton get this UI; other buttons fall back to the base
		// implementations.
		if(pComponent instanceof KPushButton ||
		           pComponent instanceof KToggleButton) {
			return new KButtonUIImpl();
		} else {
			LoggerEx.debug("!!!! component: " + pComponent.getClass());
			return ButtonUIImpl.createUI(pComponent);
		}
	}

	protected void installDefaults(PComponent comp) {
		AbstractButton button = (AbstractButton)comp;
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		comp.setFocusBorderPainted(false);
		// The first install only arms isDefaultSetNeeded; defaults are applied on a later install,
		// and then always again.
		if(button.isDefaultSetNeeded()) {
			defaultTextIconGap = 3;
			Color dF = LookAndFeel.getLFColor("PushButton", "Foreground");
			if(dF == null) {
				dF = LookAndFeel.getLFColor("Defaults", "Foreground");
			}
			comp.setForeground(dF);
			button.setPressedForeground(dF);
			comp.setFont(LookAndFeel.getLFFont("PushButton", "Font"));
			button.setTextIconGap(3);
			if(isBackgroundImageUsed()) {
				Image i = comp.getBackgroundImage();
				// A background image set by the application is kept; only missing or look-and-feel
				// images are replaced.
				if(i == null || ((LFObject) i).isLFDependent()) {
					comp.setBackgroundImage(LookAndFeel.getLFImage(button.getBackgroundImageKey()));
				}
				i = button.getPressedBackgroundImage();
				if(i == null || ((LFObject) i).isLFDependent()) {
					button.setPressedBackgroundImage(LookAndFeel.getLFImage(button.getPressedBackgroundImageKey()));
				}
			}
		} else {
			button.setDefaultSetNeeded(true);
		}
		defaultTextShiftOffset = 1;
		defaultFocus = LookAndFeel.getLFColor("Defaults", "Focus");
		functionLineColor = LookAndFeel.getLFColor("PushButton", "Function Line Light");
		functionLineDisabledColor = LookAndFeel.getLFColor("PushButton", "Function Line Disabled");
		if(button instanceof KPushButton) {
			Color c = LookAndFeel.getLFColor("PushButton", "Disabled text foreground");
			((KPushButton)button).setDisabledForeground(c);
		}
		
		lock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-locked");
		unlock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-unlocked");

	}

	protected void uninstallDefaults(PComponent comp) {
		defaultFocus = null;
		functionLineColor = null;
		functionLineDisabledColor = null;
		lock = null;
		unlock = null;
		super.uninstallDefaults(comp);
	}

	protected void installListeners(PComponent comp) {
		super.installListeners(comp);
		comp.addPropertyChangeListener(this);
	}

	protected void uninstallListeners(PComponent comp) {
		comp.removePropertyChangeListener(this);
		super.uninstallListeners(comp);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// The "function colors" event carries the enabled line color as the old value and the
		// disabled color as the new value, not a before/after pair.
		if(evt.getPropertyName().equals("function colors")) {
			functionLineColor = (Color)evt.getOldValue();
			functionLineDisabledColor = (Color)evt.getNewValue();
		}
	}

	protected void paintText(Graphics gr, PComponent pComponent, Rectangle tRect, String text) {
	}

	protected void paintText(Graphics gr, PComponent pComponent, Rectangle tRect, Rectangle buttonBounds, String text, boolean hasLink, int[] linkDim, boolean isRightToLeft) {
		Font f = gr.getFont();
		
		KPushButton button = (KPushButton)pComponent;
		ButtonModel model = ((AbstractButton)button).getModel();
		boolean isMultiline = PGUIUtilities.isMultilineString(text);
	
		// extra offset added to the text when the lock icon is painted
		int offset = 0;
		
		Insets textInsets = button.getTextInsets();
		int xInset = textInsets != null ? textInsets.left - textInsets.right : 0;
		int yInset = textInsets != null ? textInsets.top : 0;
		// The lock is drawn only for buttons with a positive access level; it shows locked when
		// that level exceeds the current access level.
		if(button.getAccessLevel() > 0 && button.isShowLockIcon()) {
			
			boolean isLocked = button.getAccessLevel() > AccessControl.getCurrentLevel();
			
			int x = tRect.x;
			
			// check if the button is not left aligned
			if(((AbstractButton)button).getHorizontalAlignment() != 2) {
				// Non-left-aligned text is shifted left by half the icon plus 4px gap so text and
				// icon stay centered together.
				x -= (lock.getWidth() + 4)/2;
			}
			
			// extra 3px for proper aligning
			x += xInset - 3;
			
			// extra offset added as result that the lock icon will be painted also
			tRect.width += lock.getWidth() + 4;
			
			// vertical position of the icon depends on the button height
			if(pComponent.getHeight() <= 20) {
				// Icon y offset is 0 up to 20px, 1 up to 22px, and 6 above that.
				gr.drawImage(isLocked ? lock : unlock,  x, tRect.y);
			} else if(pComponent.getHeight() <= 22) {
				gr.drawImage(isLocked ? lock : unlock,  x, tRect.y + 1);
			} else {
				gr.drawImage(isLocked ? lock : unlock,  x, tRect.y + 6);
			}
			
			
			offset = lock.getWidth() + 4;
			
			// update the new x value, only when the text of the button is not left aligned
			if(((AbstractButton)button).getHorizontalAlignment() != 2) {
				tRect.x = x;
			} else {
				tRect.x -= 3;
			}
		}
		
		// move the text past the lock icon
		tRect.x += offset;
		
		String dots = "...";
		
		int currentTextShiftOffset = getTextShiftOffset();
		// The ellipsis y starts at the font ascent; drawMultilineString adds row heights to it.
		linkDim[5] = f.getAscent();
		if(!model.isEnabled()) {
			Color c = button.getForeground();
			gr.setColor(c);
			if(isMultiline) {
				
				drawMultilineString(gr, text, tRect.x + xInset, tRect.y + f.getAscent()+ yInset, tRect.width, ((AbstractButton)button).getJustification(),
						((AbstractButton)button).getLineInterleave(), (char)model.getMnemonic(), hasLink, linkDim, isRightToLeft);
			} else {
				int x = tRect.x + xInset;
				// In RTL link buttons the single line is mirrored: x becomes width minus x minus
				// the text width.
				x = isRightToLeft && hasLink ? buttonBounds.width - x - linkDim[3]  : x;
				PGUIUtilities.drawString(gr, text, model.getMnemonic(), x, tRect.y + f.getAscent()+ yInset);
			}
			if(hasLink) {
				int x = tRect.x + xInset + linkDim[4] ;
				x = isRightToLeft ? buttonBounds.width - x - linkDim[1] : x;
				PGUIUtilities.drawString(gr, dots, model.getMnemonic(), x, tRect.y + yInset + linkDim[5]);
			}
		} else {
			Color foreground = null;
			// Pressed look only applies while the press is still armed, i.e. the pointer stays
			// over the button.
			boolean pressed = model.isPressed() && model.isArmed();
			if(pressed) {
				foreground = ((AbstractButton)button).getPressedForeground();
			}
			if(foreground == null) {
				foreground = button.getForeground();
			}
			gr.setColor(foreground);
			if(isMultiline) {
				drawMultilineString(gr, text,  tRect.x + currentTextShiftOffset + xInset, tRect.y + f.getAscent() + yInset + currentTextShiftOffset, tRect.width, ((AbstractButton)button).getJustification(), ((AbstractButton)button).getLineInterleave(), (char)model.getMnemonic(), hasLink, linkDim, isRightToLeft);
			} else {
				int x = tRect.x + currentTextShiftOffset + xInset;
				x = isRightToLeft && hasLink ? buttonBounds.width - x - linkDim[3] : x;
				PGUIUtilities.drawString(gr, text, model.getMnemonic(), x, tRect.y + f.getAscent() + currentTextShiftOffset + yInset);
			}
			if(hasLink) {
				int x = tRect.x + currentTextShiftOffset + xInset + linkDim[4];
				x = isRightToLeft ? buttonBounds.width - x - linkDim[1] : x;
				PGUIUtilities.drawString(gr, dots, model.getMnemonic(), x, tRect.y + currentTextShiftOffset + yInset + linkDim[5]);
			}
		}
	
	}

	/**
	 * Draws String at the given location.
     * This method should be called only when it must be drawn at least one break. Draws string
     * according to given justification and line interleave.
     * @param g Graphics instance
     * @param s the specified string to draw.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param width the width of String, used for center and right justification.
     * @param justification the specified justification (center, left or right); any other
     * value draws nothing.
     * @param lineInterleave the line interleave for drawing multiline string.
     * @param mnemonic the mnemonic character.
     * @param hasLink whether the ellipsis ("...") has to be added after the last row
     * @param linkDim looks as this: <br> linkdim[0] = gap before the "..."
	 * linkdim[1] = width of the "..."
	 * linkdim[2] = width of gap and "..."
	 * linkdim[3] = width of the string without the ellipsis
	 * linkdim[4] = x position of the "..."
	 * linkdim[5] = y position of the "..."
     * @param isRightToLeft current language is rightToLeft
     */
    public static void drawMultilineString(Graphics g, String s, int x, int y, int width, int justification, int lineInterleave, char mnemonic, boolean hasLink, int[] linkDim, boolean isRightToLeft) {
		// Mirrors left (2) and right (4) justification so RTL rows align to the opposite side;
		// center is unchanged.
		if(isRightToLeft) {
			// reverses left and right justification
			switch (justification) {

	        case 2:
	             justification = 4;
	             break;

	        case 4:
	        	 justification = 2;
	             break;

	        default:
	            break;
			
			}
		}

        boolean paintMnemonic = true;
        int cw;

        Font f = g.getFont();
        int startY = y;
        StringTokenizer st = new StringTokenizer(s, "\r\n", true);
        
        // by default the previous token is separator
        boolean isPrevCharSeparator = true;
        while(st.hasMoreTokens()) {
             String str = st.nextToken();
             
             // skip carriage returns
             if(str.equals("\r")){
            	 continue;
             }else if(str.equals("\n")){
            	 
            	 // A "\n" right after text only ends that line; a "\n" following another separator
            	 // becomes an empty row so blank lines still advance y.
            	 if(!isPrevCharSeparator) {
                	 // set the value to true
            		 isPrevCharSeparator = true;
                     continue;
                 } 
            	 // if prev is separator too then make empty string to push the \n
            	 str = "";
             } else {
            	 // set the value to false, means the current string is not separator
            	 isPrevCharSeparator = false;
             }
        
             int mIndex = -1;
             // The lowercase match wins when both cases occur; mnemonic is rewritten to the case
             // actually found, so later rows search for that case first.
             int lci = str.indexOf(Character.toLowerCase(mnemonic));
             int uci = str.indexOf(Character.toUpperCase(mnemonic));
             if(lci != -1) {
                  mIndex = lci;
                  mnemonic = Character.toLowerCase(mnemonic);
             } else if(uci != -1) {
                  mIndex = uci;
                  mnemonic = Character.toUpperCase(mnemonic);
             }
			// The last row is the one with no tokens after it; a trailing "\n" makes an empty last
			// row.
			boolean isLastRow = !st.hasMoreTokens(); //if there are no more tokens, then its the last row
             switch(justification) {

                  case 4: // right
                	  
                       // calculates the width of String
                       cw = PGUIUtilities.computeStringWidth(f, str);
                       
                       if(isLastRow && hasLink == true) { // if this is the last row then we should draw the "..." at the end of row
	
                    	   // reverse the order of paint, for RtoL languages
                    	   x = isRightToLeft ? x + linkDim[2]: x; // * moves to the right, being for the '...'
                    	   width = width - linkDim[2];
                    	   // calculate the starting position of the string with ellipsis
                    	   linkDim[4] += (width) - cw;
							// calculate the y position for the ellipsis string
							linkDim[5] += y - startY;
		                }
							

                       // paints the String justified to right
                       x += width - cw;

                       g.drawString(str, x, y);

                       // calculates new x coordinate for painting another String 
                       x -= width - cw;

                       // calculates new y coordinate for painting another String
                       y += f.getHeight() + lineInterleave;
                       break;

                  case 0: // center
                       // calculates the width of String
                       cw = PGUIUtilities.computeStringWidth(f, str);

                        if(isLastRow && hasLink == true) { 
                        	// reverse the order of paint, for RtoL languages
                        	x = isRightToLeft ? x + linkDim[2]: x; // * moves to the right, being for the '...'
                        	width = width - linkDim[2];
                        	linkDim[4] += width / 2 - cw / 2;
							linkDim[5] += y - startY;
		                }
                       // paints the String justified to center
                       x += width / 2 - cw / 2;

                       g.drawString(str, x, y);

                       // calculates new x coordinate for painting another String 
                       x -= width / 2 - cw / 2;

                       // calculates new y coordinate for painting another String
                       y += f.getHeight() + lineInterleave;
                       break;

                  case 2: // left
                	  // paints String left justified
                	  // reverse the order of paint, for RtoL languages
                	  x = isLastRow && hasLink && isRightToLeft ? x + linkDim[2] : x;
                	  g.drawString(str, x, y);

                	  y += f.getHeight() + lineInterleave;
            		  if(isLastRow && hasLink == true) { 
            		   // calculates the y position for the link string
            		   linkDim[5] += y - startY - (f.getHeight() + lineInterleave);
                   }
                	  
                       break;

                  // Justifications other than 0, 2 and 4 paint nothing.
                  default:
        }
        }

    }

	public void update(Graphics g, PComponent c) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel m = b.getModel();
		int width = c.getWidth();
		int height = c.getHeight();
		Rectangle clip = g.getClipBounds();
		// fall back to the whole button area when no clip is set
		clip = clip == null ? Rectangle.getRectangle(0, 0, width, height) : clip;
		boolean opaque = c.isOpaque();
		Color bg = c.getBackground();
		if(opaque && bg != null) {
			g.setColor(bg);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
		boolean pressed = m.isPressed() && m.isArmed();
		bg = pressed ? b.getPressedBackground() : null;
		if(bg != null) {
			g.setColor(bg);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
		if(shouldPaintBGImage(c)) {
			Image image = pressed ? b.getPressedBackgroundImage() : null;
			// When pressed without a pressed image, no background image is drawn instead of the
			// normal one.
			if(image == null && !pressed) {
				image = c.getBackgroundImage();
			}

			if(image != null) {
				drawBackgroundImage(g, c, image, c.getBackgroundImageDrawStyle(), 0, 0, width, height);
			}
		}
		paint(g, b);
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		Recycler.recycle(clip);
	}
	
	/**
	 * Whether the background image is painted in {@link #update(Graphics, PComponent)}.
	 * @param c the painted component
	 * @return always true; subclasses may override
	 */
	protected boolean shouldPaintBGImage(PComponent c) {
		return true;
	}
	public void paint(Graphics gr, PComponent c) {
		boolean hasFunctionLine = false;
		if(c instanceof KPushButton)
			hasFunctionLine = ((KPushButton)c).hasFunctionLine();
		else if(c instanceof KToggleButton)
			hasFunctionLine = ((KToggleButton)c).hasFunctionLine();
		// The function line is a one-pixel line across the top edge.
		if(hasFunctionLine) {
			if(c.isEnabled()) {
				gr.setColor(functionLineColor);
			} else {
				gr.setColor(functionLineDisabledColor);
			}
			gr.drawLine(0, 0, c.getWidth() - 1, 0);
		}
		
		AbstractButton button = (AbstractButton)c;
		
		Insets insets = c.getInsets();
		ButtonModel model = button.getModel();
		Rectangle buttonBounds = c.getBounds();
		Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
		int focusSize = (button.isFocusPainted() && c.getFocusBorder() == null) ? 1 : 0;
		// The view area excludes insets and a one-pixel focus margin on each side when focus is
		// painted without a focus border.
		Rectangle viewRect = Rectangle.getRectangle(insets.left + focusSize, insets.top + focusSize, buttonBounds.width - (insets.right + insets.left) - focusSize * 2, buttonBounds.height - (insets.bottom + insets.top) - focusSize * 2);
    
		gr.setFont(c.getFont());
		Font f = gr.getFont();

		String text = button.isTextPainted() ? button.getText() : null;
		
		if(text != null) {
			textIconGap = button.getTextIconGap();
			if(textIconGap < 0) {
				textIconGap = defaultTextIconGap;
			}
		} else {
			textIconGap = 0;
		}
		
		boolean rightToLeft = c.isRightToLeft();
		// reverse the button/text layout for RTL languages
		int horizontalAlignment = button.getHorizontalAlignment();
		int hTextPos = button.getHorizontalTextPosition();
		
		// In RTL, left (2) and leading (10) become trailing (11), and right (4) and trailing (11)
		// become leading (10).
		if(rightToLeft) {
			// reverses left and right alignment
			switch (horizontalAlignment) {

		        case 2:
		        case 10:
		             horizontalAlignment = 11;
		             break;

	             case 4:
		        case 11:
		        	 horizontalAlignment = 10;
		             break;
			}
			
			// reverses left and right text position
			switch (hTextPos) {

		        case 2: 
		        case 10:
		             hTextPos = 11;
		             break;

	             case 4: 
		        case 11:
		        	 hTextPos = 10;
		             break;
			}
		}
		int[] linkDim = new int[]{0 // 0 - gap before the "..."
								,0 //1 - "..." string width
								,0 //2 - gap + "..." string width
								,0 //3 - width of the last text line
								,0 //4 - x position of the ending dots "..." !!! mirrored for RTL
								,0 //5 - y position of the ending dots "..."
								,0};//6 - text icon gap

		// Wrapping is done before layout so layoutCompoundLabel measures the multi-line text.
		if(c instanceof KPushButton && (((KPushButton)c).isWordwrap() || ((KPushButton)c).isLinkButton())) {
			// break the text into lines with "\n"
			text = getWordwrapedString(f, text, button.getIcon(), hTextPos, viewRect, textIconGap, ((KPushButton)c).isLinkButton(), linkDim);
		}

		text = PGUIUtilities.layoutCompoundLabel(f, text, button.getIcon(), button.getVerticalAlignment(), horizontalAlignment, button.getVerticalTextPosition(), hTextPos, button.getLineInterleave(), viewRect, iconRect, textRect, textIconGap, false);

		
		// when the last line together with the "..." is wider than the laid out text,
		// lay out again with the wider text rectangle
		if(linkDim[3] + linkDim[2] > textRect.width) { // textRect.width contains the width of the text after a wordwrap has done

			textRect.width = linkDim[3] + linkDim[2]; // calculate new width for the text string
			iconRect.x = 0;
			iconRect.y = 0;
			textRect.x = 0;
			textRect.y = 0;


			// map the RTL values to left/right for evaluateLayout
			switch (horizontalAlignment) {

				case 10:
					horizontalAlignment = 2;
					break;
				case 11:
					horizontalAlignment = 4;
					break;
				default:
					break;

			}
			switch (hTextPos) {

				case 10:
					hTextPos = 2;
					break;
				case 11:
					hTextPos = 4;
					break;
				default:
					break;

			}
			
			// linkDim[6] holds the text-icon gap only when wrapping ran; otherwise it is 0.
			evaluateLayout(button.getVerticalAlignment(), button.getVerticalTextPosition(), horizontalAlignment, hTextPos, viewRect, iconRect, textRect, linkDim[6]);

		}
		
		// Non-empty rectangles grow by one pixel, e.g. a 40px wide text becomes 41.
		textRect.width += textRect.width != 0 ? 1 : 0;
		textRect.height += textRect.height != 0 ? 1 : 0;
		iconRect.width += iconRect.width != 0 ? 1 : 0;
		iconRect.height += iconRect.height != 0 ? 1 : 0;
    
		clearTextShiftOffset();
		if(!button.isBorderPainted()) {
			if(model.isArmed() && model.isPressed()) {
				AbstractBorder pressedBorder = button.getPressedBorder();
				if(pressedBorder != null) {
					pressedBorder.paint(c, gr, 0, 0, buttonBounds.width, buttonBounds.height);
				}
			} else {
				AbstractBorder unpressedBorder = button.getUnpressedBorder();
				if(unpressedBorder != null) {
					unpressedBorder.paint(c, gr, 0, 0, buttonBounds.width, buttonBounds.height);
				}
			}
		}

		if(button.getIcon() != null) {
			paintIcon(gr, c, iconRect);
		}
		if(text != null && text.length() > 0) {
			if(c instanceof KPushButton) {
				paintText(gr, c, textRect, buttonBounds, text, ((KPushButton)c).isLinkButton(), linkDim, rightToLeft);
			} else {
				paintText(gr, c, textRect, text);
			}
		}
		// All pooled rectangles and insets are returned to the Recycler; none may be used after
		// this.
		Recycler.recycle(insets);
		Recycler.recycle(buttonBounds);
		Recycler.recycle(textRect);
		Recycler.recycle(iconRect);
		Recycler.recycle(viewRect);
	
	}
	
	/**
	 * Returns the text broken into lines that fit the space left beside the icon,
	 * and fills the link dimensions when the button is a link button.
	 */
	private String getWordwrapedString(Font f, String text, Image icon, int horizontalTextPosition, Rectangle viewR, int textIconGap,  boolean isLinkButton, int[] linkDim) {
	
		boolean emptyText = text == null || text.length() == 0;
		if(!emptyText) {
			int gap = icon != null ? textIconGap : 0;
			int iconWidth = icon != null ? icon.getWidth() : 0;
			
			if(isLinkButton) {
				linkDim[0] = 4; // gap between the text and the "..."
				linkDim[1] = f.getStringWidth("...");
				linkDim[2] = linkDim[0] + linkDim[1];
			}
			
			// Text beside the icon gets the view width minus icon and gap; text centered over the
			// icon (position 0) gets the full width.
			int viewableTextWidth = horizontalTextPosition != 0 ? (viewR.width - (iconWidth + gap)) : viewR.width;
			
			text = getWordwrapedString(text, f, viewableTextWidth, linkDim[2], linkDim);
			
			// The ellipsis x is the last line's width plus the gap, e.g. 50 + 4 = 54.
			linkDim[4] = linkDim[3] + linkDim[0]; // set x position for "..."
			
			
			linkDim[6] = gap; // fill the position in the array
		}
		
		return text;
	
	}

	/**
	 * Return the string that is breaked after each width
	 * @param txt - the text of the string
	 * @param fm - font, needed for font measuring
	 * @param width - max. allowed text width
	 * @param linkWidth - 0 if the string is not supposed to have the trailing "...", otherwise the width of the gap and "..."
	 */
	public String getWordwrapedString(String txt, Font fm, int width, int linkWidth, int[] linkDim) {
		// A non-positive width (icon wider than the view) yields an empty string rather than
		// looping on break positions.
		if(width <= 0) {
			return "";
		}
		CharBuffer buff = new CharBuffer();
		StringTokenizer tokenizer = new StringTokenizer(txt, "\r\n", false);
		String txtP = null;
		int txtPrev = 0;
		while (tokenizer.hasMoreTokens()) {
			String prevT = txtP;
			txtP = tokenizer.nextToken();
			if (prevT != null) {

				// Rebuilds the separator run between the previous and current token so original
				// "\r"/"\n" sequences (including blank lines) survive into the output; searching
				// from txtPrev keeps a repeated token from matching an earlier occurrence.
				int fromInd = txt.indexOf(prevT, txtPrev);
				fromInd += prevT.length();
				int toInd = txt.indexOf(txtP, fromInd);
				String toApp = txt.substring(fromInd, toInd);
				buff.append(toApp);
				// txtPrev advances by the previous token plus the separators, so it points at the
				// start of txtP for the next search.
				txtPrev += prevT.length() + toApp.length();
			} else {
				int toInd = txt.indexOf(txtP);
				// Leading separators before the first token are copied as-is; a text starting with
				// "\n" keeps its empty first line.
				if (toInd != 0) {
					String toApp = txt.substring(0, toInd);
					buff.append(toApp);
					txtPrev += toApp.length();
				}
			}
			char[] txtC = txtP.toCharArray();
			int oldPosition = 0;
			int txtLength = txtP.length() - 1;
			int position = KLabelUIImpl.getBreakPosition(txtP, txtC, 0, width, fm);
			
			// break the line while the break position is before the last character
			for (; position <= (txtLength - 1); oldPosition = position + 1, position = KLabelUIImpl.getBreakPosition(
					txtP, txtC, oldPosition, width, fm)) {
				buff.append(txtP.substring(oldPosition, position + 1) + "\n");
			}
			
			
			String lastLine = txtP.substring(oldPosition, position + 1);
			// The ellipsis check only runs for the final token, when its remaining text fitted in
			// one line, and only for link buttons (linkWidth > 0 only when linkDim[2] was filled).
			if((position == txtLength) && (linkWidth > 0) && (!tokenizer.hasMoreTokens())){
				// we have to check the size of the last line
				int currentWidth = fm.getStringWidth(lastLine);
				if(currentWidth + linkWidth <= width) { // the last line is good enough with the ... string
					// linkDim[3] is the width of the last line without the ellipsis; paint
					// compares it plus linkDim[2] against the laid out text width.
					linkDim[3] = currentWidth; // save the data, needed for paint sometime later
				} else {// string is good enough to fit the width BUT not good enough with the "..."
					// Rebreaks the last line at the width reduced by the gap and ellipsis, so the
					// trailing "..." fits after the new last line; e.g. width 100 and linkWidth 16
					// breaks at 84.
					position = KLabelUIImpl.getBreakPosition(txtP, txtC, oldPosition, width - linkWidth, fm);
					buff.append(txtP.substring(oldPosition, position + 1) + "\n");
					oldPosition = position + 1;
					lastLine = txtP.substring(oldPosition, txtLength + 1);
					currentWidth = fm.getStringWidth(lastLine);
					linkDim[3] = currentWidth; // save the data, needed for paint sometime later
				}
			}

			buff.append(lastLine);
		}
		return buff.toString();
	}
    /**
     * Places text relative to an icon at the origin, then shifts both so their bounding box aligns
     * inside viewR.
     */
    private static void evaluateLayout(int vAlignment, int vTextPos, int hAlignment, int hTextPos, Rectangle viewR, Rectangle iconR, Rectangle textR, int gap) {
		// Align in the X direction
		int lx, ly, lw, lh;
		int offset_x, offset_y;
		if(hTextPos == 2) { // left
		    // Text to the left of the icon starts at minus its width and the gap, e.g. width 30
		    // and gap 3 gives -33.
		    textR.x = -(textR.width + gap);
		} else if(hTextPos == 0) { // center
		    textR.x = (iconR.width / 2) - (textR.width / 2);
		} else {
		    textR.x = iconR.width + gap;
		}
		// Align the text in the Y direction
		if(vTextPos == 1) { // top
		    // Top text beside the icon lines up with the icon's top; text centered over the icon
		    // goes above it by the gap.
		    if(hTextPos != 0) {
		        textR.y = 0;
		    } else {
		        textR.y = -(textR.height + gap);
		    }
		} else if(vTextPos == 0) { // center
		    textR.y = (iconR.height / 2) - (textR.height / 2);
		} else {
		    if(hTextPos != 0) {
		        textR.y = iconR.height - textR.height;
		    } else {
		        textR.y = iconR.height + gap;
		    }
		}
	
		// Get the width of the box (lx, ly, lw, lh)
		lw = Math.max(iconR.x + iconR.width, textR.x + textR.width) - (lx = Math.min(iconR.x, textR.x));
		lh = Math.max(iconR.y + iconR.height, textR.y + textR.height) - (ly = Math.min(iconR.y, textR.y));
		
		// Move the layout rectangle
		// e.g. the the center of the view
		switch(hAlignment) {

		case 2: // left
		     offset_x = viewR.x - lx;
		     break;

		case 0: // center
		     // Centers the bounding box in the view; integer halving can leave a one-pixel bias.
		     offset_x = (viewR.x + (viewR.width / 2)) - (lx + (lw / 2));
		     break;

		default: // right
		    offset_x = (viewR.x + viewR.width) - (lx + lw);
		    break;
		}

		textR.x += offset_x;
		iconR.x += offset_x;

		switch(vAlignment) {

		case 1: // top
		    offset_y = viewR.y - ly;
		    break;

		case 0: // center
		    offset_y = (viewR.y + (viewR.height / 2)) - (ly + (lh / 2));
		    break;

		default: // bottom
		    offset_y = (viewR.y + viewR.height) - (ly + lh);
		    break;
		}

		textR.y += offset_y;
		iconR.y += offset_y;

    }
	
	
}
