/*
 * A control frame that keeps its parent's slider hidden while closed and adds an expand button
 * along its right edge. Clicking that button asks an ExpandableDialog to open or close the frame.
 * The dialog drives animateComponent, which swaps the main button for the slider, widens the frame
 * and moves the expand button and the state display. handleComponentOpened and
 * handleComponentClosed then flip isOpen and the button icon. isOpen and stateDisplayRight are
 * shared by the click handler, the animation and these callbacks.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.ExpandableDialog;
import com.zennotec.cp.app.gui.dialogs.KExpandable;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

/**
 * Control frame with an expand button that opens a slider.
 */
public class KPushButton3 extends KDimmerControl2 implements KExpandable {

	private static final int Z_RIGHT_PANEL = 4;
	
	// The expanded control frame size
	private final QSizeF CF_SIZE_2 = GUIConstants.getControlFrameSize(1, 2);
	
	/**
	 * Width of the expand strip: 44 px when is9Inch, otherwise 62 px.
	 */
	private final int EXPAND_WIDTH = is9Inch ? 44 : 62;
	private final int EXPAND_BOTTOM = is9Inch ? 15 : 23;
	/**
	 * The top inset is the frame height minus the function line, the bottom margin and the small
	 * icon size. With bottom alignment this puts the icon EXPAND_BOTTOM above the bottom edge.
	 */
	private final KInsets EXPAND_BUTTON_INSETS = new KInsets(CF_HEIGHT - FUNCTION_LINE_HEIGHT - EXPAND_BOTTOM - BUTTON_ICON_SIZE_SMALL, 0, EXPAND_BOTTOM, 0);
	private final int SLIDER_LEFT = is9Inch ? 19 : 22;
	private final int SLIDER_LEFT_RIGHT = SLIDER_LEFT + SLIDER_LEFT;
	/**
	 * Right offset of the state display while the frame is expanded; the closed value is -2.
	 */
	private final int STATUS_PANEL_RIGHT = EXPAND_WIDTH + SLIDER_LEFT + 2 + BUTTON_ICON_SIZE / 2 - STATE_INSETS.right;

	/**
	 * Field initializers run after the super constructor, so getWidth() already holds the
	 * one-column frame width; the closed main area is that width minus the expand strip.
	 */
	private final int widthClosed = (int) getWidth() - EXPAND_WIDTH;
	
	protected KPushButton expand;
	private boolean isOpen;
	private KMultipartImage iconExpand, iconClosed;
	private ExpandableDialog dialog;
	
	public KPushButton3(int numCols, boolean iconAnimation) {
		// numCols is ignored: the frame is always built with one column.
		super(1, iconAnimation);

		headline.setWidth(widthClosed);
		
		slider.setVisible(false);
		// The slider width leaves SLIDER_LEFT on both sides plus 2 px; animateComponent repeats
		// this formula for the growing width.
		slider.setBounds(SLIDER_LEFT, SLIDER_TOP, widthClosed - SLIDER_LEFT_RIGHT - 2, SLIDER_HEIGHT);
		slider.setAccessLevel(getAccessLevel());
		add(slider);
		
		// The function line only takes space when it has a colour.
		int functionLineHeight = (getFunctionLineColor() != null ? getFunctionLineHeight() : 0);		
		int height = (int) getHeight() - functionLineHeight;

		// create the expand/close 'button'
		expand = new KPushButton((String) null, false);
		isOpen = false;
		// isOpen is already false, so the expand icon is shown at once, while setCloseIcon only
		// stores its image; expand must exist before either call.
		setExpandIcon(KSkinManager.getImage("03", "070"));
		setCloseIcon(KSkinManager.getImage("03", "071"));
		
		// add the expand/close 'button'
		expand.setZValue(Z_RIGHT_PANEL);
		add(expand);
		
		// re-order z
		remove(stateDisplay);
		// Removing and re-adding stateDisplay puts it after the expand button in the child order.
		add(stateDisplay);
		
		expand.setInsets(EXPAND_BUTTON_INSETS);
		expand.setVerticalAlignment(ALIGNMENT_BOTTOM);
		expand.setPressedBackgroundBrush(this.getPressedBackgroundBrush());
		expand.setAccessLevel(getAccessLevel());
		
		// set size and bounds of the 'button'
		expand.setBounds(widthClosed, functionLineHeight, EXPAND_WIDTH, height);
		expand.setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame", "Function Area Background", 0, 0, 0, height)));
		expand.setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame", "Disabled Function Area Background", 0, 0, 0, height)));
	
		// This is the closed-state right offset; expandControlFrame replaces it and
		// handleComponentClosed restores it.
		stateDisplayRight = -2;
	}
	
	/**
	 * The pixel width gained on expanding, which is also the opacity divisor in animateComponent.
	 */
	public int getMaxAnimationFrames() {
		return (int) (CF_SIZE_2.width() - CF_SIZE.width());
	}

	protected void renderPressStyle(KComponent button) {
		if (button != expand) {
			super.renderPressStyle(button);
		}
	}
	
	protected void renderReleaseStyle(KComponent button) {
		if (button != expand) {
			super.renderReleaseStyle(button);
		}
	}
	
	public void setPressedBackground(QColor colour) {
		super.setPressedBackground(colour);
		if ((expand != null) && (colour != null)) {
			expand.setPressedBackground(colour);
		}
	}
	
