/*
 * Variant of WTimerApplicationGUI whose createMainTimerPanel hook builds a SWTimerMainPanel,
 * passing it the parent and the parent size.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.trolltech.qt.core.QSizeF;

public class SWTimerApplicationGUI extends WTimerApplicationGUI {

	public SWTimerApplicationGUI(ApplicationContext appContext, WTimerApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	@Override
	protected WTimerMainPanel createMainTimerPanel(WTimerApplicationGUI parent, QSizeF parentSize) {
		return new SWTimerMainPanel(parent, parentSize);
	}
}
