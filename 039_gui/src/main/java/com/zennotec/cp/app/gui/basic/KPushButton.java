package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.basic.test.KBenchmarkTest;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KPushButtonUI;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

/**
 *  push button
 */
public class KPushButton extends KActionComponent {

	public static int LONG_PRESS_TIMEOUT = Integer.getInteger(
			"bje.cp.button.longpress.timeout", 500);

	private KPushButtonUI uiComp;
	private String text;
	private String additionalText;
	private QPixmap icon;
	private KMultipartImage additionalIcon;
	private KPoint additionalIconPos;
	private KPoint additionalTextPos;
	private QPixmap disabledIcon;
	private QPixmap highlightIcon;
	private boolean fitToTextSize;
	private boolean isLinkButton;
	private boolean showLockIcon;
	private QColor funLineEnabledColor;
	private QColor funLineDisabledColor;
	private int horizontalAlignment;
	private int verticalAlignment;
	private KInsets insets;
	private boolean verticalArrangement;
	private int iconGap;
	private int textBaseline;
	private boolean transparent;
	private QFont pressedFont;
	private QFontMetricsF pressedFontMetrics;
	private QBrush feedbackBackgroundBrush;
	private QTimer longPressTimer;
	private boolean isHighlightedPressed;

	boolean isMousePressed;
	private boolean isMouseLongPressed;

	private KIconAnimation iconAnimation;

	public int benchMarkField;
	private boolean standalone;
	private KShadow shadow;
	private boolean showShadowOnPress;
	private int longPushTime = -1;

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 */
	public KPushButton(String text) {
		this(text, null, true);
	}

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 * @param icon
	 *            - icon to display on the button.
	 */
	public KPushButton(String text, QPixmap icon) {
		this(text, icon, true);
	}

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 * @param transparent
	 *            - is the image has a background should set to true.
	 * 
	 */
	public KPushButton(String text, boolean transparent) {
		this(text, null, transparent);
	}

	/**
	 * create Push Button.
	 * 
	 * @param icon
	 *            - icon to display on the button.
	 * @param transparent
	 *            - is the image has a background should set to true.
	 * 
	 */
	public KPushButton(QPixmap icon, boolean transparent) {
		this(null, icon, transparent);
	}

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 * @param transparent
	 *            - is the image has a background should set to true.
	 * @param standalone
	 *            - If standalone is true, the button will have shadow, rounded
	 *            corner
	 */
	public KPushButton(String text, boolean transparent, boolean standalone) {
		this(text, null, transparent, standalone);
	}

	public KPushButton(QPixmap icon, boolean transparent, boolean standalone) {
		this(null, icon, transparent, standalone);
	}

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 * @param icon
	 *            - icon to display on the button.
	 * @param transparent
	 *            - is the image has a background should set to true.
	 */
	public KPushButton(String text, QPixmap icon, boolean transparent) {
		this(text, icon, transparent, false);
	}

	/**
	 * create Push Button.
	 * 
	 * @param text
	 *            - text to display on the button.
	 * @param transparent
	 *            - is the image has a background should set to true.
	 * @param standalone
	 *            - If standalone is true, the button will have shadow, rounded
	 *            corner
	 * @param longPushTime
	 *            - time until a press counts as a long press; -1 uses the
	 *            default time.
	 */
	public KPushButton(String text, boolean transparent, boolean standalone,
			int longPushTime) {
		this(text, transparent, standalone);
		this.longPushTime = longPushTime;
	}

	public KPushButton(String text, QPixmap icon, boolean transparent,
			boolean standalone) {
		super(null);
		this.text = text;
		this.transparent = transparent;
		if (icon != null) {
			this.icon = icon;
		}

		setFlag(QGraphicsItem.GraphicsItemFlag.ItemIgnoresTransformations,
				true);

		if (KTest.DUMP_FRS) {
			KBenchmarkTest.addComponents(this);
		}

		this.standalone = standalone;
		if (standalone) {
			// The UI object is created lazily by getComponentUI(), so its function-line colours
			// can be read here before super.init() runs.
			KPushButtonUI ui = (KPushButtonUI) getComponentUI();
			setFunctionLineColor(ui.FUNCTION_LINE, ui.FUNCTION_LINE_DISABLED);
		}

		// Standalone ?
		if (standalone) {
			shadow = KUtils.getShadowEffect();
			setShadow(shadow);
			setRounded(KUtils.getArcRade());
		}

		showShadowOnPress = true;

		// init() is left empty in this class so that super.init() runs once, after text, icon,
		// transparency and the standalone shadow are set; the KActionComponent constructor is
		// given null and does not initialise the button itself.
		super.init();
	}

