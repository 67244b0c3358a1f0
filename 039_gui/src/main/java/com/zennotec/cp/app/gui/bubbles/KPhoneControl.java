/*
 * Shows a three-button phone control with two text lines, where the buttons are the call, video
 * and minimize images from the skin manager. Each button's enabled state and color live as bit
 * flags in one int per button: 2 and 4 are the colors and 8 means disabled. A mouse press picks
 * the first enabled button whose bounds contain the point and stores its index in selectedButton.
 * The action listener set up in the constructor then passes that index to the rising-edge and
 * release listeners.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KPhoneControlUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

/**
 * Displays the phone control dialog widget - Call and Video buttons available to user, 
 * plus a Minimize button.
 */
public class KPhoneControl extends KAbstractSwitch {

	public final KMultipartImage CALL_IMAGE = KSkinManager.getImage("06", "024");
	public final KMultipartImage VIDEO_IMAGE = KSkinManager.getImage("05", "104");
	public final KMultipartImage MINIMIZE_IMAGE = KSkinManager.getImage("05", "103");

    /**
     * Index of the button chosen by the last accepted press, or -1 before any press. A press
     * outside every enabled button leaves it unchanged.
     */
    private int selectedButton = -1;

	private QRect[] buttonsBounds;
    private QPixmap[] buttonsIcons = new QPixmap[3];
    private QPixmap[] buttonsDisabledIcons = new QPixmap[3];
    private int[] buttonsFlags = new int[3];

	private final String[] textLines = new String[2];

    private KPhoneControlUI compUI;

	public KPhoneControl() {
		this(null, null, true);
	}

	public KPhoneControl(String firstLineText, String secondLineText, boolean videoEnabled) {
		// The bounds array comes from the UI object, so hit testing uses the same rectangles the
		// UI draws.
		buttonsBounds = compUI.getButtonsBounds();

		// Each action callback forwards the stored selectedButton index, so listeners learn which
		// button was pressed rather than getting the raw action.
		setKActionListener(new KActionAdapter() {
			@Override
			public void risingEdge(KAction action) {
				fireRisingEdgeListeners(selectedButton);
			}

			@Override
			public void releasedShort(KAction action) {
				fireReleasedShortListeners(selectedButton);
			}

			@Override
			public void releasedLong(KAction action) {
				fireReleasedShortListeners(selectedButton);
			}
		});

		setText(firstLineText, secondLineText);

		setButton(0, CALL_IMAGE.getFrame(2), 2);
		// The video button gets frame 0 of its image when video is enabled and frame 2 otherwise.
		setButton(1, VIDEO_IMAGE.getFrame(videoEnabled? 0: 2));
		setButton(2, MINIMIZE_IMAGE.getFrame(0));
	}

	@Override
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			QPointF point = event.pos();
			int px = (int) point.x();
			int py = (int) point.y();
			boolean isInside = false;
			for (int i = 0; i < buttonsBounds.length; i++) {
				// Buttons are tested in index order and the first enabled hit wins, so a disabled
				// button never becomes selected.
				if (buttonsBounds[i].contains(px, py) && isButtonEnabled(i)) {
	                isInside = true;
					selectedButton = i;
					break;
				}
	        }
			if (isInside) {
				// Only a press on an enabled button reaches the base press handling. Otherwise the
				// event is ignored, which lets Qt offer it to items underneath.
				super.mousePressEvent(event);
				KUtils.refQObject(event);
			} else {
		        event.ignore();
			}
		} catch (Throwable e) {
			Logger.error("Exception in mousePressEvent: "+this, e);
			if (KUtils.isDebugOn()) e.printStackTrace();
		}
	}

	public void setText(String firstLineText, String secondLineText) {
		// Null-aware comparison: a null argument counts as a change only if the stored line is not
		// already null.
		boolean isTextChanged = firstLineText != null ? !firstLineText.equals(textLines[0]) : textLines[0] != null;
		if (isTextChanged) {
			textLines[0] = firstLineText;
		}
		boolean isValueChanged = secondLineText != null ? !secondLineText.equals(textLines[1]) : textLines[1] != null;
		if (isValueChanged) {
			textLines[1] = secondLineText;
		}
		if (isTextChanged || isValueChanged) {
			repaint();
		}
	}

	public String[] getText() {
		return textLines;
	}

	public void setButton(int index, QPixmap icon, int buttonColor) {
		setButton(index, icon);
		setButtonColor(index, buttonColor);
	}

	public void setButton(int index, QPixmap icon, QPixmap disabledIcon, int buttonColor) {
		setButton(index, icon, disabledIcon);
		setButtonColor(index, buttonColor);
	}

	public void setButton(int index, QPixmap icon) {
		setButton(index, icon, null);
	}

	public void setButton(int index, QPixmap icon, QPixmap disabledIcon) {
		boolean isIconChanged = false;
		// A null icon never clears the slot; it just keeps the current image.
		if (icon != null && !icon.equals(this.buttonsIcons[index])) {
			this.buttonsIcons[index] = icon;
			isIconChanged = true;
		}
		if (disabledIcon != null && !disabledIcon.equals(this.buttonsDisabledIcons[index])) {
			this.buttonsDisabledIcons[index] = disabledIcon;
			isIconChanged = true;
		}
		if (isIconChanged) {
			repaint();
		}
	}

	public QPixmap getButtonIcon(int buttonIndex) {
		// The disabled icon is used only when the button is disabled and one has been set;
		// otherwise the normal icon is returned.
		return !isButtonEnabled(buttonIndex) && buttonsDisabledIcons[buttonIndex] != null? buttonsDisabledIcons[buttonIndex]: buttonsIcons[buttonIndex];
	}

	// color flags: 0 (default), 2 or 4
	public void setButtonColor(int buttonIndex, int buttonColor) {
		// For example, flags 2 set to color 4: 2&4 is 0, the XOR removes 2 and the OR adds 4,
		// giving 4. The disabled bit 8 is kept. Setting color 0 always passes the test and clears
		// the current color.
		if ((buttonsFlags[buttonIndex] & buttonColor) == 0) {
			// set the color flag
			buttonsFlags[buttonIndex] ^= getButtonColor(buttonIndex);
			buttonsFlags[buttonIndex] |= buttonColor;
			repaint();
		}
	}

	public int getButtonColor(int buttonIndex) {
		if ((buttonsFlags[buttonIndex] & 2) != 0) {
			return 2;
		} else if ((buttonsFlags[buttonIndex] & 4) != 0) {
			return 4;
		}
		return 0;
	}

	// flag 8 marks a disabled button
	public void setButtonEnabled(int buttonIndex, boolean isEnabled) {
		if (isEnabled != isButtonEnabled(buttonIndex)) {
			// XOR toggles only bit 8, which works because the test above ensures the state really
			// differs.
			buttonsFlags[buttonIndex] ^= 8;
			repaint();
		}
	}

	public boolean isButtonEnabled(int buttonIndex) {
		return (buttonsFlags[buttonIndex] & 8) == 0;
	}

	public int getSelectedButton() {
		return selectedButton;
	}

	public QRect[] getButtonsBounds() {
		return buttonsBounds;
	}

    public KComponentUI getComponentUI() {
    	// The UI is created lazily on first request and reused afterwards.
    	if (compUI == null) 
    		compUI = new KPhoneControlUI();
        return compUI;
    }
    
}
