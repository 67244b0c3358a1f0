/*
 * Listens for OSGi configuration events about one device's configurables and forwards each one as
 * an AppConfigChangedEvent to that device's DeviceEventManager. The constructor builds an LDAP
 * filter from the configurables and registers this handler at once, so events flow until
 * unregisterHandler is called.
 */
package com.zennotec.cp.impl.app.mobile.event;

import com.zennotec.cp.impl.app.mobile.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ConfigurationHandler implements EventHandler {
	
	private static final int LOG_LEVEL = 6;
	
	/**
	 * Wildcard topic that matches every topic below com/zennotec/config.
	 */
	private static final String TOPIC[] = {"com/zennotec/config/*"};
	private String deviceId = null;
	private BundleContext bc = null;
	private ServiceRegistration reg = null;
	private DeviceEventManager eventManager = null;
	
	public ConfigurationHandler(String deviceId, BundleContext bcontext, ArrayList configurables, DeviceEventManager eventManager) {
		this.deviceId = deviceId;
		this.bc = bcontext;
		// All fields are set before registration because the event admin may deliver events as
		// soon as the service is registered.
		this.eventManager = eventManager;
		String configurableFilter = createConfigurableFilter(configurables);
		registerHandler(configurableFilter);
	}
	
	public void handleEvent(Event event) {
		String appType = (String)event.getProperty("configType");
		// Expects instanceId to be an Integer event property.
		int appId = ((Integer)event.getProperty("instanceId")).intValue();
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Configuration changed ["+appType+", "+appId+"]");
		}
		AppConfigChangedEvent appEvent = new AppConfigChangedEvent(appType, appId);
		eventManager.addEvent(appEvent);
	}
	
	public void registerHandler(String configurableFilter) {
		Dictionary props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, TOPIC);
		props.put(EventConstants.EVENT_FILTER, configurableFilter);
		reg = bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	public void unregisterHandler() {
		if (reg  != null) {
			reg.unregister();
			// Clearing the reference makes repeated calls do nothing.
			reg = null;
		}
	}
	
	// Builds an LDAP filter matching any of the given configurables by type and instance id
	private String createConfigurableFilter(ArrayList configurables) {
		// Example: types "A" with id 1 and "B" with id 2 give
		// "(|(&(configType=A)(instanceId=1))(&(configType=B)(instanceId=2)))"; an empty list gives
		// an empty string.
		StringBuffer sb = new StringBuffer();
		if (configurables.size() > 0) {
			sb.append("(|");
		}
		CPConfigurable configurable = null;
		for (int i = 0; i < configurables.size(); i++) {
			configurable = (CPConfigurable)configurables.get(i);
			sb.append("(&");
			sb.append("(").append("configType").append("=").append(configurable.getType()).append(")");
			sb.append("(").append("instanceId").append("=").append(configurable.getInstanceId()).append(")");
			sb.append(")");
		}
		if (configurables.size() > 0) {
			sb.append(")");
		}
		return sb.toString();
	}
	
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, new StringBuffer().append("[ConfigurationHandler][").append(deviceId).append("] ").append(msg).toString());
	}

}