	public void init() {
		
	}

	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KPushButtonUI();
		}
		return uiComp;
	}

	/**
	 * Get standalone.
	 * 
	 * @return boolean - Is standalone.
	 */
	public boolean isStandalone() {
		return standalone;
	}

	/**
	 * Returns true while the button is held pressed.
	 */
	public boolean isHighlightedPressed() {
		return isHighlightedPressed;
	}

	void setHighlighted(boolean isHighlighted, QEvent.Type mouseType) {
		this.isHighlightedPressed = isHighlighted;
	}

	public boolean isMousePressed() {
		return isMousePressed;
	}

	public boolean isMouseLongPressed() {
		return isMouseLongPressed;
	}

	void setMouseLongPressed(boolean isMouseLongPressed) {
		this.isMouseLongPressed = isMouseLongPressed;
	}

	/**
	 * A value of -1 means "use the default". When system settings exist their long-push time is
	 * returned on every call and never cached, so a later change in settings still applies;
	 * without settings, LONG_PRESS_TIMEOUT is stored and -1 is not seen again.
	 */
	private int getLongPushTime() {
		if (longPushTime == -1) {
			if (Activator.getSystemSettings() != null) {
				return Activator.getSystemSettings().getLongPushTime();
			} else {
				longPushTime = LONG_PRESS_TIMEOUT;
			}
		}
		return longPushTime;
	}

	public void setLongPushTime(int time) {
		this.longPushTime = time;
	}

	/**
	 * The timer is built on first use, and its interval is read only then; a later
	 * setLongPushTime() does not change a timer that already exists. Any running countdown is
	 * always stopped first, so a new press starts a full interval and start == false only cancels.
	 */
	void triggerLongPress(boolean start) {
		if (longPressTimer == null) {
			longPressTimer = new QTimer();
			longPressTimer.setSingleShot(true);
			longPressTimer.setInterval(getLongPushTime());
			longPressTimer.timeout.connect(this, "fireLongPressed()");
		} else {
			longPressTimer.stop();
		}

		if (start) {
			// A disabled button never starts the countdown, so it cannot report a long press.
			if (this.isEnabled())
				longPressTimer.start();
		}
	}

	/**
	 * This is used by fire long press timeout.does not used by developer
	 */
	protected void fireLongPressed() {
		// The flag makes the long press fire at most once per press; it is cleared only on release
		// or when the button is disabled while held.
		if (!isMouseLongPressed) {
			isMouseLongPressed = true;
			fireLongPressListeners(5);
		}
	}

	protected boolean grabMouseOnMove(QGraphicsSceneMouseEvent event) {
		// Once the move has grabbed the mouse, the pending long press is cancelled, so dragging
		// off the button does not later count as a long press.
		if (super.grabMouseOnMove(event)) {
			if (longPressTimer != null)
				longPressTimer.stop();
			return true;
		}
		return false;
	}

	public boolean hasAccessLevel() {
		return AccessControl.getCurrentLevel() >= this.getAccessLevel();
	}

	protected boolean skipAccessLevel() {
		return false;
	}

	/**
	 * Exceptions are logged and swallowed, so a failing listener cannot break event delivery for
	 * the rest of the scene.
	 */
	public void mousePressEvent(final QGraphicsSceneMouseEvent event) {
		try {
			if (!hasAccessLevel()) {
				if (!skipAccessLevel()) {

					// Without enough access the press is not handled now. The access check runs
					// the runnable, and if access has then been granted the press and release are
					// replayed with the same event, which gives a full click. The press ends here
					// in either case.
					AccessControl
							.checkAccess(
									this.getAccessLevel(),
									new AccessControlRunnable() {
										@Override
										public void safeRun() {
											if (hasAccessLevel()) {
												mousePressEvent(event);
												mouseReleaseEvent(event);
												KUtils.refQObject(event);
											}
										}

										@Override
										public void noAccess() {
										}
									});

					return;
				}
			}

			// With showShadowOnPress false the shadow is hidden while the button is held;
			// mouseReleaseEvent turns it back on.
			if (shadow != null && !showShadowOnPress) {
				shadow.setEnabled(false);
			}

			isHighlightedPressed = true;
			isMousePressed = true;

			renderPressStyle();

			// Listeners are still fired on a disabled button, but its press style is undone at
			// once, so it does not look pressed.
			this.fireRisingEdgeListeners(5, event);

			if (!isEnabled()) {
				renderReleaseStyle();
			}
			triggerLongPress(true);
			if (isPropagateMouseEvents()) {
				KComponent parent = getParent();
				if (parent != null) {
					parent.mousePressEvent(event);
				}
			}

			repaint();
			KUtils.refQObject(event);
		} catch (Throwable e) {
			Logger.error("Exception in mousePressEvent: " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	/**
	 * The long-press timer and the shadow are reset before the access check, so a press that was
	 * blocked does not leave them running or hidden.
	 */
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			triggerLongPress(false);

			if (shadow != null && !showShadowOnPress) {
				shadow.setEnabled(true);
			}

			if (!hasAccessLevel()) {
				if (!skipAccessLevel()) {
					return;
				}
			}

			// Exactly one of the two release listener groups fires, chosen by whether the
			// long-press timeout fired during this press. The flags are cleared afterwards, so
			// listeners still see the pressed state.
			if (isMouseLongPressed) {
				fireReleasedLongListeners(5);
			} else {
				fireReleasedShortListeners(5);
			}
			renderReleaseStyle();
			isHighlightedPressed = false;
			isMousePressed = false;
			isMouseLongPressed = false;

			if (isPropagateMouseEvents()) {
				KComponent parent = getParent();
				if (parent != null) {
					parent.mouseReleaseEvent(event);
				}
			}
			repaint();
			KUtils.refQObject(event);
		} catch (Throwable e) {
			Logger.error("Exception in mouseReleaseEvent: " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}

	}

	/**
	 * Release without an event: only the visual and press state are reset and no listeners fire. A
	 * KMenu keeps isHighlightedPressed set.
	 */
	public void mouseReleaseEvent() {
		renderReleaseStyle();
		if (!(this instanceof KMenu)) {
			isHighlightedPressed = false;
		}
		isMousePressed = false;
		isMouseLongPressed = false;
		repaint();
	}

	public void setEnabled(boolean enabled) {
		// Disabling a held button cancels the countdown and clears the pressed look, so no long
		// press and no stuck highlight are left behind. isMousePressed is left as it is.
		if (!enabled && isHighlightedPressed) {
			triggerLongPress(false);
			renderReleaseStyle();
			isHighlightedPressed = false;
			isMouseLongPressed = false;
		}
		super.setEnabled(enabled);
	}

	protected void renderPressStyle() {

	}

	protected void renderReleaseStyle() {
	}

	public void setShowShadowOnPress(boolean showShadowOnPress) {
		this.showShadowOnPress = showShadowOnPress;
	}

	/**
	 * Returns true when the UI changed the size; callers repaint only when it returns false, so
	 * they assume a resize already triggers a repaint.
	 */
	boolean resizeRect() {
		return ((KPushButtonUI) getComponentUI()).resizeRect(this);
	}

	/**
	 * Get text
	 * 
	 * @return String - Returns the text on the button.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set text
	 * 
	 * @param text
	 *            - Set the text on the button.
	 */
	public void setText(String text) {
		// A null text is always stored and causes a resize or repaint, even when the text is
		// already null.
		if (text != null && text.equals(this.text)) {
			return;
		}
		this.text = text;

		if (!resizeRect())
			repaint();
	}

	/**
	 * Get icon
	 * 
	 * @return QPixmap Returns the icon.
	 */
	public QPixmap getIcon() {
		return icon;
	}

	/**
	 * Set icon
	 * 
	 * @param icon
	 *            - Set image icon on the button.
	 */
	public void setIcon(QPixmap icon) {
		if (icon == this.icon
				|| (icon != null && icon.equals(this.icon)))
			return;
		this.icon = icon;
		if (!resizeRect())
			repaint();
	}

	/**
	 * Sets the icon without a repaint and reports whether one is needed, which is only when the
	 * icon changed and the button is visible.
	 */
	protected boolean setIcon0(QPixmap icon) {
		if (icon == this.icon || (icon != null && icon.equals(this.icon)))
			return false;
		this.icon = icon;
		return this.isVisible();
	}

	/**
	 * Set multipartImage as icon.
	 * 
	 * @param icon
	 *            - Set multipartImage multipartImage icon on the button.
	 */
	public void setIcon(KMultipartImage icon) {
		// Frame 0 is the normal icon, frame 1 the highlighted one and frame 2 the disabled one.
		// Frames that do not exist clear their slot, so icons from an earlier image do not remain.
		if (icon != null) {
			setIcon(icon.getFrame(0));
			if (icon.frameCount() > 1) {
				setHighlightedIcon(icon.getFrame(1));
			} else {
				setHighlightedIcon(null);
			}

			if (icon.frameCount() > 2) {
				setDisabledIcon(icon.getFrame(2));
			} else {
				setDisabledIcon(null);
			}
		} else {
			setIcon((QPixmap) null);
			setHighlightedIcon(null);
			setDisabledIcon(null);
		}
	}

	/**
	 * Set additionalIcon for the button. you have to edit additionalICon
	 * position with setAdditionalIconPos. if not set position,you can not see
	 * it.
	 * 
	 * @param additionalIcon
	 *            - Set multipartImage additional icon on the button.
	 */
	public void setAdditionalIcon(KMultipartImage additionalIcon) {
		this.additionalIcon = additionalIcon;
		repaint();
	}

	/**
	 * Returns image additional icon on the button.
	 * 
	 * @return QPixmap Returns the icon.
	 */
	public QPixmap getAdditionalIcon() {
		// Frames are tried in this order: disabled (frame 2), then highlighted (frame 1), then
		// normal (frame 0), then frame 1 again when frame 0 is null. For example, a disabled
		// button whose image has 2 frames gets frame 1 when highlighted, otherwise frame 0.
		if (additionalIcon != null) {
			QPixmap icon = null;

			// Disabled?
			if (!isEnabled() && additionalIcon.frameCount() > 2) {
				icon = additionalIcon.getFrame(2);
			}

			if (icon == null) {

				// Over?
				if (isHighlighted() && additionalIcon.frameCount() > 1) {
					icon = additionalIcon.getFrame(1);
				}

				// Don't forget about the zero frame.
				if (icon == null) {
					icon = additionalIcon.getFrame(0);
				}
				if (icon == null && additionalIcon.frameCount() > 1) {
					icon = additionalIcon.getFrame(1);
				}
			}
			return icon;
		}
		return null;
	}

	/**
	 * Set additionalIcon position. if not set postion,you can not set the
	 * additionalIcon
	 * 
	 * @param additionalIconPos
	 *            - Set additional icon's position on the button.
	 */
	public void setAdditionalIconPos(KPoint additionalIconPos) {
		this.additionalIconPos = additionalIconPos;
		if (this.additionalIcon != null)
			repaint();
	}

	public KPoint getAdditionalIconPos() {
		return additionalIconPos;
	}

	/**
	 * get additionText for the button. you have to edit additionText position
	 * with setAdditionalTextPos. if not set position,you can not see it.
	 * 
	 * @return String - Returns the additional text on the button.
	 */
	public String getAdditionalText() {
		return additionalText;
	}

	/**
	 * set additionText for the button. you have to edit additionText position
	 * with setAdditionalTextPos. if not set position,you can not see it.
	 * 
	 * @param additionText
	 *            - Set the aditional text on the button.
	 */
	public void setAdditionalText(String additionText) {
		if ((additionText != null && !additionText.equals(this.additionalText))
				|| (additionText == null && this.additionalText != null)) {
			this.additionalText = additionText;
			repaint();
		}
	}

	public KPoint getAdditionalTextPos() {
		return additionalTextPos;
	}

	/**
	 * Set the position of additionalText.
	 * 
	 * @param additionalTextPos
	 *            - Set the aditional text's position on the button.
	 */
	public void setAdditionalTextPos(KPoint additionalTextPos) {
		// A null position is ignored, so once a position is set it cannot be cleared here.
		if (additionalTextPos != null && !additionalTextPos.equals(this.additionalTextPos)) {
			this.additionalTextPos = additionalTextPos;
			repaint();
		}
	}

	/**
	 * Returns true if the background for the button is transparent.
	 * 
	 * @return boolean - Is transparent or not.
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * Set the background type for the button.
	 * 
	 * @param transparent
	 *            - is transparent push button
	 */
	public void setTransparent(boolean transparent) {
		if (transparent == this.transparent)
			return;
		this.transparent = transparent;
		// A transparent button gets NoBrush for all three states. Turning transparency off asks
		// the UI to install its default backgrounds again, so brushes set earlier by callers are
		// replaced.
		if (transparent) {
			setBackgroundBrush(QBrush.NoBrush);
			setPressedBackgroundBrush(QBrush.NoBrush);
			setDisabledBackgroundBrush(QBrush.NoBrush);
		} else {
			((KPushButtonUI) this.getComponentUI()).installBackgrounds(this);
		}
		repaint();
	}

	/**
	 * Set the brush of feedback background that shows when the button is pushed
	 * out.
	 * 
	 * @param feedbackBackgroundBrush
	 *            - is feedback background brush .
	 */
	public void setFeedbackBackgroundBrush(QBrush feedbackBackgroundBrush) {
		this.feedbackBackgroundBrush = feedbackBackgroundBrush;
		repaint();
	}

	/**
	 * Get the brush of feedback background that shows when the button is
	 * pushout.
	 * 
	 * @return QBrush.
	 */
	public QBrush getFeedbackBackgroundBrush() {
		return feedbackBackgroundBrush;
	}

	/**
	 * Returns true if the size of background for the button is fit to text. By
	 * setting this property,you can get a text fit button.
	 * 
	 * @return boolean.
	 */
	public boolean isFitToTextSize() {
		return fitToTextSize;
	}

	/**
	 * Set the size of background for the button is fit to text.
	 * 
	 * @param fitToTextSize
	 *            - is fit to text size.
	 */
	public void setFitToTextSize(boolean fitToTextSize) {
		if (fitToTextSize == this.fitToTextSize)
			return;
		this.fitToTextSize = fitToTextSize;
		if (!resizeRect())
			repaint();
	}

	/**
	 * Returns true if this button is vertical arrangement.
	 * 
	 * @return boolean - is vertical arrangement or not.
	 */
	public boolean isVerticalArrangement() {
		return verticalArrangement;
	}

	/**
	 * Changes the arrangement of this button to be vertical or horizontal.
	 * 
	 * @param verticalArrangement
	 *            - is vertical arrangement.
	 */
	public void setVerticalArrangement(boolean verticalArrangement) {
		if (verticalArrangement == this.verticalArrangement)
			return;
		this.verticalArrangement = verticalArrangement;
		if (!resizeRect())
			repaint();
	}

	/**
	 * Get the button's disabled icon.
	 * 
	 * @return QPixmap
	 */
	public QPixmap getDisabledIcon() {
		return disabledIcon;
	}

	/**
	 * Set the button's disabled icon.
	 * 
	 * @param disabledIcon
	 *            - Set the disabled icon.
	 */
	public void setDisabledIcon(QPixmap disabledIcon) {
		// A null disabled icon is always stored and repainted; equal non-null icons are skipped.
		if (disabledIcon != null && disabledIcon.equals(this.disabledIcon))
			return;
		this.disabledIcon = disabledIcon;
		repaint();
	}

	protected boolean setDisabledIcon0(QPixmap disabledIcon) {
		if (disabledIcon == this.disabledIcon
				|| (disabledIcon != null && disabledIcon.equals(this.disabledIcon)))
			return false;
		this.disabledIcon = disabledIcon;

		// A repaint is needed only if the disabled icon is currently on screen, that is, when the
		// button is visible and disabled.
		return this.isVisible() && !this.isEnabled();
	}

	/**
	 * Get the button's highlighted icon.
	 * 
	 * @return QPixmap
	 */
	public QPixmap getHighlightedIcon() {
		return highlightIcon;
	}

	/**
	 * Set the button's highlighted icon.
	 * 
	 * @param highlightIcon
	 *            - Set the highlighted icon.
	 */
	public void setHighlightedIcon(QPixmap highlightIcon) {
		if (highlightIcon != null && highlightIcon.equals(this.highlightIcon))
			return;
		this.highlightIcon = highlightIcon;
		repaint();
	}

	/**
	 * Set a button to be just a text button.
	 */
	public void setLinkButton(boolean isLinkButton) {
		if (isLinkButton == this.isLinkButton)
			return;
		this.isLinkButton = isLinkButton;
		repaint();
	}

	/**
	 * Returns true if this is a link button.
	 * 
	 * @return boolean
	 */
	public boolean isLinkButton() {
		return isLinkButton;
	}

	/**
	 * Returns true if kbutton also show contoled lock icon
	 * 
	 * @return boolean
	 */
	public boolean isShowLockIcon() {
		return showLockIcon;
	}

	/**
	 * Sets whether kbutton also shows the controlled lock icon
	 * 
	 * @param showLockIcon
	 */
	public void setShowLockIcon(boolean showLockIcon) {
		if (showLockIcon == this.showLockIcon)
			return;

		this.showLockIcon = showLockIcon;

		// Broker slot 1 lists the buttons that show a lock icon; a button is listed only while it
		// has a positive access level and the lock icon is on. setAccessLevel keeps the same rule.
		if (this.getAccessLevel() > 0 && showLockIcon) {
			KUpdateBroker.get().add(1, this);
		} else {
			KUpdateBroker.get().remove(1, this);
		}
		repaint();
	}

	/**
	 * Set function line colors for the enabled and disabled state of the
	 * KPushButton.
	 * 
	 * @param enabledColor
	 * @param disabledColor
	 */
	public void setFunctionLineColor(QColor enabledColor, QColor disabledColor) {
		// The call is skipped only when both colours are non-null and unchanged, so passing nulls
		// always repaints.
		if (enabledColor != null && enabledColor.equals(funLineEnabledColor)
				&& disabledColor != null
				&& disabledColor.equals(funLineDisabledColor))
			return;

		this.funLineEnabledColor = enabledColor;
		this.funLineDisabledColor = disabledColor;
		repaint();
	}

	/**
	 * Returns function line color for the current state of the KPushButton;
	 * falls back to the enabled color when no disabled color is set.
	 * 
	 * @return QColor - color of function line
	 */
	public QColor getFunctionLineColor() {
		return isEnabled() ? funLineEnabledColor
				: (funLineDisabledColor == null ? funLineEnabledColor
						: funLineDisabledColor);
	}

	/**
	 * Returns alignment to use the left, center, or right of button to align
	 * text and icon.
	 * 
	 * @return The horizontal alignment.
	 */
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Sets the button to use the left, center, or right of button to align text
	 * in its container.
	 * 
	 * @param horizontalAlignment
	 */
	public void setHorizontalAlignment(int horizontalAlignment) {
		if (horizontalAlignment == this.horizontalAlignment)
			return;
		this.horizontalAlignment = horizontalAlignment;
		repaint();
	}

	/**
	 * Returns alignment to use the top, center, or bottom of the component to
	 * align text and icon.
	 * 
	 * @return The vertical alignment.
	 */
	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Sets the button to use the top, center, or bottom of the component to
	 * align text and icon in its container.
	 * 
	 * @param verticalAlignment
	 */
	public void setVerticalAlignment(int verticalAlignment) {
		if (verticalAlignment == this.verticalAlignment)
			return;
		this.verticalAlignment = verticalAlignment;
		repaint();
	}

	/**
	 * Get insets for this button
	 */
	public KInsets getInsets() {
		return insets;
	}

	/**
	 * Set insets for this button
	 * 
	 * @param insets
	 */
	public void setInsets(KInsets insets) {
		if (insets != null && insets.equals(this.insets))
			return;
		this.insets = insets;
		if (!resizeRect())
			repaint();
	}

	public int getIconGap() {
		return iconGap;
	}

	/**
	 * Sets the gap of between icon and text
	 * 
	 * @param iconGap
	 *            - Set the iconGap.
	 */
	public void setIconGap(int iconGap) {
		if (iconGap == this.iconGap)
			return;
		this.iconGap = iconGap;
		if (!resizeRect())
			repaint();
	}

	public void setTextBaseline(int textBaseline) {
		this.textBaseline = textBaseline;
	}

	public int getTextBaseline() {
		return textBaseline;
	}

	/**
	 * Get the icon animation
	 * 
	 * @return KIconAnimation
	 */
	public KIconAnimation getIconAnimation() {
		return iconAnimation;
	}

	/**
	 * Set the icon animation
	 * 
	 * @param iconAnimation
	 *            - the animation to attach; the previous one is detached from
	 *            this button.
	 */
	public void setIconAnimation(KIconAnimation iconAnimation) {
		// The old animation is detached only after the equality check, so passing the same
		// animation again keeps it on this button; passing null only detaches it, with no repaint.
		if (iconAnimation != null && iconAnimation.equals(this.iconAnimation))
			return;
		if (this.iconAnimation != null) {
			this.iconAnimation.setKComponent(null);
		}
		this.iconAnimation = iconAnimation;
		if (iconAnimation != null) {
			iconAnimation.setKComponent(this);
			repaint();
		}
	}

	/**
	 * Get pressedFont
	 * 
	 * @return QFont
	 */
	public QFont getPressedFont() {
		return pressedFont;
	}

	/**
	 * Set the pressed font
	 * 
	 * @param pressedFont
	 *            - The pressed font will shown on the KPushButton when press
	 *            the KPushButton by default.
	 */
	public void setPressedFont(QFont pressedFont) {
		if (pressedFont != null && pressedFont.equals(this.pressedFont))
			return;
		// The old metrics object is disposed before it is replaced, so it must not be held
		// elsewhere. A null font still creates new metrics from null.
		if (pressedFontMetrics != null)
			pressedFontMetrics.dispose();
		this.pressedFont = pressedFont;
		this.pressedFontMetrics = new QFontMetricsF(pressedFont);
		repaint();
	}

	/**
	 * Get pressedFontMetrics
	 * 
	 * @return QFontMetricsF
	 */
	public QFontMetricsF getPressedFontMetrics() {
		return pressedFontMetrics;
	}

	/**
	 * The pressed font and its metrics apply while the button is highlighted or held, and only
	 * when a pressed font has been set.
	 */
	public QFont getActualFont() {
		return (isHighlighted() || isHighlightedPressed())
				&& pressedFont != null ? pressedFont : getFont();
	}

	public QFontMetricsF getActualFontMetrics() {
		return (isHighlighted() || isHighlightedPressed())
				&& pressedFontMetrics != null ? pressedFontMetrics
				: getFontMetrics();
	}

	/**
	 * Native resources owned by the button are released before the superclass releases the item
	 * itself.
	 */
	protected void release() {
		if (iconAnimation != null) {
			iconAnimation.dispose();
		}
		if (longPressTimer != null) {
			longPressTimer.dispose();
		}
		if (shadow != null) {
			shadow.dispose();
			shadow = null;
		}
		super.release();
	}

	public void setAccessLevel(int accessLevelmax) {
		super.setAccessLevel(accessLevelmax);
		if (accessLevelmax > 0 && showLockIcon) {
			KUpdateBroker.get().add(1, this);
		} else {
			KUpdateBroker.get().remove(1, this);
		}
	}

	/**
	 * A highlighted button with no action listeners returns false; in every other case this
	 * returns true.
	 */
	public boolean playTickAt(int mouseFlag, int keymodifier) {
		if (isHighlighted()) {
			if (actionListeners == null || actionListeners.isEmpty()) {
				return false;
			}
		}

		return true;
	}
}
