package com.zennotec.cp.app.cscreens;

import com.zennotec.cp.app.cscreens.data.PageInfo;

/**
 * A control screens application (the welcome screen CP-WELCOME, the control screens CP-CS): the
 * controls it shows.
 */
public interface CScreensApp {

	/**
	 * Returns the control screen: one page, or several.
	 */
	public PageInfo getControlScreen();
}
