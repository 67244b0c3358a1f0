/*
 * Wraps one manual-mode toggle button in a control frame and re-fires its touch events to the
 * frame's own listeners. The constructor builds the toggle and registers the frame as its
 * KActionListener. Each of the four callbacks first runs the superclass handler, then calls
 * fireKActionEvent with a code from 0 to 3 that picks the listener method to invoke. The outgoing
 * event has this frame as its source, with type 3 while toggled and 2 otherwise. The text, icon
 * and state accessors all delegate to the toggle, which dispose drops.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

public class KPushButton2 extends KControlFrameGUI {

	protected KToggleButton toggle;

	public KPushButton2(int orientation) {
		super(orientation);
		addTouchButtons();
	}

	protected void addTouchButtons() {
		super.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Light"));

		toggle = new KToggleButton();
		toggle.setManualMode(true);
		// Registering the frame here routes the toggle's presses into risingEdge, longPress,
		// releasedLong and releasedShort below, which re-fire them.
		toggle.addKActionListener(this);

		super.setHeadlineText("KPushButton2");
		toggle.setNormalText("On");
		toggle.setToggledText("Off");

		super.addTouchAreaComps(new PComponent[] { toggle });
	}

	public int getType() {
		// Fixed type code; the two sibling frames in this package return 2 and 3.
		return 1;
	}

	public void setNormalText(String normalText) {
		toggle.setNormalText(normalText);
	}

	public void setToggledText(String toggledText) {
		toggle.setToggledText(toggledText);
	}

	/**
	 * The one disabled image serves both the disabled and the disabled-selected state, so a
	 * disabled toggle looks the same whether toggled or not.
	 */
	public void setNormalIcon(Image normalImage, Image disabledImage) {
		toggle.setDataType(4);
		toggle.setNormalImage(normalImage);
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getNormalIcon() {
		return toggle.getNormalImage();
	}

	public void setToggledIcon(Image normalImage, Image disabledImage) {
		toggle.setDataType(4);
		toggle.setToggledImage(normalImage);
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getToggledIcon() {
		return toggle.getToggledImage();
	}

	public void setToggled(boolean toggled) {
		toggle.setToggled(toggled);
	}

	public boolean isToggled() {
		return toggle.isToggled();
	}

	/**
	 * Follows the toggled state, so with the defaults a toggled button reports "Off" and an
	 * untoggled one "On".
	 */
	public String getText() {
		if (toggle.isToggled()) {
			return toggle.getToggledText();
		} else {
			return toggle.getNormalText();
		}
	}

	public Image getIcon() {
		return toggle.getIcon();
	}

	public Rectangle getButtonBounds() {
		return toggle.getBounds();
	}

	public void risingEdge(KAction e) {
		super.risingEdge(e);
		fireKActionEvent(0);
	}

	public void longPress(KAction e) {
		super.longPress(e);
		fireKActionEvent(1);
	}

	public void releasedLong(KAction e) {
		super.releasedLong(e);
		fireKActionEvent(2);
	}

	public void releasedShort(KAction e) {
		super.releasedShort(e);
		fireKActionEvent(3);
	}

	/**
	 * The codes are 0 risingEdge, 1 longPress, 2 releasedLong and 3 releasedShort; any other value
	 * builds the event but calls no listener method.
	 */
	public void fireKActionEvent(int which) {
		if (disposed) {
			return;
		}

		// no listeners registered
		if (kActionListeners.size() == 0) {
			return;
		}

		// The state is read when the event is fired, after the superclass handler has run.
		int type = isToggled() ? 3 : 2;
		KAction newEvent = new KAction(this, type);

		for (int i = 0; i < kActionListeners.size(); i++) {
			// Each listener call is wrapped on its own, so one that throws does not stop the rest
			// from being notified.
			try {
				KActionListener list = (KActionListener) kActionListeners.elementAt(i);
				if (which == 0) {
					list.risingEdge(newEvent);
				} else if (which == 1) {
					list.longPress(newEvent);
				} else if (which == 2) {
					list.releasedLong(newEvent);
				} else if (which == 3) {
					list.releasedShort(newEvent);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void dispose() {
		super.dispose();
		// After dispose, the accessors that use toggle throw NullPointerException.
		toggle = null;
	}

}
