/*
 * Callback pair for the start and end of a list scroll.
 */
package com.zennotec.cp.app.gui.basic;

public interface KListScrollListener {

	public void startScroll();
	
	public void endScroll();
}
