/*
 * Abstract base for a control frame: a head strip holding a left headline and a right-aligned
 * state display, above a touch area that subclasses fill with buttons or sliders. All sizes come
 * from the single-cell control frame size, with separate values for 9-inch and larger screens.
 * Subclasses place their controls through addTouchComponent or addTouchComponents, which set
 * comps, lay the controls out and then call finishAddTouchCompoments to pick mainComponent and
 * widen light buttons for their glow. Later calls to setState, setActivated, setAccessLevel and
 * setEnabled read the shared comps and headline fields, and release nulls them at the end.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPropertyAnimation;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

public abstract class KControlFrame extends KActionPanel implements KSections, KColors, KImages, KFonts {
	final boolean is9Inch = KUtils.is9Inch();

	/**
	 * Size of one cell (one row, one column); every derived height below comes from it, while the
	 * frame's own width uses numCols in the constructor.
	 */
	final QSizeF CF_SIZE = GUIConstants.getControlFrameSize(1, 1);
	final int CF_HEIGHT = (int) CF_SIZE.height();
	/**
	 * Integer division, so the head strip is a third of the height rounded down and the touch area
	 * takes the remainder.
	 */
	public final int HEAD_HEIGHT = CF_HEIGHT / 3;
	final int FUNCTION_LINE_HEIGHT = is9Inch ? 2 : 3;
	final int TOUCH_AREA_HEIGHT = CF_HEIGHT - HEAD_HEIGHT;

	static final int SEPARATOR_HEIGHT_9 = 45;
	static final int SEPARATOR_HEIGHT_12 = 62;

	static final int HGAP_9 = 6;
	static final int HGAP_12 = 10;
	final int HGAP = is9Inch ? HGAP_9 : HGAP_12;
	final int HGAP_ICON = is9Inch ? 3 : 6;
	final int VGAP = is9Inch ? 5 : 8;
	final int VGAP_ICON = is9Inch ? 4 : 6;

	final KInsets HEADLINE_INSETS_WITH_ICON = new KInsets(0, HGAP_ICON, VGAP, HGAP);
	final KInsets HEADLINE_INSETS_NO_ICON = new KInsets(0, HGAP, VGAP, HGAP);

	public final KInsets STATE_INSETS = new KInsets(0, 0, VGAP, HGAP);

	final int BUTTON_ICON_SIZE = is9Inch ? 40 : 56;
	final int BUTTON_ICON_SIZE_SMALL = is9Inch ? 20 : 26;
	final int BUTTON_ICON_TOP = is9Inch ? 3 : 6;
	/**
	 * The bottom inset is the touch height minus the top offset and icon size, so the icon box is
	 * exactly BUTTON_ICON_SIZE tall inside the touch area.
	 */
	final KInsets BUTTON_ICON_INSETS = new KInsets(BUTTON_ICON_TOP, 0, TOUCH_AREA_HEIGHT - BUTTON_ICON_TOP - BUTTON_ICON_SIZE, 0);
	/**
	 * The top inset adds HEAD_HEIGHT - FUNCTION_LINE_HEIGHT, which is exactly how much taller a
	 * glow-fixed button is than the touch area, so the icon stays where it was once
	 * applyLightGlowFix grows the bounds upward.
	 */
	final KInsets BUTTON_ICON_WITH_GLOW_INSETS = new KInsets(BUTTON_ICON_TOP + HEAD_HEIGHT - FUNCTION_LINE_HEIGHT, -1, BUTTON_ICON_INSETS.bottom, -1);
	final int BUTTON_ICON_GLOW_WIDTH = is9Inch ? 96 : 124;
	final int BUTTON_ICON_GLOW_HEIGHT = CF_HEIGHT - FUNCTION_LINE_HEIGHT;

	final int GRAPHICS_OUTPUT_HEIGHT = is9Inch ? 81 : 119;

	final int SLIDER_TOP = HEAD_HEIGHT + (is9Inch ? 6 : 9);
	final int SLIDER_HEIGHT = CF_HEIGHT - SLIDER_TOP;

	public static final int ALIGNMENT_LEFT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	public static final int ALIGNMENT_RIGHT = 3;
	public static final int ALIGNMENT_LANGUAGE_DEPENDENT = 4; // LEFT for LTR languages and RIGHT for RTL languages

	/**
	 * Both animation settings can be overridden by system properties; without them the fade lasts
	 * 500 and uses 50 frames.
	 */
	static final int HEADLINE_ANIMATION_DURATION = Integer.getInteger("bje.cp.cf.activation.duration", 500);
	static final int HEADLINE_ANIMATION_FRAMES = Integer.getInteger("bje.cp.cf.activation.interval", 50);

	static final int Z_HEADLINE = 6;
	static final int Z_STATE_DISPLAY = 7;

	static final int Z_MAIN_BUTTON = 1;
	static final int Z_SUB_BUTTON = 2;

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
	public static final int TYPE_LINK = 13;
	public static final int TYPE_RTC2 = 14;
	public static final int TYPE_RGB = 15;
	public static final int TYPE_RGBW = 16;
	public static final int TYPE_KNX_AUDIO = 17;
	public static final int TYPE_SONOS_AUDIO = 18;

	/**
	 * Values of buttonIconType; the boolean constructor maps true to SHOW and false to STRING.
	 */
	public static final int HIDE = 0;
	public static final int SHOW = 1;
	public static final int STRING = 2;
	public static final int ICON = 4;

	protected KLabel headline;
	protected KLabel stateDisplay;

	// required to calculate the button size
	protected final int numCols;

	protected int buttonIconType;
	protected boolean iconAnimation;

	protected KComponent[] comps;

	private QColor headlineForeground;
	private QColor headlineForegroundDeactivated;
	private boolean isActivated;

	private KPropertyAnimation headlineAnimation;

	public KControlFrame(int numCols, boolean iconAnimation) {
		// Delegates so that iconAnimation ends up true exactly when the type is SHOW.
		this(numCols, iconAnimation ? SHOW : STRING);
	}

	public KControlFrame(int numCols, int buttonIconType) {
		super("CF");

		this.buttonIconType = buttonIconType;
		this.iconAnimation = buttonIconType == SHOW;

		this.numCols = numCols;

		// The constructor sets the frame size before the labels are created, because the headline
		// bounds use getWidth().
		setSize(GUIConstants.getControlFrameSize(1, numCols));
		setFunctionLineHeight(FUNCTION_LINE_HEIGHT);

		// At this point headline is still null, so these two setters only store the colors; they
		// are applied to the label further down.
		setHeadlineTextColor(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		setHeadlineTextColorDeactivated(KSkinManager.getColor("ControlFrame", "Headline Deactivated"));

		this.headline = new KLabel();
		headline.setTextInsets(HEADLINE_INSETS_NO_ICON);
		headline.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		headline.setBounds(0, 0, getWidth(), HEAD_HEIGHT);
		headline.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		headline.setZValue(Z_HEADLINE);
		headline.setFont(KSkinManager.getFont("ControlFrame", "Headline Font"));
		add(headline);

		// Frames start activated, so the stored activated color is now copied onto the newly
		// created headline.
		isActivated = true;
		if (isActivated) {
			if (headlineForeground != null) {
				headline.setForeground(headlineForeground);
			}
		} else {
			if (headlineForegroundDeactivated != null) {
				headline.setForeground(headlineForegroundDeactivated);
			}
		}
		headline.setDisabledForeground(KSkinManager.getColor("ControlFrame", "Headline Disabled"));

		this.stateDisplay = new KLabel();
		stateDisplay.setTextInsets(STATE_INSETS);
		stateDisplay.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
		stateDisplay.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		stateDisplay.setZValue(Z_STATE_DISPLAY);
		stateDisplay.setFont(KSkinManager.getFont("ControlFrame", "State Display Font"));
		stateDisplay.setForeground(KSkinManager.getColor("ControlFrame", "State Display Color"));
		stateDisplay.setDisabledForeground(KSkinManager.getColor("ControlFrame", "State Display Color Disabled"));

		add(stateDisplay);

		// Lays out the empty state display, which is HGAP wide at the right edge, and sizes the
		// headline to the remaining width.
		setState("");
	}

	protected void installDefaults() {
	}

	public String toString() {
		// headline is null after release, and the method then falls back to the default text.
		String name = headline != null ? headline.getText() : null;
		if (name != null && name.length() > 0) {
			return "KControlFrame [name=" + name + "]";
		}
		return super.toString();
	}

	/**
	 * Set the headline text
	 */
	public void setHeadlineText(String text) {
		headline.setText(text);
	}

	/**
	 * returns the name of control (displayed in the headline of control frames)
	 * 
	 * @return the text of the headline
	 */
	public String getHeadlineText() {
		return headline.getText();
	}

	public void setHeadlineTextColor(QColor c) {
		// A null color is ignored, so the previous color stays in place.
		if (c == null)
			return;
		headlineForeground = c;
		if (headline != null && isActivated)
			headline.setForeground(c);
	}

	public void setHeadlineTextColorDeactivated(QColor c) {
		if (c == null)
			return;
		headlineForegroundDeactivated = c;
		if (headline != null && !isActivated)
			headline.setForeground(c);
	}

	public void setHeadlineTextColorDisabled(QColor c) {
		headline.setDisabledForeground(c);
	}

	public QColor getHeadlineTextColor() {
		return headline.getForeground();
	}

	/**
	 * Sets the font size of the text displayed in the headline. The default is
	 * taken from the skin.
	 */
	public void setHeadlineTextFontSize(int size) {
		if (headline != null) {
			// Edits a clone and sets it back, leaving the font object the label returned
			// untouched.
			QFont newFont = headline.getFont().clone();
			newFont.setPixelSize(size);
			headline.setFont(newFont);
		}
	}

	/**
	 * Returns the font size of the text displayed in the headline.
	 */
	public int getHeadlineTextFontSize() {
		return headline.getFont().pixelSize();
	}

	/**
	 * Converts a BJE headline text alignment into the corresponding MGUI alignment
	 * hint.
	 * 
	 * @param bjeAlignment
	 *          one of ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT,
	 *          ALIGNMENT_LANGUAGE_DEPENDENT
	 * @return the corresponding MGUI alignment hint, not ALIGNMENT_LANGUAGE_DEPENDENT
	 */
	static public int alignmentBJE2MGUI(int bjeAlignment) {
		// The starting value covers ALIGNMENT_LANGUAGE_DEPENDENT and any unknown value: right for
		// RTL, otherwise left.
		int mguiAlignment = KUtils.isRTL() ? KComponent.ALIGNMENT_RIGHT : KComponent.ALIGNMENT_LEFT;
		if (bjeAlignment == ALIGNMENT_LEFT) {
			mguiAlignment = KComponent.ALIGNMENT_LEFT;
		} else if (bjeAlignment == ALIGNMENT_CENTER) {
			mguiAlignment = KComponent.ALIGNMENT_HCENTER;
		} else if (bjeAlignment == ALIGNMENT_RIGHT) {
			mguiAlignment = KComponent.ALIGNMENT_RIGHT;
		}
		return mguiAlignment;
	}

	/**
	 * Converts an MGUI alignment hint into the corresponding BJE headline text
	 * alignment.
	 * 
	 * @param mguiAlignment
	 *          the MGUI alignment hint
	 * @return one of ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT; never
	 *         ALIGNMENT_LANGUAGE_DEPENDENT
	 */
	static public int alignmentMGUI2BJE(int mguiAlignment) {
		// Any hint other than left, horizontal center or right maps to ALIGNMENT_LEFT.
		int bjeAlignment = ALIGNMENT_LEFT;
		if (mguiAlignment == KComponent.ALIGNMENT_LEFT) {
			bjeAlignment = ALIGNMENT_LEFT;
		} else if (mguiAlignment == KComponent.ALIGNMENT_HCENTER) {
			bjeAlignment = ALIGNMENT_CENTER;
		} else if (mguiAlignment == KComponent.ALIGNMENT_RIGHT) {
			bjeAlignment = ALIGNMENT_RIGHT;
		}
		return bjeAlignment;
	}

	/**
	 * Sets the alignment of the headline text. Valid values are ALIGNMENT_LEFT,
	 * ALIGNMENT_CENTER, ALIGNMENT_RIGHT and ALIGNMENT_LANGUAGE_DEPENDENT.
	 */
	public void setHeadlineTextAlignment(int bjeAlignment) {
		// ALIGNMENT_LANGUAGE_DEPENDENT follows the reading direction: the headline takes the user
		// language's RTL flag back, which mirrors its left alignment.
		if (bjeAlignment == ALIGNMENT_LANGUAGE_DEPENDENT) {
			headline.setRTL(KUtils.isUserRightToLeft());
			headline.setHorizontalAlignment(alignmentBJE2MGUI(bjeAlignment));
			return;
		}

		// Explicit alignments clear the RTL flag, so that a headline that was language-dependent
		// earlier does not stay mirrored.
		headline.setRTL(false);
		headline.setHorizontalAlignment(alignmentBJE2MGUI(bjeAlignment));
	}

	/**
	 * Gets the alignment of the headline text. Returned values are ALIGNMENT_LEFT,
	 * ALIGNMENT_CENTER and ALIGNMENT_RIGHT.
	 */
	public int getHeadlineTextAlignment() {
		int mguiAlignment = headline.getHorizontalAlignment();
		return alignmentMGUI2BJE(mguiAlignment);
	}

	/**
	 * Extra space kept free to the right of the state display; subclasses can raise it to move the
	 * display left.
	 */
	protected int stateDisplayRight = 0;

	public void setState(String text) {
		// Measures the text, then widens by at most 10 pixels until eliding no longer shortens it,
		// so the label is just wide enough to show it in full; the elide side follows the label's
		// RTL flag.
		QFontMetricsF fm = stateDisplay.getFontMetrics();

		int textWidth = 0;
		if (text != null && text.length() > 0) {
			textWidth = (int) fm.width(text);
			Qt.TextElideMode mode = stateDisplay.isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight;
			String elidedText = fm.elidedText(text, mode, textWidth);
			// widen a little until the text is no longer elided
			for (int i = 0; i < 10 && !text.equals(elidedText); i++) {
				textWidth++;
				elidedText = fm.elidedText(text, mode, textWidth);
			}
		}
		// Example on a larger screen: a frame 200 wide, 40-pixel text and HGAP 10 give width 50 at
		// x 150, and the headline shrinks to 150 so the two labels do not overlap.
		int newWidth = textWidth + STATE_INSETS.right;
		// Bounds are only recomputed when the width changes; a new text of the same width just
		// replaces the text.
		if (newWidth != (int) stateDisplay.getWidth()) {
			stateDisplay.setBounds(getWidth() - newWidth - stateDisplayRight, 0, newWidth, HEAD_HEIGHT);

			double headlineWidth = stateDisplay.x();
			// Keeps the headline at least 1 wide when the state display reaches the left edge.
			if (headlineWidth < 0.001) {
				headlineWidth = 1;
			}

			if (((int) headlineWidth) != ((int) headline.getWidth())) {
				headline.setWidth(headlineWidth);
			}
		}

		stateDisplay.setText(text);
	}

	public String getState() {
		String text = stateDisplay.getText();
		// An empty text is reported as null.
		return text != null && text.length() > 0 ? text : null;
	}

	public void setStateIcon(QPixmap icon) {
		// Removing an icon restores the text layout through setState. Adding one to a display
		// without an icon sizes the display to the icon plus HGAP_ICON on each side, with y =
		// VGAP_ICON. Replacing an icon with another keeps the current bounds.
		boolean hasIcon = stateDisplay.getIcon() != null;
		stateDisplay.setIcon(icon);
		if (hasIcon) {
			if (icon == null) {
				setState(stateDisplay.getText());
			}
		} else if (icon != null) {
			int iconWidth = icon.width();
			int iconHeight = icon.height();
			// Example on a larger screen: a 30-pixel icon gives 30 + 6 + 6 = 42.
			int newWidth = iconWidth + HGAP_ICON + HGAP_ICON;
			stateDisplay.setBounds(getWidth() - newWidth, VGAP_ICON, newWidth, iconHeight);
		}
	}

	public QPixmap getStateIcon() {
		return stateDisplay.getIcon();
	}

	/**
	 * is used to add a main component
	 */
	protected final void addTouchComponent(KComponent component) {
		// A single component takes the full frame width from x 0.
		comps = new KComponent[] { component };
		addTouchComponent(component, 0, (int) getWidth());
		finishAddTouchCompoments();
	}

	/**
	 * is used to add multiple components
	 */
	protected final void addTouchComponents(KComponent[] newComps, int[] widths, int padding) {
		// widths must have at least as many entries as newComps. x advances by width plus padding
		// even for null entries, which leaves an empty slot.
		this.comps = newComps;
		int compX = 0;
		for (int i = 0; i < newComps.length; i++) {
			if (newComps[i] != null) {
				addTouchComponent(newComps[i], compX, widths[i]);
			}
			compX += widths[i] + padding;
		}
		finishAddTouchCompoments();
	}

	private void addTouchComponent(KComponent component, int compX, int compWidth) {
		int compY = getTouchComponentY();
		int compHeight = getTouchComponentHeight();
		// Push buttons get the icon insets and bottom alignment. Sliders ignore the touch area and
		// start a few pixels below the head strip instead.
		if (component instanceof KPushButton) {
			((KPushButton) component).setInsets(BUTTON_ICON_INSETS);
			((KPushButton) component).setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		} else if (component instanceof KSlider) {
			compY = SLIDER_TOP;
			compHeight = SLIDER_HEIGHT;
		}
		component.setBounds(compX, compY, compWidth, compHeight);
		add(component);
	}

	/**
	 * Returns the vertical position of the touch components.
	 * 
	 * @return y coordinate in pixels
	 */
	protected int getTouchComponentY() {
		// Value displays put their touch components below a graphics output area (2 pixels further
		// down) and use a shorter height sized to the button icon.
		return (this instanceof KValueDisplay) ? HEAD_HEIGHT + GRAPHICS_OUTPUT_HEIGHT + 2 : HEAD_HEIGHT;
	}

	/**
	 * Returns the height of the touch components.
	 * 
	 * @return height in pixels
	 */
	protected int getTouchComponentHeight() {
		return (this instanceof KValueDisplay) ? BUTTON_ICON_SIZE + 8 : TOUCH_AREA_HEIGHT;
	}

	/**
	 * sets the main component and applies the light glow fix
	 */
	protected void finishAddTouchCompoments() {
		// mainComponent (inherited) receives the highlight in setHighlighted. One component makes
		// it main; two make the first main unless the second is a push button, in which case there
		// is none; more pick the middle one, e.g. index 1 of 3 or index 2 of 4.
		if (comps.length == 1) {
			mainComponent = comps[0];
		} else if (comps.length == 2) {
			if (comps[1] instanceof KPushButton) {
				mainComponent = null;
			} else {
				mainComponent = comps[0];
			}
		} else {
			mainComponent = comps[comps.length / 2];
		}

		// Must run after the bounds are set, because the fix grows those bounds.
		applyLightGlowFix();
		setAccessLevel(getAccessLevel());
	}

	private final void applyLightGlowFix() {
		if (comps != null) {
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof KLightButton) {
					applyLightGlowFix((KLightButton) comps[i]);
				}
			}
		}
	}

	private final void applyLightGlowFix(KPushButton component) {
		QRectF compBounds = component.getBounds();
		double compWidth = compBounds.width();
		double compHeight = compBounds.height();
		// Example on a larger screen: a 100-wide light button grows to 124, with x moved left by
		// (124 - 100 + 1) / 2 = 12.5 so the glow stays centred.
		boolean fixWidth = compWidth < BUTTON_ICON_GLOW_WIDTH;
		boolean fixHeight = compHeight < BUTTON_ICON_GLOW_HEIGHT;

		if (fixWidth) {
			compBounds.setX(compBounds.x() - (BUTTON_ICON_GLOW_WIDTH - compWidth + 1) / 2);
			compBounds.setWidth(BUTTON_ICON_GLOW_WIDTH);
		}

		if (fixHeight) {
			// Aligns the bottom with the frame's bottom and extends upward into the head strip,
			// leaving out the function line height.
			compBounds.setY(getHeight() - BUTTON_ICON_GLOW_HEIGHT);
			compBounds.setHeight(BUTTON_ICON_GLOW_HEIGHT);
		}

		component.setInsets(BUTTON_ICON_WITH_GLOW_INSETS);
		component.setBounds(compBounds);
	}

	/**
	 * is overwritten by implementations
	 * 
	 * @return returns the type of the button
	 * @see #TYPE_DIMMER_1
	 */
	public abstract int getType();

	public void addActionListener(KActionListener l) {
		super.addKActionListener(l);
	}

	public void removeActionListener(KActionListener l) {
		super.removeKActionListener(l);
	}

	protected void release() {
		// After this, headline and stateDisplay are null, so methods that use them must not be
		// called on a released frame.
		headlineForeground = null;
		headlineForegroundDeactivated = null;
		if (headlineAnimation != null) {
			headlineAnimation.destroy();
			headlineAnimation = null;
		}
		headline = null;
		stateDisplay = null;
		comps = null;
		super.release();
	}

	public void setAccessLevel(int accessLevel) {
		// Only a change is applied. Among the components, only push buttons and sliders receive
		// the level; the headline switches to the insets that leave room for its access icon when
		// the level is above zero.
		if (accessLevel != getAccessLevel()) {
			super.setAccessLevel(accessLevel);

			if (comps != null) {
				for (byte i = 0; i < comps.length; i++) {
					KComponent component = comps[i];
					if (component != null) {
						if (component instanceof KPushButton) {
							((KPushButton) component).setAccessLevel(accessLevel);
						} else if (component instanceof KSlider) {
							((KSlider) component).setAccessLevel(accessLevel);
						}
					}
				}
			}

			headline.setAccessLevel(accessLevel);
			headline.setTextInsets(accessLevel > 0 ? HEADLINE_INSETS_WITH_ICON : HEADLINE_INSETS_NO_ICON);
		}
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean activated) {
		if (isActivated != activated) {
			isActivated = activated;
			if (activated) {
				// Activation only changes the color while the frame is enabled. It fades only if
				// both colors are known (the animation needs both), the frame is active and
				// visible; otherwise the color is set at once. The fade starts from the current
				// color, so interrupting a running fade continues from the intermediate color.
				if (headlineForeground != null && isEnabled()) {
					createHeadlineAnimation();
					if (headlineAnimation != null && isActive() && isVisible()) {
						headlineAnimation.setStartValue(headline.getForeground());
						headlineAnimation.setEndValue(headlineForeground);
						headlineAnimation.startForward();
					} else {
						headline.setForeground(headlineForeground);
					}
				}
			} else {
				// Deactivation updates the color even when disabled, but it fades only when
				// enabled as well as active and visible.
				if (headlineForegroundDeactivated != null) {
					createHeadlineAnimation();
					if (headlineAnimation != null && isActive() && isVisible() && isEnabled()) {
						headlineAnimation.setStartValue(headline.getForeground());
						headlineAnimation.setEndValue(headlineForegroundDeactivated);
						headlineAnimation.startForward();
					} else {
						headline.setForeground(headlineForegroundDeactivated);
					}
				}
			}
		}
	}

	public void setHighlighted(boolean isHighlighted) {
		if (mainComponent != null) {
			mainComponent.setHighlighted(isHighlighted);
		}
		super.setHighlighted(isHighlighted);
	}

	private void createHeadlineAnimation() {
		// Created lazily once and reused for both directions by changing start and end values.
		if (headlineForeground != null && headlineForegroundDeactivated != null && headlineAnimation == null) {
			headlineAnimation = new KPropertyAnimation(headline, "foreground", QEasingCurve.Type.Linear);
			headlineAnimation.setFrames(HEADLINE_ANIMATION_FRAMES);
			headlineAnimation.setDuration(HEADLINE_ANIMATION_DURATION);
		}
	}

	static QPixmap getButtonIcon(KPushButton button) {
		// Priority: the toggled disabled icon, then the toggled icon, then the disabled icon, then
		// the normal icon. Each step falls through when its icon is null.
		if (button instanceof KToggleButton) {
			KToggleButton toggle = (KToggleButton) button;
			if (toggle.isToggled()) {
				if (!toggle.isEnabled() && toggle.getToggleDisabledIcon() != null) {
					return toggle.getToggleDisabledIcon();
				}
				if (toggle.getToggleIcon() != null) {
					return toggle.getToggleIcon();
				}
			}
		}
		if (!button.isEnabled() && button.getDisabledIcon() != null) {
			return button.getDisabledIcon();
		}
		return button.getIcon();
	}

	public void setEnabled(final boolean enabled) {
		// Calls off the Qt main thread are queued with invokeLater, so such a caller returns
		// before the state changes.
		if (KUtils.isQTMainThread()) {
			setEnabled0(enabled);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override
				public void safeRun() {
					setEnabled0(enabled);
				}
			});
		}
	}

	final void setEnabled0(boolean enabled) {
		super.setEnabled(enabled);
		if (comps != null) {
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] != null) {
					// Children are repainted so that icons chosen by enabled state, as in
					// getButtonIcon, are redrawn.
					comps[i].repaint();
				}
			}
		}
	}
}
