package com.zennotec.cp.app.cscreens.data;

/**
 * A control screen of several pages.
 */
public interface MultiPageInfo extends PageInfo {

	public PageInfo[] getPages();
}
