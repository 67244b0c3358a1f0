package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.control.ui.KSonosAudioControlUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Control frame of a Sonos player (type {@link KControlFrame#TYPE_SONOS_AUDIO}): the song
 * information, the playing favorite (tapping it opens the list of favorites), the play buttons,
 * the volume buttons with mute, and the shuffle and repeat buttons.
 * <p>
 * Action types: 1 previous, 2 play, 3 next, 5 pause, 8 volume down, 9 mute, 10 unmute, 11 volume
 * up, 12/13 shuffle on/off, 14/15 repeat on/off; while a volume button is held 100 (down) and 101
 * (up) come as rising edges every step time. A favorite picked from the list goes to the
 * {@link KSonosFavoriteSelectionListener}.
 */
public class KSonosAudioControl extends KAudioControl {

	/**
	 * Shared by every instance and created on first use.
	 */
	private static KSonosAudioControlUI ui;

	private KPushButton previous;
	private KPushButton play;
	private KPushButton pause;
	private KPushButton next;
	private KPushButton mute;
	private KPushButton shuffle;
	private KPushButton repeat;

	private boolean isMute;
	private boolean isShuffle;
	private boolean isRepeat;

	private KSonosFavoriteSelectionListener favoriteSelectionListener;

	/**
	 * @param favoritesTitle the text of the favorites row while no favorite is playing
	 */
	public KSonosAudioControl(String favoritesTitle) {
		super(favoritesTitle);

		previous = createButton("|<<", null);
		play = createButton(null, KSkinManager.getImage("06", "107"));
		pause = createButton(null, KSkinManager.getImage("06", "103"));
		next = createButton(">>|", null);
		setRow(0, new KComponent[] {previous, play, pause, next});

		mute = createButton(null, KSkinManager.getImage("06", "109"));
		// volumeDown and volumeUp come from the base class. Mute sits between them.
		setRow(1, new KComponent[] {volumeDown, mute, volumeUp});

		// The empty text is replaced by setShuffle and setRepeat below.
		shuffle = createButton("", null);
		repeat = createButton("", null);
		setRow(2, new KComponent[] {shuffle, repeat});

		// Sets the labels and flags, so the first press sends on (12 and 14).
		setShuffle(false);
		setRepeat(false);
	}

	public KComponentUI getComponentUI() {
		if (ui == null) {
			ui = new KSonosAudioControlUI();
		}
		return ui;
	}

	public int getType() {
		return TYPE_SONOS_AUDIO;
	}

	public void setSonosFavoriteSelectionListener(KSonosFavoriteSelectionListener listener) {
		this.favoriteSelectionListener = listener;
	}

	/**
	 * Sets the favorites: their names are the keys of the map, in its iteration order. The
	 * playing favorite is kept if its name is still there.
	 */
	public void setFavorites(Map favorites) {
		// The playing name is read before setEntries replaces the names, so it can be found again
		// in the new list.
		int selected = getSelectedEntry();
		String selectedName = selected >= 0 ? getEntryNames()[selected] : null;
		// A null map gives an empty list, and then no favorite shows as playing.
		String[] names = new String[favorites != null ? favorites.size() : 0];
		if (favorites != null) {
			int i = 0;
			for (Iterator it = favorites.keySet().iterator(); it.hasNext(); i++) {
				// String.valueOf turns a null key into the text "null".
				names[i] = String.valueOf(it.next());
			}
		}
		setEntries(names);
		setSelectedFavorite(selectedName);
	}

	/**
	 * Shows the favorite of the given name as playing; null or an unknown name shows none.
	 */
	public void setSelectedFavorite(String favorite) {
		String[] names = getEntryNames();
		int index = -1;
		// If names repeat, the first match wins.
		for (int i = 0; favorite != null && i < names.length; i++) {
			if (favorite.equals(names[i])) {
				index = i;
				break;
			}
		}
		setSelectedEntry(index);
	}

	public boolean isFavoritesExpanded() {
		return isListExpanded();
	}

	/**
	 * The index is a position in the names, which follow the map's iteration order from
	 * setFavorites.
	 */
	protected void entrySelected(int index) {
		if (favoriteSelectionListener != null) {
			favoriteSelectionListener.favoriteSelected(index);
		}
	}

	/**
	 * Shows the mute state; the button then offers the opposite.
	 */
	public void setMute(boolean mute) {
		isMute = mute;
		// isMute only decides the next action; the icon is what the user sees.
		this.mute.setIcon(KSkinManager.getImage("06", mute ? "132" : "109"));
	}

	/**
	 * Shows the shuffle state; the button then offers the opposite.
	 */
	public void setShuffle(boolean shuffle) {
		isShuffle = shuffle;
		this.shuffle.setText(shuffle ? "Shuffle: on" : "Shuffle: off");
	}

	/**
	 * Shows the repeat state; the button then offers the opposite.
	 */
	public void setRepeat(boolean repeat) {
		isRepeat = repeat;
		this.repeat.setText(repeat ? "Repeat: on" : "Repeat: off");
	}

	protected int getButtonAction(KComponent button) {
		if (button == previous) {
			return 1;
		} else if (button == play) {
			return 2;
		} else if (button == next) {
			return 3;
		} else if (button == pause) {
			return 5;
		} else if (button == mute) {
			// The action is the opposite of the state shown: while muted it sends 10, otherwise 9.
			return isMute ? 10 : 9;
		} else if (button == shuffle) {
			return isShuffle ? 13 : 12;
		} else if (button == repeat) {
			return isRepeat ? 15 : 14;
		}
		// Any other button, volumeDown and volumeUp included, is not matched here.
		return -1;
	}

	/**
	 * Drops the button and listener references before the base release.
	 */
	protected void release() {
		previous = null;
		play = null;
		pause = null;
		next = null;
		mute = null;
		shuffle = null;
		repeat = null;
		favoriteSelectionListener = null;
		super.release();
	}
}
