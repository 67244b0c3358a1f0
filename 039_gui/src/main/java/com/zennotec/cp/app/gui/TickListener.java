package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.basic.KMouseEvent;

/**
 * TickListener Interface
 */
public interface TickListener {
	/**
	 * Provides method for getting called when a tick occurs
	 */
	public void handleTick();
	/**
	 * Provides way to validate if the tick should propagated to the listener
	 * @param e The <code>Event</code> 
	 * @return return true to accept action, false to not
	 */
	public boolean acceptTick(KMouseEvent e);
}
