package com.zennotec.cp.gui.settings.utils;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;

/**
 * Keeps the settings GUI cell.
 */
public class SettingsGUICell {

	/**
	 * Null when the cell was created with an input only.
	 */
	private final KLabel label;

	private final KComponent input;

	/**
	 * Create the GUI cell with label and input component.
	 */
	public SettingsGUICell(KLabel label, KComponent input) {
		this.label = label;
		this.input = input;
	}

	/**
	 * Create the GUI cell with input component only.
	 */
	public SettingsGUICell(KComponent input) {
		this.label = null;
		this.input = input;
	}

	/**
	 * Sets the cell visible or invisible, together with its input and label if
	 * not <code>null</code>.
	 * 
	 * @param isVisible
	 *            - if the cell needs to be visible.
	 */
	public void setVisible(boolean isVisible) {
		this.input.setVisible(isVisible);
		if (this.label != null) {
			this.label.setVisible(isVisible);
		}
	}

	public KLabel getLabel() {
		return label;
	}

	public KComponent getInput() {
		return input;
	}

	/**
	 * Visibility follows the input, because setVisible always updates the input and the label only
	 * when present.
	 */
	public boolean isVisible() {
		return input.isVisible();
	}

}
