package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KToggleButtonUI;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

/**
 * The KToggleButton extends the KPushButton to add specific press states.
 * Further to the default KPushButton attributes (icon, text, and font, etc) a
 * toggle state has its own icon and text. When a toggle button is
 * pressed, it stays in press style until pressed again or toggled
 * programmatically.
 *
 */
public class KToggleButton extends KPushButton {

	/**
	 * Created lazily by getComponentUI.
	 */
	private KToggleButtonUI uiComp;
	private String toggleText;
	private QPixmap toggleIcon;
	private QPixmap toggleDisabledIcon;
	private boolean checked;
	// manual mode disables toggling the button on mouse events
	private boolean isManualMode;
	// toggle on press rather than on release
	private boolean activateOnRisingEdge = true;

	/**
	 * Construct a KToggleButton with the default properties and a text label.
	 * 
	 * @param text The text to be rendered on the button.
	 */
	public KToggleButton(String text) {
		this(text, null, null, null, true);
	}

	/**
	 * Construct a KToggleButton with the default properties, a text label and
	 * an icon.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param icon The image to be rendered on the button.
	 */
	public KToggleButton(String text, QPixmap icon) {
		this(text, null, icon, null, true);
	}

	/**
	 * Construct a KToggleButton with a text label, an icon and an label for the
	 * toggled state and an icon for the toggled state.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param toggleText The text to be rendered on the button when toggled
	 * @param icon The image to be rendered on the button.
	 * @param toggleIcon The image to be rendered on the button when toggled
	 */
	public KToggleButton(String text, String toggleText, QPixmap icon, QPixmap toggleIcon) {
		this(text, toggleText, icon, toggleIcon, true);
	}

	/**
	 * Construct a KToggleButton with the default properties and a text label.
	 * The parameter <code>transparent</code> determines the
	 * transparency of the back ground of the button. true implies than
	 * background of the button will be transparent otherwise opaque.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param transparent The button background set to transparent or
	 *            not.
	 */
	public KToggleButton(String text, boolean transparent) {
		this(text, null, null, null, transparent);
	}

	/**
	 * Construct a KToggleButton with the default properties, a text label and
	 * an icon. The parameter <code>transparent</code> determines the
	 * transparency of the back ground of the button. true implies than
	 * background of the button will be transparent otherwise opaque.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param icon The image to be rendered on the button.
	 * @param transparent The button background set to transparent or
	 *            not.
	 */
	public KToggleButton(String text, QPixmap icon, boolean transparent) {
		this(text, null, icon, null, transparent);
	}

	/**
	 * Construct a KToggleButton with a text label and an icon.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param icon The image to be rendered on the button.
	 * @param transparent The button background set to transparent or
	 *            not.
	 * @param standalone passed to the KPushButton constructor
	 */
	public KToggleButton(String text, QPixmap icon, boolean transparent,
			boolean standalone) {
		this(text, null, icon, null, transparent, standalone);
	}

	/**
	 * Construct a KToggleButton with the default properties, a text label and
	 * an icon. The parameter <code>transparent</code> determines the
	 * transparency of the back ground of the button. true implies than
	 * background of the button will be transparent otherwise opaque. Further to
	 * the default KPushButton attributes a toggle state has its own icon and
	 * text.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param toggleText The text to be rendered on the button when toggled
	 * @param icon The image to be rendered on the button.
	 * @param toggleIcon The image to be rendered on the button when toggled
	 * @param transparent The button background set to transparent or
	 *            not.
	 */
	public KToggleButton(String text, String toggleText, QPixmap icon, QPixmap toggleIcon,
			boolean transparent) {
		this(text, toggleText, icon, toggleIcon, transparent, false);
	}

	/**
	 * Construct a KToggleButton with the default properties, a text label and
	 * an icon. The parameter <code>transparent</code> determines the
	 * transparency of the back ground of the button. true implies than
	 * background of the button will be transparent otherwise opaque. Further to
	 * the default KPushButton attributes a toggle state has its own icon and
	 * text.
	 * 
	 * @param text The text to be rendered on the button.
	 * @param toggleText The text to be rendered on the button when toggled
	 * @param icon The image to be rendered on the button.
	 * @param toggleIcon The image to be rendered on the button when toggled
	 * @param transparent The button background set to transparent or
	 *            not.
	 * @param standalone passed to the KPushButton constructor
	 */
	public KToggleButton(String text, String toggleText, QPixmap icon, QPixmap toggleIcon,
			boolean transparent, boolean standalone) {
		super(text, icon, transparent, standalone);
		this.toggleText = toggleText;
		// A null toggle icon leaves the field untouched.
		if (toggleIcon != null)
			this.toggleIcon = toggleIcon;
	}

