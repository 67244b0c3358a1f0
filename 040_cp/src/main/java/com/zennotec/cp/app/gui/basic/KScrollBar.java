package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Insets;

/**
 * Base class for all KScrollBars in CP. Just a simple PScrollBar with same default values.
 */
public class KScrollBar extends PScrollBar {
	public static final String PROPERTY_TRACK_INSETS = "track insets";
	public static final String PROPERTY_TRACK_COLOR = "track color";
	public static final String PROPERTY_BUTTONS_VISIBLE = "buttons visible";

	private static final int ROW_HEIGHT = 49;
	private static final int VISIBLE_ROWS = 6;

	private boolean isCreated = false;
	
	public KScrollBar(boolean isRigtToLeft) {
		// The 1 selects vertical orientation; the remaining values start at zero.
		super(1, 0, 0, 0, 0, false); // vertical

		// init default block and unit increments
		
		 unitIncrement = ROW_HEIGHT;
		 // One block scrolls a visible page: 6 rows of 49 px, 294 px.
		 blockIncrement = VISIBLE_ROWS * unitIncrement;
		 // Marks the block increment as explicitly set.
		 blockIncrementSet = true;
	
		setRightToLeft(isRigtToLeft);
		// updateUI is skipped during superclass construction and runs once here.
		isCreated = true;
		updateUI();
	}
	 
	 public void updateUI() {
		 if (isCreated) {
			 super.updateUI();
		 }
	 }

	/**
	  * Sets the insets for the track of this scroll bar
	  * @param top - the top inset of the track
	  * @param bottom - the bottom inset of the track
	  */
	 public void setTrackInsets(int top, int bottom) {
		 Insets insets = Insets.getInsets(top, 0, bottom, 0);
		 firePropertyChange(PROPERTY_TRACK_INSETS, null, insets);
	 }
	 
	 /**
	  * Sets the track color for this scroll bar
	  * @param trackColor - the new color of the track
	  */
	 public void setTrackColor(Color trackColor) {
		 // The old value is always null, so every call is reported as a change.
		 firePropertyChange(PROPERTY_TRACK_COLOR, (Color) null, trackColor);
	 }
	 
	 /**
	  * Sets the buttons visibility for this scroll bar
	  * @param visible - pass here <code>true</code> if the buttons are visible, <code>false</code> otherwise
	  */
	 public void setButtonsVisible(boolean visible) {
		 // The old value is always the opposite of the new one, so every call is reported as a change.
		 firePropertyChange(PROPERTY_BUTTONS_VISIBLE, !visible, visible);
	 }

	 // enabling state changes are ignored
	 public void setEnabled(boolean enable) {
	 }
}
