/*
 * Immutable event carrying the type and instance id of a configuration that changed;
 * ConfigurationHandler builds it from an OSGi configuration event.
 */
package com.zennotec.cp.impl.app.mobile.event;

public class AppConfigChangedEvent implements MobileDeviceEvent {
	
	private String appType = null;
	private int appId;
	
	public AppConfigChangedEvent(String appType, int appId) {
		this.appType = appType;
		this.appId = appId;
	}
	
	public String getAppType() {
		return appType;
	}
	
	public int getAppId() {
		return appId;
	}
	
	public byte getType() {
		return APP_CONFIG_CHANGED;
	}

}
