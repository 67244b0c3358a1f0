package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QPixmap;

/**
 * An push button that can display multiple states,
 * including the text / icon to be displayed.
 *
 */
public class KMultiStateButton extends KIconButton {
	
	/**
	 * These values index the icon or text arrays, so a button needs at least three states to show
	 * STATE_INTERMEDIATE.
	 */
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_INTERMEDIATE = 2;

	/**
	 * The icons to display for each state.
	 * Might be null if text is used instead of icons.
	 */
	private KMultipartImage[] icons;

	/**
	 * The text to display for each state.
	 * Might be null if icons are used instead of text.
	 */
	private String[] texts;

	/**
	 * The state that is currently visible.
	 */
	private int state;
	
	/**
	 * Create a new button with the given number of states.
	 * <p>Note: The icons have to be specified separately for each state
	 * using setIcon().
	 * @param states The numbers of states the button can display.
	 */
	public KMultiStateButton(int states) {
		this(states, true);
	}
	
	/**
	 * Create a new button with the given number of states.
	 * <p>Note: The icons or texts have to be specified separately for each state
	 * using setIcon() or setText().
	 * @param states The numbers of states the button can display.
	 * @param iconButton true if images should be used as buttons, false if text should be used as buttons.
	 */
	public KMultiStateButton(int states, boolean iconButton) {
		// Only one of the two arrays is ever created: icons for an icon button, texts otherwise.
		// setIcon(int, ...) on a text button, or setText(int, ...) on an icon button, indexes a
		// null array.
		if (iconButton) {
			icons = new KMultipartImage[states];
		} else {
			texts = new String[states];
		}
	}
	
	/**
	 * @return the current state that is displayed.
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Set the current state to be displayed by the button.
	 * States outside the range of the button are ignored.
	 */
	public void setState(int state) {
		// The state count comes from whichever array exists.
		int states = icons != null ? icons.length : texts.length;
		if (state < 0 || state >= states) {
			return;
		}
		
		this.state = state;
		if (icons != null) {
			this.setIcon(icons[state]);
		} else {
			// Only STATE_OFF uses the activated headline color; every other state uses the
			// deactivated color.
			setForeground(KSkinManager.getColor("ControlFrame",
					(state == STATE_OFF) ? "Headline Activated" : "Headline Deactivated"));
			this.setText(texts[state]);
		}
	}
	
	/**
	 * Specify the text to be displayed for the given state.
	 */
	public void setText(int state, String text) {
		// The state index is not range checked here, so an index outside the array throws an
		// exception.
		texts[state] = text;
		
		// The new text is shown at once only when it belongs to the visible state.
		if (this.state == state) {
			this.setText(text);
		}
	}
	
	/**
	 * Specify the icon to be displayed for the given state.
	 */
	public void setIcon(int state, KMultipartImage icon) {
		icons[state] = icon;
		
		if (this.state == state) {
			this.setIcon(icon);
		}
	}
	
	/**
	 * Specify the icon to be displayed for the given state.
	 */
	public void setIcon(int state, QPixmap icon) {
		// A null pixmap clears the icon for that state instead of wrapping it.
		icons[state] = icon == null ? null : new KMultipartImage(icon);
		
		if (this.state == state) {
			this.setIcon(icons[state]);
		}
	}
}
