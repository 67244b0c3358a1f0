package com.zennotec.cp.app.web;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handler for events of additional configuration data.
 * <p>See {@link BaseWebApplication}
 * 
 *
 */
public class AddConfigHandler implements EventHandler  
{
	/**
	 * Set to null by release(); handleEvent must not be called after that.
	 */
	private BaseWebApplication app;
	
	/**
	 * Creates the handler.
	 * @param app the web application to be notified.
	 */
	public AddConfigHandler(BaseWebApplication app)
	{
		this.app = app;
	}

	/**
	 * Releases the resources.
	 */
	public void release()
	{
		app = null;
	}

	/**
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) 
	{
		// Passes only the topic, so the application learns which configuration changed but not the
		// event's other properties.
		app.additionalConfigurationUpadated( event.getTopic() );
	}
}
