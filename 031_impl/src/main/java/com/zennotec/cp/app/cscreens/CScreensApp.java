package com.zennotec.cp.app.cscreens;

import com.zennotec.cp.app.cscreens.data.PageInfo;

/**
 * A control screen service (CP-CS, CP-WELCOME): what its configuration shows.
 */
public interface CScreensApp {

	/**
	 * @return the screen as configured: a SinglePageInfo for a standard screen, a MultiPageInfo
	 *         with one page per swap page, room or floor
	 */
	PageInfo getControlScreen();
}
