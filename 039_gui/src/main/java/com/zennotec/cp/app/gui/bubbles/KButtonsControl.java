/*
 * Splits one control into buttonsNumber equal-width horizontal segments, each holding an icon, an
 * optional disabled icon, flag bits for colour and disabled state, and an optional animation.
 * Mouse press and release find the enabled segment under the pointer, store it in selectedButton,
 * and only then pass the event to the base switch. Every event is accepted whether or not it hits
 * an enabled segment. The action listener set up in the constructor reports selectedButton to the
 * button listeners.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KButtonsControlUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

public class KButtonsControl extends KAbstractSwitch {
	public static final int COLOR_DEFAULT = 0x00;

	public static final int COLOR_RED = 0x02;

	public static final int COLOR_GREEN = 0x04;

	public static final int DISABLED = 0x8;

	private KButtonsControlUI compUI;

	private final int buttonsNumber;

	private final QRect[] buttonsBounds;

	private final KPoint[] buttonsIconsLocations;

	private final QSize[] buttonsIconsSizes;

	private final QPixmap[] buttonsIcons;

	private final QPixmap[] buttonsDisabledIcons;

	private final KIconAnimation[] buttonsAnimations;

	/**
	 * Per-button bit mask: at most one colour bit (COLOR_RED or COLOR_GREEN) plus DISABLED; 0
	 * means the default colour and enabled.
	 */
	private final int[] buttonsFlags;

	/**
	 * Stays -1 until a press or release lands on an enabled button.
	 */
	private int selectedButton;

	private int bubbleWidth;

	private boolean showSelection;

	public KButtonsControl(int buttonsNumber) {
		this(buttonsNumber, -1);
	}

	public KButtonsControl(int buttonsNumber, int bubbleWidth) {
		this(buttonsNumber, bubbleWidth, false);
	}

	public KButtonsControl(int buttonsNumber, int bubbleWidth,
			boolean showSelection) {

		if (buttonsNumber < 2)
			throw new IllegalArgumentException();

		// compUI is assigned only by getComponentUI, which reads bubbleWidth, so these fields are
		// set before super.init(), and compUI is read after it.
		this.bubbleWidth = bubbleWidth;
		this.selectedButton = -1;
		this.buttonsNumber = buttonsNumber;
		this.buttonsBounds = new QRect[buttonsNumber];
		this.buttonsIcons = new QPixmap[buttonsNumber];
		this.buttonsIconsLocations = new KPoint[buttonsNumber];
		this.buttonsIconsSizes = new QSize[buttonsNumber];
		this.buttonsDisabledIcons = new QPixmap[buttonsNumber];
		this.buttonsFlags = new int[buttonsNumber];
		this.buttonsAnimations = new KIconAnimation[buttonsNumber];
		this.showSelection = showSelection;

		super.init();

		int[] controlSize = compUI.getControlSize();
		// Integer division drops any remainder: 301 pixels across 4 buttons gives 75 each, leaving
		// 1 pixel unused.
		int width = controlSize[0] / buttonsNumber;
		int height = controlSize[1];

		for (int i = 0; i < buttonsNumber; i++) {
			buttonsBounds[i] = new QRect(compUI.X + width * i, compUI.Y, width,
					height);
		}

		// Listeners receive the segment index rather than the action.
		setKActionListener(new KActionAdapter() {

			public void risingEdge(KAction action) {
				fireRisingEdgeListeners(selectedButton);
			}

			public void releasedShort(KAction action) {
				fireReleasedShortListeners(selectedButton);
			}

			// A long release is reported through the short-release listeners.
			public void releasedLong(KAction action) {
				fireReleasedShortListeners(selectedButton);
			}

		});
	}

	/**
	 * This is empty, so an init() call on this object does nothing.
	 */
	public void init() {
		// initialization is done in the constructor
	}

	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			final QPointF point = event.pos();
			final int x = (int) point.x();
			final int y = (int) point.y();

			boolean forward = false;
			// The first enabled segment containing the point wins. A hit on a disabled segment is
			// not forwarded and leaves selectedButton unchanged.
			for (int i = 0; i < buttonsNumber; i++) {
				if (buttonsBounds[i].contains(x, y) && isButtonEnabled(i)) {
					forward = true;
					selectedButton = i;
					break;
				}
			}
			event.accept(); // block other controls
			if (!forward)
				return;
			super.mousePressEvent(event);
			KUtils.refQObject(event);
		} catch (Throwable e) {
			// Any Throwable is logged here and not rethrown.
			Logger.error("Exception in " + "mousePressEvent" + ": " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			final QPointF point = event.pos();
			final int x = (int) point.x();
			final int y = (int) point.y();

			boolean forward = false;
			// Release hit-tests again, so selectedButton can change between press and release.
			for (int i = 0; i < buttonsNumber; i++) {
				if (buttonsBounds[i].contains(x, y) && isButtonEnabled(i)) {
					forward = true;
					selectedButton = i;
					break;
				}
			}
			event.accept(); // block other controls
			if (!forward)
				return;
			super.mouseReleaseEvent(event);
			KUtils.refQObject(event);
		} catch (Throwable e) {
			Logger.error("Exception in " + "mouseReleaseEvent" + ": " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	public void setButton(int index, QPixmap icon, int colorIndex) {
		setButton(index, icon);
		setButtonColor(index, colorIndex);
	}

	public void setButton(int index, QPixmap icon, QPixmap disabledIcon,
			int colorIndex) {
		setButton(index, icon, disabledIcon);
		setButtonColor(index, colorIndex);
	}

	public void setButton(int index, QPixmap icon) {
		setButton(index, icon, null);
	}

	/**
	 * A null argument keeps the stored icon, and a repaint happens only when equals reports a
	 * change.
	 */
	public void setButton(int index, QPixmap icon, QPixmap disabledIcon) {
		boolean repaint = false;

		if (icon != null && !icon.equals(buttonsIcons[index])) {
			buttonsIcons[index] = icon;
			repaint = true;
		}

		if (disabledIcon != null
				&& !disabledIcon.equals(buttonsDisabledIcons[index])) {
			buttonsDisabledIcons[index] = disabledIcon;
			repaint = true;
		}

		if (repaint)
			repaint();
	}

	public QPixmap getButtonIcon(int buttonIndex) {
		// The disabled icon is used only when the button is disabled and a disabled icon was set.
		return !isButtonEnabled(buttonIndex)
				&& buttonsDisabledIcons[buttonIndex] != null ? buttonsDisabledIcons[buttonIndex]
				: buttonsIcons[buttonIndex];
	}

	public void setButtonColor(int buttonIndex, int colorIndex) {
		// If the colour bit is already set, nothing happens; COLOR_DEFAULT always passes, because
		// x & 0 is 0. XOR clears the current colour bit and OR adds the new one. For example,
		// flags 0x0C (GREEN|DISABLED) set to RED go 0x0C to 0x08 to 0x0A.
		if ((buttonsFlags[buttonIndex] & colorIndex) == 0) {
			buttonsFlags[buttonIndex] ^= getButtonColor(buttonIndex);
			buttonsFlags[buttonIndex] |= colorIndex;
			repaint();
		}
	}

	public int getButtonColor(int buttonIndex) {
		// Red takes precedence if both colour bits were ever set.
		if ((buttonsFlags[buttonIndex] & COLOR_RED) != 0)
			return COLOR_RED;
		if ((buttonsFlags[buttonIndex] & COLOR_GREEN) != 0)
			return COLOR_GREEN;
		return COLOR_DEFAULT;
	}

	public void setButtonAnimation(int index, KIconAnimation animation) {
		// Setting the same animation again, or null when no animation is set, returns early; a
		// replaced animation is detached from this component.
		if (buttonsAnimations[index] != null) {
			if (buttonsAnimations[index].equals(animation))
				return;
			buttonsAnimations[index].setKComponent(null);
		} else {
			if (animation == null)
				return;
		}

		if (animation != null) {
			// The animation is placed over the whole button rectangle.
			animation.setIconBounds(new QRectF(buttonsBounds[index]));
			animation.setKComponent(this);
		}
		buttonsAnimations[index] = animation;
	}

	public KIconAnimation getButtonAnimation(int index) {
		return buttonsAnimations[index];
	}

	public void setButtonEnabled(int buttonIndex, boolean isEnabled) {
		if (isEnabled != isButtonEnabled(buttonIndex)) {
			// The XOR flips only DISABLED, and only when the requested state differs.
			buttonsFlags[buttonIndex] ^= DISABLED;
			repaint();
		}
	}

	public boolean isButtonEnabled(int buttonIndex) {
		return (buttonsFlags[buttonIndex] & DISABLED) == 0;
	}

	public void setButtonIconLocation(int buttonIndex, KPoint location) {
		buttonsIconsLocations[buttonIndex] = location;
		repaint();
	}

	public KPoint getButtonsIconsLocation(int buttonIndex) {
		return buttonsIconsLocations[buttonIndex];
	}

	public void setButtonIconSize(int buttonIndex, QSize size) {
		buttonsIconsSizes[buttonIndex] = size;
		repaint();
	}

	public QSize getButtonsIconsSize(int buttonIndex) {
		return buttonsIconsSizes[buttonIndex];
	}

	public int getSelectedButton() {
		return selectedButton;
	}

	public void setSelectedButton(int buttonIndex) {
		if (selectedButton != buttonIndex) {
			selectedButton = buttonIndex;
			repaint();
		}
	}

	public boolean isShowSelection() {
		return showSelection;
	}

	public int getButtonsNumber() {
		return buttonsNumber;
	}

	public QRect[] getButtonsBounds() {
		return buttonsBounds;
	}

	public KComponentUI getComponentUI() {
		if (compUI == null) {
			// The UI is created lazily; a bubbleWidth of -1 selects the default UI constructor.
			if (bubbleWidth != -1)
				compUI = new KButtonsControlUI(bubbleWidth);
			else
				compUI = new KButtonsControlUI();
		}
		return compUI;
	}

	protected void release() {
		super.release();

		// After the base release, each animation is disposed and its slot cleared.
		for (int i = 0; i < buttonsAnimations.length; i++) {
			if (buttonsAnimations[i] != null) {
				buttonsAnimations[i].dispose();
				buttonsAnimations[i] = null;
			}
		}
	}
}