	/** {@inheritDoc} */
	public KComponentUI getComponentUI() {
		if (uiComp == null)
			uiComp = new KToggleButtonUI();
		return uiComp;
	}

	/**
	 * @return true if the button is toggled
	 */
	public boolean isToggled() {
		return checked;
	}

	/**
	 * Toggle the state of this component if the given state is different than
	 *         the current state of the component.
	 */
	public void setToggled(boolean toggled) {
		// Only a real change re-renders, so repeated calls cost nothing.
		if (checked == toggled)
			return;
		checked = toggled;
		if (toggled)
			renderPressStyle();
		else
			renderReleaseStyle();
		repaint();
	}

	/** Override to execute access level check. {@inheritDoc} */
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {

			// Access Control
			if (!hasAccessLevel() && !skipAccessLevel()) {
				AccessControl.checkAccess(getAccessLevel(), new AccessControlRunnable() {
					public void safeRun() {
						// Access is rechecked because checkAccess may run this without granting
						// the level.
						if (!hasAccessLevel())
							return;
						mousePressEvent(null, QEvent.Type.GraphicsSceneMousePress);
						mouseReleaseEvent(null, QEvent.Type.GraphicsSceneMouseRelease);
					}

					public void noAccess() {
					}
				});
				return;
			}
			// Handle the press ONLY IF the component has access
			mousePressEvent(event, event.type());
		} catch (Throwable ex) {
			Logger.error("Exception in mousePressEvent: " + this, ex);
			if(KUtils.isDebugOn())
				ex.printStackTrace();
		}
	}

	/**
	 * Shared by real events and the replayed access path, where event is null.
	 */
	final void mousePressEvent(QGraphicsSceneMouseEvent event, QEvent.Type type) {
		super.isMousePressed = true;
		setHighlighted(true, type);
		// In manual or falling-edge mode the press only shows the pressed style; otherwise the
		// toggle happens here.
		if (isManualMode || !activateOnRisingEdge) {
			// Change Style
			renderPressStyle();
			repaint();
		} else
			setToggledOnMouseEvent(event);

		// Notify KActionListeners
		fireRisingEdgeListeners(5, event);

		// Launch MouseLongpress timer
		if (!isManualMode)
			triggerLongPress(true);

		KUtils.refQObject(event);
	}

	/** Override to execute access level check. {@inheritDoc} */
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {

			// Access Control
			if (!hasAccessLevel() && !skipAccessLevel())
				return;

			// Check isDisposed
			if (isDisposed())
				return;

			// Handle the release ONLY IF the component has access
			mouseReleaseEvent(event, event.type());

			KUtils.refQObject(event);
		} catch (Throwable ex) {
			Logger.error("Exception in mouseReleaseEvent: " + this, ex);
			if(KUtils.isDebugOn())
				ex.printStackTrace();
		}
	}

	final void mouseReleaseEvent(QGraphicsSceneMouseEvent event, QEvent.Type type) {
		super.isMousePressed = false;
		setHighlighted(false, type);

		// Mirror of the press: only falling-edge automatic mode toggles on release; other modes
		// restore the style matching the toggled state.
		if (isManualMode || activateOnRisingEdge) {
			// Change Style
			if (isToggled())
				renderPressStyle();
			else
				renderReleaseStyle();
			repaint();
		} else
			setToggledOnMouseEvent(event);
		// Stop mouseLongPress timer
		if (!isManualMode)
			triggerLongPress(false);
		// Notify KActionListener
		if (isMouseLongPressed())
			fireReleasedLongListeners(5);
		else
			fireReleasedShortListeners(5);
		setMouseLongPressed(false);
	}

	void setToggledOnMouseEvent(QGraphicsSceneMouseEvent event) {
		setToggled(!isToggled());
	}

	/** {@inheritDoc} */
	public boolean isHighlighted() {
		return isHighlightedPressed() || super.isHighlighted();
	}

	/**
	 * @return The icon displayed when the button is toggled
	 */
	public QPixmap getToggleIcon() {
		return toggleIcon;
	}

	/**
	 * Apply a given toggled icon state to the component.
	 * 
	 * @param icon frame 0 of the multi part image is applied as a toggled
	 *            icon; the frame 2 is applied as a toggled disabled icon.
	 * @see #setToggleIcon(QPixmap)
	 */
	public void setToggleIcon(KMultipartImage icon) {
		if (icon != null) {
			setToggleIcon(icon.getFrame(0));
			if (2 < icon.frameCount())
				setToggleDisabledIcon(icon.getFrame(2));
		}
	}

	/**
	 * Sets the icon displayed when the button is toggled
	 * 
	 * @param newValue the icon when toggled
	 */
	public void setToggleIcon(final QPixmap newValue) {
		// Setting null always proceeds, even when already null.
		if (newValue != null && newValue.equals(toggleIcon))
			return; // same icon
		toggleIcon = newValue;
		// When resizeRect returns true no separate repaint is issued.
		if (resizeRect())
			return;
		repaint();
	}

	/**
	 * @return The icon displayed when the button is toggled and disabled
	 */
	public QPixmap getToggleDisabledIcon() {
		return toggleDisabledIcon;
	}

	/**
	 * Sets the icon displayed when the button is toggled and disabled
	 * 
	 * @param newValue the icon when toggled and disabled
	 */
	public void setToggleDisabledIcon(final QPixmap newValue) {
		if (newValue != null && newValue.equals(toggleDisabledIcon))
			return; // same icon
		toggleDisabledIcon = newValue;
		if (resizeRect())
			return;
		repaint();
	}

	/**
	 * @return The toggled text
	 */
	public String getToggleText() {
		return toggleText;
	}

	/**
	 * Apply a toggled state text to the given KToggleButton
	 * 
	 * @param newValue the text when toggled
	 */
	public void setToggleText(final String newValue) {
		if (newValue != null && newValue.equals(toggleText))
			return; // same text
		toggleText = newValue;
		if (resizeRect())
			return;
		repaint();
	}

	/** {@inheritDoc} */
	public QFont getActualFont() {
		// The pressed font applies while highlighted or toggled, falling back to the normal font
		// when unset.
		if ((isHighlighted() || isToggled()) && getPressedFont() != null)
			return getPressedFont();
		return getFont();
	}

	/** {@inheritDoc} */
	public QFontMetricsF getActualFontMetrics() {
		if ((isHighlighted() || isToggled()) && getPressedFontMetrics() != null)
			return getPressedFontMetrics();
		return getFontMetrics();
	}

	/**
	 * Sets the manual mode to true of false. If manual mode, the button will
	 * not change state on press, but need to be toggled programmatically.
	 * 
	 * @param isManualMode the manual mode
	 * @see #isManualMode()
	 */
	public void setManualMode(boolean isManualMode) {
		this.isManualMode = isManualMode;
	}

	/**
	 * Returns true if the button is manually toggled, false if the button
	 * automatically changes state on pressing, false by default.
	 * 
	 * @return the manual mode
	 * @see #setManualMode(boolean)
	 */
	public boolean isManualMode() {
		return isManualMode;
	}

	/**
	 * Sets whether this button activates on rising edge or falling edge,
	 * default is to activate on rising edge. Ignored if button is in manual
	 * mode.
	 * 
	 * @param activateOnRisingEdge activates on rising edge
	 * @see #setManualMode(boolean)
	 * @see #isActivateOnRisingEdge()
	 */
	public void setActivateOnRisingEdge(boolean activateOnRisingEdge) {
		this.activateOnRisingEdge = activateOnRisingEdge;
	}

	/**
	 * Returns whether this button activates on rising edge or falling edge,
	 * default is to activate on rising edge.
	 * 
	 * @return activates on rising edge
	 * @see #setActivateOnRisingEdge(boolean)
	 */
	public boolean isActivateOnRisingEdge() {
		return activateOnRisingEdge;
	}

}
