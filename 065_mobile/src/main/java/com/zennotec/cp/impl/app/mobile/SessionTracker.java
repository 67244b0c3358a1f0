/*
 * Ties a device's connection state to an HTTP session: binding this object into a session reports
 * the device as connected, and unbinding it, by removal or session invalidation, reports it
 * disconnected.
 */
package com.zennotec.cp.impl.app.mobile;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionTracker implements HttpSessionBindingListener {
	
	private String deviceId;
	private MobileApplicationImpl mobileApp = null;
	
	public SessionTracker(String deviceId, MobileApplicationImpl app) {
		this.deviceId = deviceId;
		mobileApp = app;
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
		mobileApp.deviceConnected(deviceId);
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		mobileApp.deviceDisconnected(deviceId);

	}

}
