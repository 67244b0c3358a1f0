package com.zennotec.cp.impl.gui.cf;

import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Timer callback arrives off the Qt thread, so the refresh is handed to the Qt event loop.
 */
class RemainingTimerListener implements TimerListener {

	RemainingTimerListener(CFPushButton4GUI gui){
		this.gui = gui;
	}
	final CFPushButton4GUI gui;
	public void timer(int timerId){
		// refresh the remaining time on the Qt thread while the scene is running
        if (gui.lastSceneAction == 0){
            QCoreApplication.invokeLater(new RemainingTimeRunnable(this));
        }
	}	
}
