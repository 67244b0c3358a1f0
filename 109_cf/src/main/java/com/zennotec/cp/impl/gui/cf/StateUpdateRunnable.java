/*
 * Carries a state change from another thread to the Qt thread, where safeRun hands the saved
 * button and action code to stateUpdated0.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;

class StateUpdateRunnable extends QTRunnable{
	private final CFPushButtonGUI gui;
	private final CFPushButton pb;
	private final int action;

	StateUpdateRunnable(CFPushButtonGUI gui, CFPushButton pb, int action){
		this.gui = gui;
		this.pb = pb;
		this.action = action;
	}

	public void safeRun(){
        gui.stateUpdated0(pb, action);
	}
}
