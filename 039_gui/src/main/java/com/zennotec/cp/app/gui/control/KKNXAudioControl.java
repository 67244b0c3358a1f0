package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.control.ui.KKNXAudioControlUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;

/**
 * Control frame of a KNX audio player (type {@link KControlFrame#TYPE_KNX_AUDIO}): the song
 * information, the selected audio source (tapping it opens the list of sources), the play
 * buttons, the volume buttons with mute, and the on/off button.
 * <p>
 * Action types: 1 previous, 2 play, 3 next, 4 stop, 5 pause, 6 turn on, 7 turn off, 8 volume
 * down, 9 mute, 10 unmute, 11 volume up; while a volume button is held 100 (down) and 101 (up)
 * come as rising edges every step time. A source picked from the list goes to the
 * {@link KKNXSourceSelectionListener}.
 */
public class KKNXAudioControl extends KAudioControl {

	/**
	 * One UI instance is shared by all KNX audio controls and made on first use.
	 */
	private static KKNXAudioControlUI ui;

	private KPushButton previous;
	private KPushButton play;
	private KPushButton pause;
	private KPushButton stop;
	private KPushButton next;
	private KPushButton mute;
	private KPushButton onOff;

	private boolean isOn;
	private boolean isMute;

	private KKNXSourceSelectionListener sourceSelectionListener;

	public KKNXAudioControl() {
		// With no source selected, the entry row shows an empty text.
		super("");

		previous = createButton("|<<", null);
		play = createButton(null, KSkinManager.getImage("06", "107"));
		pause = createButton(null, KSkinManager.getImage("06", "103"));
		stop = createButton(null, KSkinManager.getImage("06", "108"));
		next = createButton(">>|", null);
		setRow(0, new KComponent[] {previous, play, pause, stop, next});

		mute = createButton(null, KSkinManager.getImage("06", "109"));
		setRow(1, new KComponent[] {volumeDown, mute, volumeUp});

		onOff = createButton("ON", null);
		setRow(2, new KComponent[] {onOff});

		// Starts off: the button reads "ON" and the frame is not activated.
		setOn(false);
	}

	public KComponentUI getComponentUI() {
		if (ui == null) {
			ui = new KKNXAudioControlUI();
		}
		return ui;
	}

	public int getType() {
		return TYPE_KNX_AUDIO;
	}

	public void setKNXSourceSelectionListener(KKNXSourceSelectionListener listener) {
		this.sourceSelectionListener = listener;
	}

	/**
	 * Sets the names of the audio sources; the index of a name is its source ID.
	 */
	public void setSources(String[] sources) {
		setEntries(sources);
	}

	/**
	 * Shows the source of the given index as selected.
	 */
	public void setSelectedSource(int source) {
		setSelectedEntry(source);
	}

	public boolean isSourcesExpanded() {
		return isListExpanded();
	}

	protected void entrySelected(int index) {
		if (sourceSelectionListener != null) {
			// index comes from a list entry, so it lies within the names set with setSources.
			sourceSelectionListener.sourceSelected(index, getEntryNames()[index]);
		}
	}

	/**
	 * Shows the on/off state; the button then offers the opposite.
	 */
	public void setOn(boolean on) {
		isOn = on;
		onOff.setText(on ? "OFF" : "ON");
		setActivated(on);
	}

	/**
	 * Shows the mute state; the button then offers the opposite.
	 */
	public void setMute(boolean mute) {
		isMute = mute;
		this.mute.setIcon(KSkinManager.getImage("06", mute ? "132" : "109"));
	}

	public void setOnOffEnabled(boolean enabled) {
		onOff.setEnabled(enabled);
	}

	public void setMuteEnabled(boolean enabled) {
		mute.setEnabled(enabled);
	}

	public void setPlayEnabled(boolean enabled) {
		previous.setEnabled(enabled);
		play.setEnabled(enabled);
		pause.setEnabled(enabled);
		stop.setEnabled(enabled);
		next.setEnabled(enabled);
	}

	/**
	 * The volume buttons are absent here because KAudioControl handles them before asking.
	 */
	protected int getButtonAction(KComponent button) {
		if (button == previous) {
			return 1;
		} else if (button == play) {
			return 2;
		} else if (button == next) {
			return 3;
		} else if (button == stop) {
			return 4;
		} else if (button == pause) {
			return 5;
		} else if (button == onOff) {
			// The type follows the state last set with setOn, not the tap. Without a setOn after a
			// tap, the next tap sends the same type again.
			return isOn ? 7 : 6;
		} else if (button == mute) {
			// The same holds for mute and setMute.
			return isMute ? 10 : 9;
		}
		return -1;
	}

	protected void release() {
		previous = null;
		play = null;
		pause = null;
		stop = null;
		next = null;
		mute = null;
		onOff = null;
		sourceSelectionListener = null;
		super.release();
	}
}
