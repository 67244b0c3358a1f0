/*
 * Builds the status-bar variant of the RTC GUI. The superclass gets -1 as its character, and
 * createRTCControl supplies an RTCStatusBarView bound to the RTC application's instance id, with
 * general parameters applied. setDisposeListener casts rtcControl and forwards to that view.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.RTCControl;
import com.zennotec.cp.app.rtc3.RTCApplication;

import org.osgi.framework.BundleContext;

public class StatusBarRTCGUIImpl extends RTCGUIImpl {
	public static final int STATUS_BAR_CHARACTER = -1;

	public StatusBarRTCGUIImpl(BundleContext bc, RTCApplication rtcApplication) {
		super(bc, rtcApplication, STATUS_BAR_CHARACTER);
	}

	protected RTCControl createRTCControl() {
		final RTCStatusBarView control = new RTCStatusBarView(super.bc, ((ApplicationService) super.rtcApplication).getInstanceId());
		CFUtils.applyGeneralParams((ApplicationService) super.rtcApplication, control);
		return control;
	}

	/**
	 * Sets the listener to be notified upon release
	 */
	void setDisposeListener(DisposeListener disposeListener) {
		((RTCStatusBarView) super.rtcControl).setDisposeListener(disposeListener);
	}
	
}
