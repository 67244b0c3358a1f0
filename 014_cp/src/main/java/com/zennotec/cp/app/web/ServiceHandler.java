package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The service listener for registration of web applications.
 *
 */
public class ServiceHandler 
  	implements ServiceTrackerCustomizer
{
	private BundleContext bc = null;
	
	private WebAppManager manager = null;

	private ServiceTracker tracker = null;
  
	/**
	 * Creates a new service listener which listens to registrations
	 * of {@link CPConfigurable} services from the <i>$configType</i> type.
	 * @param bc the bundle context
	 * @param manager the web application's manager.
	 */
	public ServiceHandler(BundleContext bc, WebAppManager manager)
	{
		this.bc = bc;
		this.manager = manager;
		try
		{
			// Matches CPConfigurable services whose appType property equals this manager's
			// configuration type.
			String filter = "(&(objectClass="+CPConfigurable.class.getName()+")"+
			 				"("+"appType"+"="+manager.getConfigurationType()+")" +
			 				")";
			tracker = new ServiceTracker( bc, bc.createFilter(filter), this );
			tracker.open();
		}
		catch(InvalidSyntaxException e)
		{
			// On a bad filter the tracker stays null and nothing is tracked; release() tolerates
			// that.
			e.printStackTrace();
		}
	}
	  
	/**
	 * Closes the tracker and releases the manager.
	 */
	public void release()
	{	
		if( tracker != null )
		{
			tracker.close();
			tracker = null;
		}
		manager = null;
	}
  
	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference ref)
	{
		// Returning null tells the tracker not to track this reference, so removedService is never
		// called for it.
		Object service = bc.getService( ref );
		if( service instanceof CPConfigurable )
		{
			CPConfigurable configurable = (CPConfigurable)service;
			manager.createCPWebApplication( configurable );
			return service;
		}
		return null;
	}
  
	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference ref, Object service) {}
  
	/**
	* @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	*/
	public void removedService(ServiceReference ref, Object service)
	{
		// Removal is keyed by instance id only, matching ApplicationHandler's delete path.
		if( service instanceof CPConfigurable )
		{
			CPConfigurable configration = (CPConfigurable)service;
			manager.destroyCPWebApplication( configration.getInstanceId() );
		}
	}
}
