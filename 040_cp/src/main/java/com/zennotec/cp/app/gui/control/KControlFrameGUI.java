/*
 * Builds a control-frame panel in three bands: a head strip with a headline and a status area, an
 * optional display frame in the center, and a bottom row of touch-area components. Its width is
 * fixed at construction from the column count: each column holds three touch areas, with small
 * padding around each area and a larger gap between columns. Subclasses supply the touch
 * components through addTouchAreaComps. That call lays them out, records them for later font,
 * color, enable and access-level updates, and applies look-and-feel colors. The status area is
 * re-laid out by setState and setStateIcon, which share the statusPanel and keep their own
 * initialized flags, so only growth or a change of content kind triggers a new layout. The frame
 * also listens to touch actions so it can switch a button's opacity while it is pressed.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;

import java.util.Vector;

public abstract class KControlFrameGUI extends KPanel implements
		KActionListener, KSections, KColors, KImages, KFonts {

	public static final int ALIGNMENT_LEFT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	public static final int ALIGNMENT_RIGHT = 3;
	/** leaves the current alignment unchanged */
	public static final int ALIGNMENT_LANGUAGE_DEPENDENT = 4;

	protected static final int HEAD_HEIGHT = 25;
	protected static final int PAD_HEAD_TOP = 3;
	protected static final int PAD_HEAD_LEFT = 5;
	protected static final int PAD_HEAD_RIGHT = 3;
	protected static final int TOUCH_AREA_WIDTH = 63;
	protected static final int TOUCH_AREA_HEIGHT = 49;
	protected static final int PADDING_1 = 1;
	protected static final int PADDING_2 = 8;

	protected static final Dimension iconDim = new Dimension(20, 20);

	public static final int TYPE_PUSH_1 = 0;
	public static final int TYPE_PUSH_2 = 1;
	public static final int TYPE_PUSH_3 = 2;
	public static final int TYPE_PUSH_4 = 3;
	public static final int TYPE_DIMMER_1 = 4;

	public static final int TYPE_DIMMER_2 = 5;

	public static final int TYPE_DIMMER_3 = 6;
	public static final int TYPE_SWITCH_1 = 7;
	public static final int TYPE_SWITCH_2 = 8;
	public static final int TYPE_SWITCH_3 = 9;
	public static final int TEXT_DISPLAY = 10;
	public static final int TYPE_RTC = 11;

	public static final int TYPE_RECORD = 12;

	public static final int HIDE = 0;
	public static final int SHOW = 1;
	public static final int STRING = 2;
	public static final int ICON = 4;

	/**
	 * Initialised from the look-and-feel in the constructor; paint draws it while enabled and uses
	 * functionColorDisabled otherwise.
	 */
	protected Color functionColor;
	private Color functionColorDisabled;

	protected KLabel headline;
	protected KLabel stateDisplay2;
	protected KPanel displayFrame;

	protected KPanel topPanel1;
	protected KPanel statusPanel;
	protected KLabel stateDisplay1;
	protected KLabel roomDisplay;

	protected KPanel bottomPanel;

	protected Color buttonsTextColor;
	protected Color buttonsTextColorDisabled;
	protected int buttonsFontSize = 18;

	protected int buttonsTextAlign = ALIGNMENT_CENTER;

	protected int currentX = 0;

	/**
	 * Holds each distinct, non-null touch component once, in layout order; the font, color, enable
	 * and access-level updates walk this list.
	 */
	protected Vector components;

	/**
	 * Duplicates are rejected by addActionListener.
	 */
	protected Vector kActionListeners;

	/**
	 * Total of the one-pixel padding on both sides of each column, as numCols * 2; it is
	 * subtracted from the width before the per-component width is divided out.
	 */
	private int singlePadds;
	/**
	 * Total of the larger gaps between columns; there are numCols - 1 of them.
	 */
	private int longPadds;
	protected final int numCols;
	private int width;

	/**
	 * The raw array last passed to addTouchAreaComps, which may contain nulls and repeats; only
	 * addTouchAreaComps assigns it, and the pressed-background setters iterate it, so they depend
	 * on that call having run.
	 */
	private PComponent[] comps;

	private Color backgroundTouchColor;
	private Image backgroundTouchImage;

	private Color backgroundTouchColorPressed;
	private Image backgroundTouchImagePressed;
	private boolean preferBackgroundColor;

	/**
	 * When false, paint skips the two-pixel function line but still draws the watermark.
	 */
	private boolean shouldPaint = true;
	/**
	 * Kept so addTouchAreaComps can reapply the last level to components added after
	 * setAccessLevel was called.
	 */
	private int accessLevel = 0;

	public KControlFrameGUI(final int numCols) {
		super(new BorderLayout(0, PADDING_1), "ControlFrame");
		setFlag(8, true);
		this.numCols = numCols;
		// Worked width for one column: 3 touches, so 63*3 + 2 + 0 = 191. For two columns: 6
		// touches, so 378 + 4 + 8 = 390.
		final int numTouches = numCols * 3;
		singlePadds = numCols * PADDING_1 * 2;
		longPadds = (numCols - 1) * PADDING_2;
		width = (TOUCH_AREA_WIDTH * numTouches) + singlePadds + longPadds;
		// The overridden setMinimumSize also resizes the frame, so it starts at full width and 25
		// + 49 + 1 = 75 pixels high.
		setMinimumSize(width, HEAD_HEIGHT + TOUCH_AREA_HEIGHT + 1);

		// >> head area
		{
			// top head-area panel
			topPanel1 = new KPanel(null, "TopWrapper");
			add(topPanel1, "North");
			topPanel1.setSize(width, HEAD_HEIGHT);
			topPanel1.setPreferredSize(Dimension.getDimension(width, HEAD_HEIGHT));
			topPanel1.setMinimumSize(Dimension.getDimension(width, HEAD_HEIGHT));
			topPanel1.setMaximumSize(Dimension.getDimension(width, HEAD_HEIGHT));

			// panel to hold head titles and status text
			final KPanel topPanel = new KPanel(new BorderLayout(),
					"TopPanel");
			topPanel1.add(topPanel);
			// The inner panel is inset by the head paddings plus 2, and its height is 25 - 3 = 22,
			// which matches the 22-pixel height used for the status labels.
			topPanel.setSize(width - PAD_HEAD_LEFT - PAD_HEAD_RIGHT - 2,
					HEAD_HEIGHT - PAD_HEAD_TOP);
			topPanel.setLocation(PAD_HEAD_LEFT, PAD_HEAD_TOP);

			functionColor = LookAndFeel.getLFColor("ControlFrame",
					"Function Line Neutral");
			functionColorDisabled = LookAndFeel.getLFColor("ControlFrame",
					"Function Line Disabled");

			// head title is located at the center
			headline = new KLabel();
			topPanel.add(headline, "Center");
			// alignmentMGUI2BJE maps 2 to ALIGNMENT_LEFT, so getHeadlineTextAlignment reports left
			// until it is changed.
			headline.setHorizontalAlignment(2);
			headline.setIconTextGap(3);
			

			// status display located at the east
			statusPanel = new KPanel(null, "StatusPanel");
			topPanel.add(statusPanel, "East");
			stateDisplay1 = new KLabel();
			roomDisplay = new KLabel();
			
			stateDisplay2 = new KLabel();
			// alignmentMGUI2BJE maps 4 to ALIGNMENT_RIGHT.
			stateDisplay2.setHorizontalAlignment(4);
			
		}
		// << head area

		// >> bottom area
		{
			// panel to hold the touch buttons
			bottomPanel = new KPanel(null, "BottomPanel");
			add(bottomPanel, "South");
			bottomPanel.setSize(width, TOUCH_AREA_HEIGHT);
			bottomPanel.setPreferredSize(Dimension.getDimension(width, TOUCH_AREA_HEIGHT));
			bottomPanel.setMinimumSize(Dimension.getDimension(width, TOUCH_AREA_HEIGHT));
			bottomPanel.setMaximumSize(Dimension.getDimension(width, TOUCH_AREA_HEIGHT));
		}
		// << bottom area

		components = new Vector();
		kActionListeners = new Vector();
		setOpaque(true);
	}

	public void updateUI() {
		super.updateUI();
	}

	/**
	 * Returns uiKey when a value has been set; otherwise it stores "ControlFrameUI" in uiKey and
	 * returns that default.
	 */
	public String getUIKey() {
		final String key;
		if (uiKey == null) {
			key = "ControlFrameUI";
			uiKey = "ControlFrameUI";
		} else {
			key = uiKey;
		}
		return key;
	}

	/**
	 * Sets the function color for a control frame. Use it for draw flat line
	 * over the name line.
	 *
	 * @param color
	 *            the requested color; null is ignored
	 */
	public void setFunctionColor(final com.zalnoren.mgui.gfx.Color color) {
		if (color == null) {
			return;
		}
		functionColor = color;
	}

	/**
	 * Returns the function color.
	 *
	 * @return the function color.
	 */
	public com.zalnoren.mgui.gfx.Color getFunctionColor() {
		return functionColor;
	}

	public void setFunctionLinePaint(final boolean paint) {
		shouldPaint = paint;
	}

	/**
	 * Sets the text color for the state string display.
	 *
	 * @param color
	 *            the requested color; null is ignored
	 */
	public void setStatusTextColor(final com.zalnoren.mgui.gfx.Color color) {
		if (color == null) {
			return;
		}
		stateDisplay1.setForeground(color);
		stateDisplay2.setForeground(color);
		roomDisplay.setForeground(color);
	}

	/**
	 * Sets the text of the headline.
	 *
	 * @param text
	 *            the text to be set
	 */
	public void setHeadlineText(final String text) {
		headline.setText(text);
	}

	/**
	 * Returns the text of the headline.
	 *
	 * @return the text of the headline.
	 */
	public String getHeadlineText() {
		return headline.getText();
	}

	/**
	 * Sets the text font color for the headline.
	 *
	 * @param color
	 *            the text font color to be set
	 */
	public void setHeadlineTextColor(final com.zalnoren.mgui.gfx.Color color) {
		if (color == null) {
			return;
		}
		headline.setForeground(color);
	}

	/**
	 * Returns the text font color from the headline.
	 *
	 * @return the text font color from the headline.
	 */
	public Color getHeadlineTextColor() {
		return headline.getForeground();
	}

	/**
	 * Sets text font size for the headline.
	 *
	 * @param size
	 *            the size to be set for the font
	 */
	public void setHeadlineTextFontSize(final int size) {
		// Keeps the current font name and style and only swaps the size, using a font obtained
		// from the shared Env.
		final Font oldFont = headline.getFont();
		final Font newFont = Env.getShared().getFont(oldFont.getName(), size,
				oldFont.getStyle());
		headline.setFont(newFont);
	}

	/**
	 * Returns the text font size of the headline.
	 *
	 * @return the text font size of the headline.
	 */
	public int getHeadlineTextFontSize() {
		return headline.getFont().getSize();
	}

	/**
	 * Convert the BJE compatible alignment constants to Zalnoren MGUI
	 * constants.
	 */
	public static int alignmentBJE2MGUI(final int bjeAlignment) {
		// Any value other than the three fixed alignments, including ALIGNMENT_LANGUAGE_DEPENDENT,
		// falls back to 2, which is the same result as ALIGNMENT_LEFT.
		int mguiAlignment = 2;
		if (bjeAlignment == ALIGNMENT_LEFT) {
			mguiAlignment = 2;
		} else if (bjeAlignment == ALIGNMENT_CENTER) {
			mguiAlignment = 0;
		} else if (bjeAlignment == ALIGNMENT_RIGHT) {
			mguiAlignment = 4;
		}
		return mguiAlignment;
	}

	/**
	 * Convert the Zalnoren MGUI compatible alignment constants to BJE constants.
	 */
	public static int alignmentMGUI2BJE(final int mguiAlignment) {
		// Unrecognised values map to ALIGNMENT_LEFT, so a BJE value survives a round trip through
		// alignmentBJE2MGUI only when it is 1, 2 or 3.
		int bjeAlignment = ALIGNMENT_LEFT;
		if (mguiAlignment == 2
				|| mguiAlignment == 10) {
			bjeAlignment = ALIGNMENT_LEFT;
		} else if (mguiAlignment == 0) {
			bjeAlignment = ALIGNMENT_CENTER;
		} else if (mguiAlignment == 4
				|| mguiAlignment == 11) {
			bjeAlignment = ALIGNMENT_RIGHT;
		}
		return bjeAlignment;
	}

	public void setHeadlineTextAlignment(final int bjeAlignment) {
		if (bjeAlignment == ALIGNMENT_LANGUAGE_DEPENDENT) {
			return;
		}
		// Any explicit alignment also forces left-to-right, so the chosen side is not mirrored.
		headline.setRightToLeft(false);
		headline.setHorizontalAlignment(KControlFrameGUI.alignmentBJE2MGUI(bjeAlignment));
	}

	public int getHeadlineTextAlignment() {
		final int mguiAlignment = headline.getHorizontalAlignment();
		return alignmentMGUI2BJE(mguiAlignment);
	}

	/**
	 * maxStringWidth only ever grows. A state wider than any seen before clears stateInitialized
	 * and forces a new layout; narrower states reuse the wider bounds and only change the text.
	 */
	boolean stateInitialized = false;
	int maxStringWidth = 0;

	public void setState(String state1) {
		int stringWidth = state1 == null ? 0 : stateDisplay2.getFont().getStringWidth(state1);
		if (maxStringWidth < stringWidth) {
			maxStringWidth = stringWidth;
			stateInitialized = false;
		}

		if (!stateInitialized) {
			// A null or empty state before the first layout only sets the text and leaves
			// stateInitialized false, so the next non-empty state still lays out the panel.
			if (state1 == null || state1.equals("")) {
				stateDisplay2.setText(state1);
				return;
			}

			statusPanel.removeAll();
			// Panel width is the state text width plus room for stateDisplay1. For example, state
			// width 40 with a 16-pixel icon gives 40 + 16 + 10 = 66. With neither icon nor text,
			// the width is stringWidth + 6.
			int w = stringWidth;
			if (stateDisplay1.getIcon() != null) {
				w += stateDisplay1.getIcon().getWidth() + 10;
			} else if (stateDisplay1.getText() != null && !stateDisplay1.getText().equals("")) {
				w += stateDisplay1.getFont().getStringWidth(stateDisplay1.getText()) + 10;
			} else {
				w += 6;
			}
			statusPanel.setSize(w, 22);
			int xpos = 0;
			stateDisplay2.setText(state1);
			xpos += 6;
			// The state text starts 6 pixels in. The icon or text of stateDisplay1 is then placed
			// flush right at w minus its own width, which is 66 - 16 = 50 in the example.
			stateDisplay2.setBounds(xpos, 0, stringWidth, 22);
			statusPanel.add(stateDisplay2);

			final Image icon = stateDisplay1.getIcon();
			if (icon != null) {
				xpos = w - icon.getWidth();
				stateDisplay1.setBounds(xpos, 0, icon.getWidth(), 22);
				statusPanel.add(stateDisplay1);
			} else {
				final String text = stateDisplay1.getText();
				if (text != null) {
					final int width = stateDisplay1.getFont().getStringWidth(
							stateDisplay1.getText());
					xpos = w - width;
					stateDisplay1.setBounds(xpos, 0, width, 22);
					statusPanel.add(stateDisplay1);
				}
			}
			stateInitialized = true;
		} else {
			stateDisplay2.setText(state1);
		}

	}

	public String getState() {
		return stateDisplay2.getText();
	}

	public String getState1() {
		return stateDisplay1.getText();
	}

	boolean stateIconInitialized = false;

	protected void resetStateIconSpace() {
		stateIconInitialized = false;
	}

	/**
	 * setStateIcon accepts an Image or a String and lays out the same panel as setState, sharing
	 * the statusPanel and stateDisplay2's current width.
	 */
	public void setStateIcon(Object icon) {

		String iconText = stateDisplay1.getText();
		// A String always forces a relayout so its width is remeasured. An Image forces one unless
		// stateDisplay1 still holds the "" stored when an image was last shown, so repeated images
		// only swap the picture.
		if (icon instanceof String || (icon instanceof Image && iconText != "")) {
			stateIconInitialized = false;
		}

		// A null icon never triggers layout. It falls through to the else branch, which clears
		// both icons but keeps any text in stateDisplay1.
		if (!stateIconInitialized && icon != null) {
			statusPanel.removeAll();
			final int textWidth = stateDisplay2.getWidth();
			int xpos = 0;

			if (stateDisplay2.getText() != null) {
				// Uses stateDisplay2's current width, so it relies on setState having sized that
				// label. For example, text width 40 and a 16-pixel icon give xpos 50 + 16 = 66,
				// with the icon at 50, the same as setState's layout.
				xpos += textWidth + 10;
			} else {
				xpos += 6;
			}

			int w = 0;
			if (icon instanceof Image) {
				w = ((Image) icon).getWidth();
			} else if (icon instanceof String) {
				w = stateDisplay1.getFont().getStringWidth((String) icon);
			}
			xpos += w;
			statusPanel.setSize(xpos, 22);
			String text = stateDisplay2.getText();
			if (text != null && !text.equals("")) {
				stateDisplay2.setBounds(6, 0, textWidth, 22);
				statusPanel.add(stateDisplay2);
			}
			if (icon instanceof Image) {
				// Clearing the text marks this label as image mode; the Image check above relies
				// on this.
				stateDisplay1.setText("");
				stateDisplay1.setIcon((Image) icon);
				// roomDisplay mirrors the image but is not added to statusPanel here; callers
				// reach it through getRoomDisplay.
				roomDisplay.setIcon((Image) icon);
			} else if (icon instanceof String) {
				stateDisplay1.setIcon(null);
				roomDisplay.setIcon(null);
				stateDisplay1.setText((String) icon);
			}
			// the state icon or text is right-aligned in the status panel
			stateDisplay1.setBounds(xpos - w, 0, w, 22);

			statusPanel.add(stateDisplay1);
			stateIconInitialized = true;
		} else {
			if (icon instanceof Image) {
				stateDisplay1.setIcon((Image) icon);
				roomDisplay.setIcon((Image) icon);
			} else if (icon instanceof String) {
				stateDisplay1.setText((String) icon);
			} else if (icon == null) {
				stateDisplay1.setIcon(null);
				roomDisplay.setIcon(null);
			}
		}
	}

	public Image getStateIcon() {
		return stateDisplay1.getIcon();
	}

	public KLabel getRoomDisplay() {
		return roomDisplay;
	}

	/**
	 * Sets the display frame shown in the center of the control frame.
	 *
	 * @param panel
	 *            The panel to set.
	 */
	public void setDisplayFrame(KPanel panel) {
		displayFrame = panel;
		// Adds the panel to the BorderLayout center slot each time this is called.
		add(displayFrame, "Center");
	}

	/**
	 * Returns the display frame.
	 *
	 * @return The display frame.
	 */
	public KPanel getDisplayFrame() {
		return displayFrame;
	}

	/**
	 * Sets the text font color for the touch buttons.
	 *
	 * @param color
	 *            the requested button font color; null is ignored
	 */
	public void setButtonsTextFontColor(final Color color) {
		if (color == null) {
			return;
		}
		buttonsTextColor = color;
		updateButtonsColor();
	}

	/**
	 * Chooses the disabled color when the frame is disabled, so buttonsTextColorDisabled must be
	 * set before this runs on a disabled frame. Only AbstractButton components are recolored.
	 */
	private void updateButtonsColor() {
		for (int j = 0; j < components.size(); j++) {
			final PComponent comp = (PComponent) components.elementAt(j);
			if (comp instanceof com.zalnoren.mgui.AbstractButton) {
				comp.setForeground(enabled ? buttonsTextColor
						: buttonsTextColorDisabled);
			}
		}
	}

	/**
	 * Returns the text font color of the touch buttons.
	 *
	 * @return The text font color of the touch buttons.
	 */
	public Color getButtonsTextFontColor() {
		return buttonsTextColor;
	}

	/**
	 * Sets the font size for the text label of the touch buttons.
	 *
	 * @param size
	 *            the requested button font text size
	 */
	public void setButtonsTextFontSize(final int size) {
		buttonsFontSize = size;
		// The font name and style come from the headline rather than from the buttons. The new
		// size reaches only the components already in the list; buttonsFontSize just records the
		// value.
		final Font oldFont = headline.getFont();
		final Font newFont = Env.getShared().getFont(oldFont.getName(), size,
				oldFont.getStyle());
		for (int i = 0; i < components.size(); i++) {
			((PComponent) components.elementAt(i)).setFont(newFont);
		}
	}

	/**
	 * Returns the font size of the text label of the touch buttons.
	 *
	 * @return The font size of the text label of the touch buttons.
	 */
	public int getButtonsTextFontSize() {
		return buttonsFontSize;
	}

	/**
	 * Sets the text alignment for the text label of the touch buttons.
	 *
	 * @param alignment
	 *            the requested text alignment
	 */
	public void setButtonsTextAlignment(final int alignment) {
		if (alignment == ALIGNMENT_LANGUAGE_DEPENDENT) {
			return;
		}
		buttonsTextAlign = alignment;

		for (int i = 0; i < components.size(); i++) {
			final Object comp = components.elementAt(i);
			// Only AbstractButton components take an alignment; they are also forced to
			// left-to-right like the headline.
			if (comp instanceof com.zalnoren.mgui.AbstractButton) {
				((com.zalnoren.mgui.AbstractButton) comp).setRightToLeft(false);
				((com.zalnoren.mgui.AbstractButton) comp)
						.setHorizontalAlignment(alignmentBJE2MGUI(buttonsTextAlign));
			}
		}
	}

	/**
	 * Returns the text alignment of the text label of the touch buttons.
	 *
	 * @return The text alignment of the text label of the touch buttons.
	 */
	public int getButtonsTextAlignment() {
		return buttonsTextAlign;
	}

	public Color getBackgroundTouchColor() {
		return backgroundTouchColor;
	}

	public void setBackgroundTouchColor(final Color backgroundTouchColor) {
		if (backgroundTouchColor == null) {
			return;
		}
		// Identity comparison: passing the same Color object again returns at once.
		if (this.backgroundTouchColor == backgroundTouchColor) {
			return;
		}
		this.backgroundTouchColor = backgroundTouchColor;
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AbstractButton) {
			}
		}
	}

	public Image getBackgroundTouchImage() {
		return backgroundTouchImage;
	}

	public void setBackgroundTouchImage(final Image backgroundTouchImage) {
		if (this.backgroundTouchImage != backgroundTouchImage) {
			this.backgroundTouchImage = backgroundTouchImage;
			// Sets the image as this frame's own background, not on the individual buttons, unlike
			// the pressed image.
			setBackgroundImage(this.backgroundTouchImage);
			setBackgroundImageDrawStyle(5);
		}
	}

	public Color getBackgroundTouchColorPressed() {
		return backgroundTouchColorPressed;
	}

	public void setBackgroundTouchColorPressed(
			final Color backgroundTouchColorPressed) {
		if (backgroundTouchColorPressed == null) {
			return;
		}
		// Skips the loop when the same Color object is passed again. Repeated entries of a
		// spanning component in comps get the same color more than once.
		if (this.backgroundTouchColorPressed == backgroundTouchColorPressed) {
			return;
		}
		this.backgroundTouchColorPressed = backgroundTouchColorPressed;
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AbstractButton) {
				final AbstractButton btn = (AbstractButton) comps[i];
				btn.setPressedBackground(backgroundTouchColorPressed);
			}
		}
	}

	public Image getBackgroundTouchImagePressed() {
		return backgroundTouchImagePressed;
	}

	public void setBackgroundTouchImagePressed(final Image image) {
		if (backgroundTouchImagePressed != image) {
			backgroundTouchImagePressed = image;
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof AbstractButton) {
					final AbstractButton btn = (AbstractButton) comps[i];
					btn.setPressedBackgroundImage(image);
					btn.setBackgroundImageDrawStyle(5);
				}
			}
		}
	}

	public void paint(final Graphics g) {
		try {
			super.paint(g);
			// Painted after super.paint so the line and watermark sit on top of the children.
			final Color fColor = enabled ? functionColor : functionColorDisabled;

			if (fColor != null && shouldPaint) {
				// Draw the function line, 2 pixels high
				g.setColor(fColor);
				// Two one-pixel rows at y 0 and 1 form the line along the top edge, above the
				// headline.
				g.drawLine(0, 0, getWidth(), 0);
				g.drawLine(0, 1, getWidth(), 1);
			}
			if (this instanceof KPushButton1 || this instanceof KPushButton4) {
				final Image watermark;
				if (this instanceof KPushButton1) {
					watermark = ((KPushButton1) this).getWatermark();
				} else {
					watermark = ((KPushButton4) this).getWatermark();
				}
				if (watermark != null) {
					// Right-aligned and drawn at y = HEAD_HEIGHT + 1 = 26, just below the head
					// strip.
					g.drawImage(watermark,
							(getWidth() - watermark.getWidth()),
							HEAD_HEIGHT + 1);
				}
			}

		} catch (RuntimeException ex) {
			// Paint failures are swallowed so one frame cannot abort the whole repaint; they are
			// logged only while the frame is not disposed.
			if (!isDisposed()) {
				LoggerEx.error("cannot paint ControlFrame " + this, ex);
			}
		}
	}

	protected void addTouchAreaComps(final PComponent[] comps) {
		if (comps == null) {
			return;
		}
		this.comps = comps;

		int compWidth;
		int compX = 0;
		int i;

		// With a single component, it takes the full frame width with no padding.
		if (comps.length == 1) {
			compWidth = width;
		} else {
			// Worked example: one column, 3 components, width 191: (191 - 2 - 0) / 3 = 63. Any
			// remainder from the division is dropped.
			compWidth = (width - singlePadds - longPadds) / (comps.length);
		}

		// the larger padding separates the columns
		int componentsPerColumn = (int) Math.round(Math.ceil((float) comps.length / numCols));

		for (i = 0; i < comps.length; i++) {
			// The padding is added even after the last component, but it only affects the next x,
			// which is never used.
			final int padd = (((i + 1) % componentsPerColumn) == 0) ? PADDING_2 : PADDING_1;
			final int nextCompX = compX + compWidth + padd;
			final PComponent comp = comps[i];
			// A null entry leaves its area empty while still advancing x.
			if (comp != null) {
				// When the same component appears in consecutive slots, it is widened from its
				// original x to the end of this slot instead of being added again. For example,
				// slots 0 and 1 give 64 - 0 + 63 = 127 pixels.
				if (i > 0 && comp.equals(comps[i - 1])) { // same component spans adjacent areas
					final Rectangle bounds = comp.getBounds();
					final int size = (compX - bounds.x) + compWidth;
					comp.setSize(size, TOUCH_AREA_HEIGHT);
				} else {
					comp.setBounds(compX, 0, compWidth, TOUCH_AREA_HEIGHT);
					components.addElement(comp);
					bottomPanel.add(comp);
				}
			}
			compX = nextCompX;
		}

		// Styling runs after the components are recorded so the following setters reach them. The
		// disabled text color is read before setButtonsTextFontColor, because updateButtonsColor
		// uses it on a disabled frame.
		setBackgroundTouchColorPressed(LookAndFeel.getLFColor(
				"Defaults", "Highlight Background"));
		buttonsTextColorDisabled = LookAndFeel.getLFColor(
				"ControlFrame", "Function Description Disabled");
		setButtonsTextFontColor(LookAndFeel.getLFColor("ControlFrame",
				"Function Description"));
		final Color headingColor = LookAndFeel.getLFColor(
				"ControlFrame", "Headline Color");
		setHeadlineTextColor(headingColor);
		final Color stateTextColor = LookAndFeel.getLFColor(
				"ControlFrame", "State Display Color");
		setStatusTextColor(stateTextColor);

		// Reapplies the stored level so components added now match a level set earlier.
		setAccessLevel(accessLevel);
	}

	public abstract int getType();

	public void addActionListener(final KActionListener kActionListener) {
		// Vector.contains uses equals, so an equal listener is not added twice.
		if (!kActionListeners.contains(kActionListener)) {
			kActionListeners.addElement(kActionListener);
		}
	}

	public void removeActionListener(final KActionListener kActionListener) {
		kActionListeners.remove(kActionListener);
	}

	public void longPress(final KAction kAction) {
	}

	public void releasedLong(final KAction kAction) {
		restoreHightlight(kAction);
	}

	public void releasedShort(final KAction kAction) {
		restoreHightlight(kAction);
	}

	/**
	 * A button made opaque on press returns to transparent only when no normal touch color is set;
	 * otherwise it stays opaque.
	 */
	private void restoreHightlight(final KAction kAction) {
		if (kAction.getSource() instanceof AbstractButton) {
			final AbstractButton button = (AbstractButton) kAction.getSource();
			if (backgroundTouchColor == null) {
				button.setOpaque(false);
			}
		}
	}

	/**
	 * A press makes the button opaque only if a pressed background color exists, so the pressed
	 * color set in addTouchAreaComps becomes visible.
	 */
	public void risingEdge(final KAction kAction) {
		if (kAction.getSource() instanceof AbstractButton) {
			final AbstractButton button = (AbstractButton) kAction.getSource();
			if (backgroundTouchColorPressed != null) {
				button.setOpaque(true);
			}
		}
	}

	/**
	 * Propagates the state to every recorded component, then recolors the buttons' text for the
	 * new state.
	 */
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		for (int i = 0; i < components.size(); i++) {
			((PComponent) components.elementAt(i)).setEnabled(state);
		}
		updateButtonsColor();
	}

	/**
	 * Disposes roomDisplay explicitly and only clears references to the other labels and panels.
	 * Any later call that reaches them will fail with a null reference.
	 */
	public void dispose() {
		super.dispose();
		headline = null;
		stateDisplay2 = null;
		displayFrame = null;
		topPanel1 = null;
		statusPanel = null;
		stateDisplay1 = null;
		if (roomDisplay != null) {
			roomDisplay.dispose();
		}
		roomDisplay = null;

		bottomPanel = null;

		if (components != null) {
			components.removeAllElements();
			components = null;
		}
		if (kActionListeners != null) {
			kActionListeners.removeAllElements();
			kActionListeners = null;
		}
		comps = null;
	}

	/**
	 * Also resizes the frame to the given size, so every call that sets the minimum size also sets
	 * the current size.
	 */
	public void setMinimumSize(int width, int height) {
		setMinimumSize(new Dimension(width, height));
		this.setSize(width, height);
	}

	public void setPreferBackgroundColor(boolean preferBackgroundColor) {
		this.preferBackgroundColor = preferBackgroundColor;
	}

	public boolean preferBackgroundColor() {
		return preferBackgroundColor;
	}

	/**
	 * Only KPushButton, KToggleButton and KSlider components take the level; the headline always
	 * gets it too.
	 */
	public void setAccessLevel(int level) {
		accessLevel = level;
		for (byte i = 0; i < components.size(); i++) {
			PComponent comp = (PComponent) components.elementAt(i);
			if (comp instanceof KPushButton) {
				((KPushButton) comp).setAccessLevel(level);
			} else if (comp instanceof KToggleButton) {
				((KToggleButton) comp).setAccessLevel(level);
			} else if (comp instanceof KSlider) {
				((KSlider) comp).setAccessLevel(level);
			}
		}
		headline.setAccessLevel(level);
	}

	public int getAccessLevel() {
		return accessLevel;
	}
}
