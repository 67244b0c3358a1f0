package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KEditFieldUI;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QTimer;

/**
 * Text field for normal text or PIN entry.
 */
public class KEditField extends KComponent {

	public static final byte TYPE_FIELD = 0;

	public static final byte TYPE_PIN = 1;

	protected byte type = TYPE_FIELD;

	protected byte active = 0;

	protected QTimer blinkTimer;

	protected int delay = 300;

	// this field will be set to true if the blinkTimer is started
	// it will make sure we start the timer only once
	private boolean isTimerRunning = false;

	// this value will be true when the active entry number
	// should be painted and false when shouldn't be painted
	private boolean isActive = true;

	// this value is true when the next timer event has to be skipped
	private boolean skipEvent = false;

	protected String text;

	private KEditFieldUI editFieldUI;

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
		super();
		this.text = s;
		this.type = type;
		if (type == TYPE_PIN) {
			// Only PIN fields get a blink timer; startBlinkCursor and blink rely on it being
			// non-null for TYPE_PIN.
			blinkTimer = new QTimer();
			blinkTimer.setInterval(delay);
			blinkTimer.timeout.connect(this, "blink()");
		}
	}

	protected void release() {
		if (blinkTimer != null) {
			blinkTimer.stop();
			((QtJambiObject) blinkTimer).dispose();
			blinkTimer = null;
		}
		isTimerRunning = false;
		super.release();
	}

	protected boolean isOpaque() {
		return false;
	}

	/**
	 * Starts the blinking of the active PIN entry. The UI calls it on every paint and the dialog
	 * when it is shown; the timer starts only once thanks to isTimerRunning.
	 */
	public void startBlinkCursor() {
		if (!isTimerRunning) {
			if (type == TYPE_PIN && blinkTimer != null) {
				blinkTimer.start();
				isTimerRunning = true;
			}
		}
	}

	/**
	 * Stops the blinking, leaving the active PIN entry shown.
	 */
	public void stopBlinkCursor() {
		if (isTimerRunning) {
			blinkTimer.stop();
			isTimerRunning = false;
			isActive = true;
			skipEvent = false;
		}
	}

	/**
	 * @see KComponent#getComponentUI()
	 */
	public KComponentUI getComponentUI() {
		if (editFieldUI == null) {
			editFieldUI = new KEditFieldUI();
		}
		return editFieldUI;
	}

	/**
	 * Returns the text of the field.
	 */
	public String getText() {
		return text;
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
	public void setPINActiveEntry(final int active) {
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
			this.active = (byte) active;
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
	 */
	void blink() {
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
