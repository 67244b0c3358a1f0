/*
 * Routes button state changes onto the Qt application thread: stateUpdated calls stateUpdated0
 * directly when already on that thread and otherwise queues a StateUpdateRunnable. Subclasses
 * override stateUpdated0, which does nothing here.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.trolltech.qt.core.QCoreApplication;

public abstract class CFPushButtonGUI extends CFControlFrameGUI {
	public CFPushButtonGUI(ApplicationContext appContext, CFApplicationGUIFactory factory){
		super(appContext, factory);
	}

	public final void stateUpdated(CFPushButton pb, int action){
		if (AbstractControlFrameGUI.isQApplicationThread()){
			stateUpdated0(pb, action);
		}else{
			QCoreApplication.invokeLater(new StateUpdateRunnable(this, pb, action));
		}
	}

	/**
	 * in Qt app context!!!
	 */
	protected void stateUpdated0(CFPushButton pb, int action){
	}
}
