/*
 * Holds two plain push buttons, labelled Start and Stop by default, and re-fires their events to
 * the frame's listeners. Events from the start button (field toggle) carry type 6, and events from
 * the stop button (field push) carry type 7. buttPos sets the order in the touch area: 1 puts the
 * start button first, and any other value puts the stop button first. Setting a button's text
 * clears its icon and setting its icon clears its text. The icon getters return the disabled image
 * while a button is disabled. The watermark is only stored and returned.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

public class KPushButton4 extends KControlFrameGUI {

	protected KPushButton toggle;
	protected KPushButton push;
	private Image watermark;

	public KPushButton4(int orientation) {
		super(orientation);
		addTouchButtons();
	}

	/**
	 * Any buttPos other than 1 puts the stop button first.
	 */
	public KPushButton4(int orientation, byte buttPos) {
		super(orientation);
		addTouchButtons(buttPos);
	}

	public void setText(String text) {
		// Clearing the icon afterwards means the text and the icon never show at the same time.
		push.setText(text);
		((AbstractButton) push).setIcon(null);
	}

	public String getText() {
		return push.getText();
	}

	/**
	 * @param normalText
	 *            new normal text
	 */
	public void setLeftText(String normalText) {
		toggle.setText(normalText);
		((AbstractButton) toggle).setIcon(null);
	}

	/**
	 * @return text
	 */
	public String getLeftText() {
		return toggle.getText();
	}

	public void setIcon(Image icon, Image disabledImage) {
		push.setIcon(icon);
		push.setText("");
		push.setDisabledIcon(disabledImage);
	}

	public Image getIcon() {
		// Returns the image that matches the current enabled state.
		if (push.isEnabled()) {
			return push.getIcon();
		} else {
			return push.getDisabledIcon();
		}
	}

	public void setLeftIcon(Image icon, Image disabledImage) {
		toggle.setIcon(icon);
		toggle.setText("");
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getLeftIcon() {
		if (toggle.isEnabled()) {
			return toggle.getIcon();
		} else {
			return toggle.getDisabledIcon();
		}
	}

	/* Allow button disabling */
	public void enableStop(boolean value) {
		// "Stop" acts on push and "Start" on toggle, which matches the default labels.
		push.setEnabled(value);
	}

	public boolean isStopEnabled() {
		return push.isEnabled();
	}

	/* Allow button disabling */
	public void enableStart(boolean value) {
		toggle.setEnabled(value);
	}

	public void setWatermark(Image wm) {
		watermark = wm;
	}

	public Image getWatermark() {
		return watermark;
	}

	public Rectangle getLeftButtonBounds() {
		return toggle.getBounds();
	}

	public Rectangle getButtonBounds() {
		return push.getBounds();
	}

	protected void addTouchButtons() {
		// The no-argument form uses 1, which puts the start button first.
		addTouchButtons((byte) 1);
	}

	private void addTouchButtons(byte buttPos) {
		PComponent[] comps;

		super.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Sequence"));

		toggle = new KPushButton();
		toggle.addKActionListener(this);

		push = new KPushButton();
		push.addKActionListener(this);

		super.setHeadlineText("KPushButton4");
		toggle.setText("Start");
		push.setText("Stop");

		// With one column the middle slot stays empty; otherwise each button fills three
		// consecutive slots, in the order that buttPos selects.
		if (super.numCols == 1) {
			if(buttPos == 1) {
				comps = new PComponent[] { toggle, null, push };
			} else {
				comps = new PComponent[] { push, null, toggle };
			}
		} else {
			if(buttPos == 1) {
				comps = new PComponent[] { toggle, toggle, toggle, push, push, push };
			} else {
				comps = new PComponent[] { push, push, push, toggle, toggle, toggle };
			}
		}
		super.addTouchAreaComps(comps);
	}

	public int getType() {
		return 3;
	}

	public void risingEdge(KAction e) {
		super.risingEdge(e);
		fireKActionEvent(0, e);
	}

	public void longPress(KAction e) {
		super.longPress(e);
		fireKActionEvent(1, e);
	}

	public void releasedLong(KAction e) {
		super.releasedLong(e);
		fireKActionEvent(2, e);
	}

	public void releasedShort(KAction e) {
		super.releasedShort(e);
		fireKActionEvent(3, e);
	}

	public void fireKActionEvent(int which, KAction ev) {
		if (disposed) {
			return;
		}

		// no listeners registered
		if (kActionListeners.size() == 0) {
			return;
		}
		KAction newEvent = null;
		Object source = ev.getSource();

		if (source == toggle) {
			// The event type depends only on which button was pressed, not on which of the four
			// callbacks fired.
			newEvent = new KAction(this, 6);

		} else if (source == push) {
			newEvent = new KAction(this, 7);
		}

		// FIRE TO LISTENERS
		for (int i = 0; i < kActionListeners.size(); i++) {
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
		// After dispose, the accessors that use toggle or push throw NullPointerException.
		super.dispose();
		toggle = null;
		push = null;
	}

}
