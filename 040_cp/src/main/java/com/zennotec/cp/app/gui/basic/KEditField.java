package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.text.Editor;
import com.zalnoren.mgui.text.PTextField;

/**
 * Text field for normal text or PIN entry.
 */
public class KEditField extends PTextField implements ActionListener {

	public static final byte TYPE_FIELD = 0;

	public static final byte TYPE_PIN = 1;

	protected byte type = TYPE_FIELD;

	protected byte active = 0;

	protected Timer blinkTimer;

	protected int delay = 300;

	// this field will be set to true if the blinkTimer is started
	// it will make sure we start the timer only once
	private boolean isTimerRunning = false;

	// this value will be true when the active entry number
	// should be painted and false when shouldn't be painted
	private boolean isActive = true;

	// this value is true when the next timer event has to be skipped
	private boolean skipEvent = false;

	/**
	 * Creates a new TYPE_... KEditField
	 * 
	 * @param type
	 *            byte - the type of the field
	 */
	public KEditField(final byte type) {
		this("", type);
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            String
	 * @param type
	 *            byte
	 */
	public KEditField(final String s, final byte type) {
		super(s);
		this.type = type;
		setSelectAllOnFocus(false);
		isMultiLine = false;
		if (type == TYPE_PIN) {
			// Only PIN fields get a blink timer; paint and actionPerformed rely on it being
			// non-null for TYPE_PIN.
			blinkTimer = new Timer(delay, this);
		}
	}

	public void dispose() {
		super.dispose();
		if (blinkTimer != null) {
			blinkTimer.stop();
			blinkTimer = null;
		}
		isTimerRunning = false;
	}

	/**
	 * @see PTextField#isOpaque()
	 */
	public boolean isOpaque() {
		return false;
	}

	/**
	 * @see PTextField#paint(Graphics)
	 */
	public void paint(final Graphics g) {
		// The timer starts on first paint rather than in the constructor, and only once thanks to
		// isTimerRunning.
		if (!isTimerRunning) {
			if (type == TYPE_PIN) {
				blinkTimer.start();
				isTimerRunning = true;
			}
		}

		super.paint(g);

	}

	/** Return a TextField UI key */
	public String getUIKey() {
		return uiKey == null ? uiKey = "EditFieldUI" : uiKey;
	}

	/**
	 * Returns the type of the field
	 * 
	 * @return byte - one of the enumerations in this class
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Sets the PIN entry signalled to be active.
	 * 
	 * @param active
	 *            byte - the active PIN entry, -1 if no active PIN entry
	 */
	public void setPINActiveEntry(final byte active) {
		// -1 clears the active entry even for normal text fields, and is checked before the range
		// test.
		if (active == -1) {
			this.active = -1;
			repaint();
			return;
		}
		// Values outside -1..3 throw even for TYPE_FIELD, since the range check comes before the
		// type check.
		if (active < 0 || active > 3) {
			throw new IllegalArgumentException(
					"PIN active entry must be in 0-3"); //$NON-NLS-1$
		}
		if (type == TYPE_FIELD) {
			return;
		}
		// Repaints only when the entry actually changes.
		if (this.active != active) {
			this.active = active;
			repaint();
		}
	}

	/**
	 * Returns the active PIN entry. The active entry must be painted in a
	 * different color in the UI.
	 * 
	 * @return byte - the number of the active entry in the interval 0-3. If
	 *         there's no active entry, the field is for normal text entry or
	 *         the entry is currently blinked off, return -1.
	 */
	public byte getPINActiveEntry() {
		if (type == TYPE_FIELD) {
			return -1;
		}
		// While blinked off the entry reads as -1 so the UI paints it normally.
		return isActive ? active : -1;
	}

	/**
	 * Invoked when the blinking timer elapses. Changes the isActive flag to be
	 * the opposite of the current one and calls repaint.
	 * 
	 * @param e
	 *            ActionEvent - the event that caused this call
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(blinkTimer)) {
			// first check if we have to skip this event.
			if (skipEvent) {
				skipEvent = false;
				return;
			}
			// After switching back on, the next tick is skipped, so the entry stays on for two
			// periods and off for one: at 300 ms, 600 ms on and 300 ms off.
			isActive = !isActive;
			skipEvent = isActive;
			repaint();
		}
	}
}
