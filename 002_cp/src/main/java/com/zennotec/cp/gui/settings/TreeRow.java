package com.zennotec.cp.gui.settings;

/**
 * Classes implementing this interface bring knowledge about a single row on a settings tree.
 */

public interface TreeRow {
	/**
	 * Enables or disables this row on the settings tree.
	 */
	public void setEnabled(boolean enabled);
}
