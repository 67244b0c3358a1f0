package com.zennotec.cp.app.gui.control;

/**
 * Listener for the favorite picked from the favorites list of a {@link KSonosAudioControl}.
 */
public interface KSonosFavoriteSelectionListener {

	/**
	 * Called when the user selected a favorite in the list.
	 *
	 * @param favorite the index of the favorite in the iteration order of the map set with
	 *                 {@link KSonosAudioControl#setFavorites(java.util.Map)}
	 */
	void favoriteSelected(int favorite);
}
