package com.zennotec.cp.app.cscreens.data;

/**
 * A page of a control screen.
 */
public interface PageInfo {

	/**
	 * Returns the page's type.
	 */
	public String getType();
}
