/*
 * Wraps one feed application instance and forwards configuration, requests and teardown to its
 * RSSControl. Both setRSSControl and configurationUpdated run control.init with the configuration
 * root, but only once a root exists.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class RSSApplication extends ApplicationWrapper{

	RSSControl control;

	public RSSApplication(String appType, int appId, ApplicationFactory factory) {
		super(appType, appId, factory);
	}
	
	/**
	 * When no configuration root exists yet, init is deferred until configurationUpdated runs.
	 */
	public void setRSSControl(RSSControl control){
		this.control = control;
		if (control != null && ((DefaultCPConfigurable) this).root != null)
			control.init(((DefaultCPConfigurable) this).root);
	}
		
	protected synchronized void configurationUpdated(){
		super.configurationUpdated(); 
		if (control != null && ((DefaultCPConfigurable) this).root != null)
			control.init(((DefaultCPConfigurable) this).root);
	}
	
	public void handleRequest(int dpId, Object value) {
		super.handleRequest(dpId, value);
		
		// data point 0 requests an update of all feeds
		if (control != null && dpId == 0) {
			// A true Boolean on data point 0 triggers a refresh of all feeds.
			Boolean val = (Boolean)value;
			if (val)
				control.updateAllFeeds();
		}
	}
	
	public synchronized void dispose(){
		super.dispose(); 
		if (control != null){
			control.dispose(); 	
			// Also drops the update event handler that Activator.isConfigurated may have
			// registered.
			control.activator.unregisterHandler(); 
		}
		control = null; 
	}
	
	public void deleteDB(){
		super.deleteDB();
		if (control != null){
			if (Logger.isDebugOn())
				Logger.debug("Delete DB");
			
			// Clears the control's cached feed data.
			control.cache.clear();
		}
	}
}
