package com.zennotec.cp.app.gui.control;

/**
 * Listener for the source picked from the source list of a {@link KKNXAudioControl}.
 */
public interface KKNXSourceSelectionListener {

	/**
	 * Called when the user selected a source in the list.
	 *
	 * @param sourceID the index of the source in the list set with
	 *                 {@link KKNXAudioControl#setSources(String[])}
	 * @param sourceName the name of the source
	 */
	void sourceSelected(int sourceID, String sourceName);
}
