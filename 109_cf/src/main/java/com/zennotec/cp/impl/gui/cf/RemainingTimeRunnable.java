/*
 * Queued by RemainingTimerListener on each timer tick; on the Qt thread it refreshes the button's
 * remaining-time text.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.gui.util.QTRunnable;

class RemainingTimeRunnable extends QTRunnable {

	RemainingTimeRunnable(RemainingTimerListener listener){
		this.listener = listener;
	}
	private final RemainingTimerListener listener; 
	public void safeRun(){
        listener.gui.updateRemainingTime(false);
	}
}
