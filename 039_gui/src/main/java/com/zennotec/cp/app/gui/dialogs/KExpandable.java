package com.zennotec.cp.app.gui.dialogs;

/**
 * Implemented by components that a dialog can animate open and closed, one frame at a time.
 */
public interface KExpandable {

	int getMaxAnimationFrames();

	/**
	 * Returns the height for the given animation frame; the dialog sizes itself from the value at
	 * the last frame.
	 */
	int animateComponent(int step);

	/**
	 * Called when component has been completely opened.
	 */
	void handleComponentOpened();

	/**
	 * Called when component has been completely closed.
	 */
	void handleComponentClosed();

	/**
	 * Called when component is opening.
	 */
	void handleComponentOpening();

	/**
	 * Called when component is closing.
	 */
	void handleComponentClosing();

}
