package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handles application create and delete events.
 * 
 *
 */
public class ApplicationHandler implements EventHandler 
{
	private WebAppManager manager;
	
	/**
	 * Creates the handler.
	 * @param manager the web application manager.
	 */
	public ApplicationHandler(WebAppManager manager)
	{
		this.manager = manager;
	}

	/**
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) 
	{		
		//		the application event consists of 3 parameters:
		// 		1) id - the type of the event(1 create, 2 delete)
		//		2) configType - the type(name) of the application
		//		3) instanceId the instance id of the application		
		int id = ((Integer)event.getProperty("id")).intValue();
		// Events must carry "id" and "instanceId" as Integer and "configType" as String; otherwise
		// the casts or unboxing throw before anything is logged.
		String appType = (String)event.getProperty("configType");
		int instanceId = ((Integer)event.getProperty("instanceId")).intValue();
		if( Logger.isDebugOn() )  
		{
			Logger.debug("Received APPLICATION event("+id+") for KApplication("+appType+","+instanceId+")");
		}
		
		// Only id 1 (create) and 2 (delete) are acted on; any other id is logged and ignored.
		if( id == 1 )
		{
			CPConfigurable app = 
				WebAppActivator.getCPConfigurable(appType, instanceId);
			// With no matching configurable, no web application is created and the error is only
			// logged.
			if( app == null )
			{
				Logger.error("Can not handle APPLICATION create event. KApplication("+appType+","+instanceId+") is null!" );
				return;
			}
			manager.createCPWebApplication(app);
		}
		else if( id == 2 )
		{
			// Delete needs only the instance id, so appType is not looked up here.
			manager.destroyCPWebApplication(instanceId);
		}
	}
}