	/**
	 * Null checks cover calls made before the fields are set, and after release has cleared
	 * expand.
	 */
	public void setAccessLevel(int level) {
		if (level != getAccessLevel()) {
			super.setAccessLevel(level);
			if (expand != null) {
				expand.setAccessLevel(level);
			}
			if (slider != null) {
				slider.setAccessLevel(level);
			}
		}
	}
	
	public QLine getSeparator() {
		int x = (int) getWidth() - EXPAND_WIDTH - 2;
		return new QLine(x, getFunctionLineHeight(), x,(int) getHeight());
	}
	
	public void setExpandIcon(KMultipartImage icon) {
		this.iconExpand = icon;
		if (! isOpen) {
			expand.setIcon(icon);
		}
	}

	public void setCloseIcon(KMultipartImage icon) {
		this.iconClosed = icon;
		if (isOpen) {
			expand.setIcon(icon);
		}
	}
	
	protected void addTouchButtons() {
		addTouchComponent(button);
	}

	public int getType() {
		return 2;
	}

	/**
	 * Clicks on expand with action 2 or 3 toggle the frame, but are ignored while the dialog
	 * animates; returning null stops the event there. Every other source also resets the dialog's
	 * inactivity timer.
	 */
	protected KAction mapActionEvent(int action, KAction event) {
		Object source = event.getSource();
		if (source == expand) {
			if ((action == 3) || (action == 2)) {
				if ((dialog == null) || (! dialog.isAnimationRunning())) {
					if (isOpen) {
						closeControlFrame();
					} else {
						expandControlFrame();
					}
				}
			}
			return null;

		} else {
			resetInactivityTimer();
			return super.mapActionEvent(action, event);
		}
	}

	public QRectF getMainButtonBounds() {
		if (isPopupOpen()) {
			return null;
		} else {
			QRectF r = super.getMainButtonBounds();
			// Trimming the bounds to widthClosed leaves the expand strip out of the main button
			// area.
			r.setWidth(widthClosed);
			return r;
		}
	}
	
	public QRectF getRightButtonBounds() {
		return expand.getBounds();
	}

	public QPixmap getRightButtonIcon() {
		return KControlFrame.getButtonIcon(expand);
	}
	
	public boolean isPopupOpen() {
		return slider.isVisible();
	}
	
	public QRectF getSliderBounds() {
		return (isPopupOpen() ? slider.getBounds() : null);
	}
	
	public void expandControlFrame() {
		// re-position the state display panel
		stateDisplayRight = STATUS_PANEL_RIGHT;
		
		if ((dialog == null) || (dialog.isDisposed())) {
			dialog = new ExpandableDialog(this, 1);
		}
		// The dialog is reused unless it has been disposed. Its target right edge is the scene x
		// of the last column's frame location plus one frame width.
		QPointF location = GUIConstants.getControlFrameLocation(0, GUIConstants.getLastControlFrameColumn());
		double x = location.x();
		double y = location.y();
		x = getParent().mapToScene(x, y).x();
		int rightX = (int) (x + CF_SIZE.width());
		dialog.expandComponent(rightX);
	}
	
	void closeControlFrame() {
		if (dialog != null) {
			dialog.closeComponent();
		}
	}
	
	/**
	 * At planeOffset 0, width = widthClosed + EXPAND_WIDTH, which is the original width, and
	 * opacity is 0. For example, with EXPAND_WIDTH 62 and SLIDER_LEFT 22, the slider width becomes
	 * widthClosed + planeOffset - 46.
	 */
	public int animateComponent(int planeOffset) {
		if (planeOffset == 0) {
			button.setVisible(true);
			slider.setVisible(false);
		} else {
			button.setVisible(false);
			slider.setVisible(true);
		}
		
		// determine the opacity factor
		double opacity = (double) planeOffset / (getMaxAnimationFrames());
		
		// increase the width of this control frame
		int width = widthClosed + planeOffset;
		width += EXPAND_WIDTH;
		
		// increase the width and opacity of the slider
		slider.setWidth(width - EXPAND_WIDTH - SLIDER_LEFT_RIGHT - 2);
		slider.setOpacity(opacity);
		
		// reposition the 'expand' button
		expand.setPositionX(width - EXPAND_WIDTH);
		
		// reposition the 'state display' -- and ensure repainting
		setStateDisplayX(width - stateDisplay.getWidth() - stateDisplayRight);
		
		return width;
	}

	private void setStateDisplayX(double x) {
		stateDisplay.setPositionX(x);
		double w = x;
		// The headline is as wide as the state display's x, clamped to at least 1 when x is near
		// zero or negative.
		if (w < 0.001) w = 1;
		if (w != headline.getWidth()) {
			headline.setWidth(w);
		}
	}
	
	public void handleComponentOpened() {
		isOpen = true;
		expand.setIcon(iconClosed);
	}

	public void handleComponentOpening() {
		
	}
	
	public void handleComponentClosing() {
		
	}
	
	public void handleComponentClosed() {
		isOpen = false;
		expand.setIcon(iconExpand);
		
		// restore the state display's x position
		stateDisplayRight = -2;
		// The state display sits flush with the current right edge; this call does not use
		// stateDisplayRight.
		setStateDisplayX(getWidth() - stateDisplay.getWidth());
	}
	
	private void resetInactivityTimer() {
		if (dialog != null) {
			dialog.resetInactivityTimer();
		}
	}
	
	protected void release() {
		// release data
		expand = null;
		iconExpand = null;
		iconClosed = null;
		
		// destroy sub-components/objects
		if (dialog != null) {
			// The dialog is destroyed before super.release.
			dialog.destroy();
			dialog = null;
		}
		
		// call super
		super.release();
	}
	
}
