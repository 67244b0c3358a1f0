/*
 * Combines a toggle button with a push button that opens a dimmer dialog, and copies the frame's
 * appearance and state settings onto that dialog's dimmer control. addTouchButtons creates the
 * dialog before anything else, so the overridden setters, which forward to dimmerSlider, already
 * have a target when the constructor calls them. Presses on either button reach the four
 * callbacks, which pass the original event to fireKActionEvent. There the source is mapped to a
 * new event: type 3 or 2 for the toggle, depending on its state, and type 5 for the push button. A
 * push release also shows the dialog. The state1 and state2 setters forward to the slider and
 * cache their text, icon and unit, so the frame's state display can be redrawn when the state type
 * changes.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.additional.KDimmerDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

public class KPushButton3 extends KControlFrameGUI {

	protected KToggleButton toggle;
	protected KPushButton push;
	protected KDimmerDialog dimmerDialog;
	/**
	 * Obtained from dimmerDialog.getDimmer(), not built separately, so the frame and the dialog
	 * share this one control.
	 */
	protected KDimmerControl2 dimmerSlider;

	/**
	 * The accepted values are 0, 2 and 4 for state1Type and 0 and 1 for state2Type; both start at
	 * 0.
	 */
	protected int state1Type;
	protected int state2Type;
	protected Image state1Image;
	protected String state1Text;
	protected String state2Text;
	protected String state2Unit;

	/** position of toggle button in the frame */
	protected boolean isToggleRight = false;

	public KPushButton3(int orientation) {
		super(orientation);
		addTouchButtons();
	}

	protected void addTouchButtons() {
		PComponent[] comps;

		// This must come before setFunctionColor and setHeadlineText below; those overrides
		// forward to dimmerSlider and would throw NullPointerException if it were still null.
		dimmerDialog = new KDimmerDialog("");
		dimmerSlider = dimmerDialog.getDimmer();
		dimmerSlider.addActionListener(this);

		setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Light"));

		toggle = new KToggleButton();
		toggle.addKActionListener(this);

		push = new KPushButton();
		push.addKActionListener(this);

		setHeadlineText("KPushButton3");
		toggle.setNormalText("On");
		toggle.setToggledText("Off");
		push.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_open-dim");

		// With one column the middle slot stays empty; otherwise each button fills three
		// consecutive slots out of six.
		if (super.numCols == 1) {
			comps = new PComponent[] { toggle, null, push };
		} else {
			comps = new PComponent[] { toggle, toggle, toggle, push, push, push };
		}
		super.addTouchAreaComps(comps);
	}

	public int getType() {
		return 2;
	}

	public void setButton2Icon(Image icon, Image disabledImage) {
		// A null icon is ignored entirely, so the disabled image is not updated either.
		if (icon != null) {
			push.setIcon(icon);
			push.setDisabledIcon(disabledImage);
		}
	}

	public Image getButton2Icon() {
		return push.getIcon();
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

	/**
	 * Because of the early return for no listeners, a push release opens the dialog only when at
	 * least one listener is registered.
	 */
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
			boolean toggled = toggle.isToggled();
			int type = toggled ? 3 : 2;
			newEvent = new KAction(this, type);

		} else if (source == push) {
			newEvent = new KAction(this, 5);

			// open dimmer panel
			if (which == 3 || which == 2) {
				showDimmerDialog();
			}

		} else {
			// no suitable event type found - reuse event
			newEvent = ev;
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

	/**
	 * show additional dimmer dialog
	 */
	public void showDimmerDialog() {
		dimmerDialog.pack();
		// The fixed 392 by 77 size replaces whatever size pack computed.
		dimmerDialog.setSize(392, 77);

		PComponent currentDesktop = Env.getShared().getCurrentDesktop();
		// Converts the frame's origin into desktop coordinates, so the dialog's top-left corner
		// lands on the frame's top-left corner.
		Point pt = PGUIUtilities.convertPoint(this, 0, 0, currentDesktop);

		// Boolean.getBoolean is true only when that system property is "true", ignoring case. The
		// raise position is set to the inverse, and the value is read before the change and
		// written back after it so that it survives.
		boolean old = Boolean.getBoolean("bje.cp.rtl.user");
		double value = dimmerSlider.getValue();
		dimmerSlider.setRaisePosition(!old);
		dimmerSlider.setValue(value);

		dimmerDialog.setLocation(pt.x, pt.y);
		dimmerDialog.setVisible(true);
	}

	public void setFunctionColor(Color c) {
		// This and the following overrides mirror each setting onto the slider, so the dialog
		// matches the frame.
		super.setFunctionColor(c);
		dimmerSlider.setFunctionColor(c);
	}

	public void setHeadlineTextColor(Color color) {
		super.setHeadlineTextColor(color);
		dimmerSlider.setHeadlineTextColor(color);
	}

	public void setHeadlineText(String title) {
		super.setHeadlineText(title);
		dimmerSlider.setHeadlineText(title);
	}

	public void setHeadlineTextFontSize(int value) {
		super.setHeadlineTextFontSize(value);
		dimmerSlider.setHeadlineTextFontSize(value);
	}

	public void setHeadlineTextAlignment(int value) {
		super.setHeadlineTextAlignment(value);
		dimmerSlider.setHeadlineTextAlignment(value);
	}

	public void setState(String state) {
		super.setState(state);
		dimmerSlider.setState(state);
	}

	public void setStateIcon(Image state) {
		super.setStateIcon(state);
		dimmerSlider.setStateIcon(state);
	}

	public void setButtonsTextAlignment(int value) {
		super.setButtonsTextAlignment(value);
		dimmerSlider.setButtonsTextAlignment(value);
	}

	public void setButtonsTextFontColor(Color color) {
		super.setButtonsTextFontColor(color);
		dimmerSlider.setButtonsTextFontColor(color);
	}

	public void setButtonsTextFontSize(int value) {
		super.setButtonsTextFontSize(value);
		dimmerSlider.setButtonsTextFontSize(value);
	}

	public void setBackgroundTouchColor(Color c) {
		super.setBackgroundTouchColor(c);
		dimmerSlider.setBackgroundTouchColor(c);
	}

	public void setBackgroundTouchColorPressed(Color c) {
		super.setBackgroundTouchColorPressed(c);
		dimmerSlider.setBackgroundTouchColorPressed(c);
	}

	public KDimmerControl2 getDimmer() {
		return dimmerSlider;
	}

	/**
	 * Takes an int, while getValue returns the slider's double.
	 */
	public void setValue(int value) {
		dimmerSlider.setValue(value);
	}

	public double getValue() {
		return dimmerSlider.getValue();
	}

	public void setToggled(boolean st) {
		toggle.setToggled(st);
	}

	public boolean isToggled() {
		return toggle.isToggled();
	}

	public void setFrameSize(Dimension size) {
		if(size != null) {
			setFrameSize(size.width, size.height);
		}
	}

	public void setFrameSize(int width, int height) {
		// Only sets the minimum size, so getFrameSize returns the actual size, which can differ.
		super.setMinimumSize(width, height);
	}

	public Dimension getFrameSize() {
		return getSize();
	}

	public void setState1Type(int type) {
		// The slider is updated before validation, so an invalid type still reaches it before the
		// exception is thrown.
		dimmerSlider.setState1Type(type);

		if (type != 0 && type != 2 && type != 4) {
			throw new IllegalArgumentException("Unknown state type");
		}

		// An unchanged type returns early and leaves the display as it is; a change clears it and
		// redraws from the cache, and type 0 leaves it blank.
		if (state1Type == type) {
			return;
		}
		state1Type = type;
		stateDisplay1.setText("");
		((PLabel) stateDisplay1).setIcon(null);

		if (state1Type == 2) {
			setStateIcon(state1Text);
		} else if (state1Type == 4) {
			setStateIcon(state1Image);
		}
	}

	public void setState2Type(int type) {
		// Like setState1Type, the slider receives the type before it is validated.
		dimmerSlider.setState2Type(type);

		if (type != 0 && type != 1) {
			throw new IllegalArgumentException("Unknown state type");
		}

		if (state2Type == type) {
			return;
		}
		state2Type = type;

		if (state2Type == 1) {
			// For example, text "50" and unit "%" display as "50%".
			setState(state2Text + state2Unit);
		}
	}

	public void setState1Text(String state) {
		dimmerSlider.setState1Text(state);
		// The text is cached even when not shown, so switching to type 2 later displays it.
		if (state1Type == 2) {
			setStateIcon(state);
		}
		state1Text = state;
	}

	public void setState1Icon(Image state) {
		dimmerSlider.setState1Icon(state);
		if (state1Type == 4) {
			setStateIcon(state);
		}
		state1Image = state;
	}

	public String getState1Text() {
		return state1Text;
	}

	public Image getState1Icon() {
		return state1Image;
	}

	public void setState2Text(String state) {
		// The field caches the text without the unit; the unit is appended only for display and
		// only when it is non-null.
		dimmerSlider.setState2Text(state);
		state2Text = state;
		if (state2Type == 1) {
			if (state2Unit != null) {
				state += state2Unit;
			}
			setState(state);
		}
	}

	public String getState2Text() {
		return state2Text;
	}

	public void setState2Unit(String unit) {
		dimmerSlider.setState2Unit(unit);
		// The slider receives the raw value, but a null unit is cached here as "".
		if (unit == null) {
			unit = "";
		}
		if (state2Type == 1) {
			setState(state2Text + unit);
		}
		state2Unit = unit;
	}

	public String getState2Unit() {
		return state2Unit;
	}

	public void setToggleType(int type) {
		toggle.setType(type);
	}

	public int getToggleType() {
		return toggle.getType();
	}

	public void setToggleDataType(int type) {
		toggle.setDataType(type);
	}

	public int getToggleDataType() {
		return toggle.getDataType();
	}

	public void setToggleTextStatic(String text) {
		toggle.setStaticText(text);
	}

	public String getToggleTextStatic() {
		return toggle.getStaticText();
	}

	public void setToggleTextNormal(String text) {
		toggle.setNormalText(text);
	}

	public String getToggleTextNormal() {
		return toggle.getNormalText();
	}

	public void setToggleTextToggled(String text) {
		toggle.setToggledText(text);
	}

	public String getToggleTextToggled() {
		return toggle.getToggledText();
	}

	public Image getToggleButtonIcon() {
		return toggle.getIcon();
	}

	public void setToggleIconStatic(Image image, Image disabledImage) {
		toggle.setDataType(4);
		toggle.setStaticImage(image);
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getToggleIconStatic() {
		return toggle.getStaticImage();
	}

	public void setToggleIconNormal(Image image, Image disabledImage) {
		toggle.setDataType(4);
		toggle.setNormalImage(image);
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getToggleIconNormal() {
		return toggle.getNormalImage();
	}

	public void setToggleIconToggled(Image image, Image disabledImage) {
		toggle.setDataType(4);
		toggle.setToggledImage(image);
		toggle.setDisabledIcon(disabledImage);
		toggle.setDisabledSelectedIcon(disabledImage);
	}

	public Image getToggleIconToggled() {
		return toggle.getToggledImage();
	}

	/**
	 * Set the toggle button position.
	 *
	 * @param right
	 *            true if toggle button should be right (near the dimmer icon);
	 *            otherwise left
	 */
	public void setTogglePosition(boolean right) {
		// Swaps the two buttons' current bounds, so the layout must already have placed them;
		// calling again with the same value changes nothing.
		if (isToggleRight != right) {
			// swap bounds - push to new toggle and toggle to new push position
			Rectangle toggleOld = toggle.getBounds();
			Rectangle pushOld = push.getBounds();

			toggle.setBounds(pushOld.x, pushOld.y, pushOld.width, pushOld.height);
			push.setBounds(toggleOld.x, toggleOld.y, toggleOld.width, toggleOld.height);
		}
		isToggleRight = right;
	}

	public Rectangle getToggleButtonBounds() {
		return toggle.getBounds();
	}

	public Rectangle getRightButtonBounds() {
		return push.getBounds();
	}

	public String getConfirmText() {
		return dimmerDialog.getConfirmText();
	}

	public void setConfirmText(String text) {
		dimmerDialog.setConfirmText(text);
	}

	public Image getConfirmIcon() {
		return dimmerDialog.getConfirmIcon();
	}

	public void setConfirmIcon(Image okIcon) {
		dimmerDialog.setConfirmIcon(okIcon);
	}

	public boolean isPopupOpen() {
		return dimmerDialog.isVisible();
	}

	public void activateToggleOnRisingEdge(boolean risingEdge) {
		// The null check covers calls made after dispose.
		if (toggle != null) {
			toggle.activateOnRisingEdge(risingEdge);
		}
	}

	public void dispose() {
		super.dispose();
		toggle = null;
		push = null;
		// The slider is only dropped here, since it came from the dialog, which is disposed next.
		dimmerSlider = null;

		if (dimmerDialog != null) {
			dimmerDialog.dispose();
			dimmerDialog = null;
		}
	}

}
