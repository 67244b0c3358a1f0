package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handles the event for CP web application from the configuration admin.
 *
 */
public class ConfigHandler 
	implements EventHandler
{
	private WebAppManager manager = null;
	
	/**
	 * Creates the handler.
	 * @param manager the web application manager.
	 */
	public ConfigHandler(WebAppManager manager)
	{
		this.manager = manager;
	}
	
	/**
	 * Releases the resources; nothing to release here.
	 */
	public void release()
	{
		
	}
	
	/**
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event)
	{
		String configType = (String)event.getProperty("configType");
		// "instanceId" must be an Integer; a missing or differently typed property throws here.
		int instanceId = ((Integer)event.getProperty("instanceId")).intValue();
		// The config tree is only logged; the update below reads its state from the configurable
		// itself.
		String tree = (String)event.getProperty("config");
		
		if( Logger.isDebugOn() )
		{
			Logger.debug("Received CONFIGURATION event for config" +
 	   			" configType="+configType+
 	   			" instanceId="+instanceId+
 	   			" tree="+tree);
		}
		
		CPConfigurable app = 
			WebAppActivator.getCPConfigurable(configType, instanceId);
		// If no configurable matches, the event is dropped after logging and no update happens.
		if( app == null )
		{
			Logger.error("Can not handle CONFIGURATION event!"+
				" CPConfigurable("+configType+","+instanceId+" is null!");
			return;
		}
		manager.updateCPWebApplication(app);
	}
}
