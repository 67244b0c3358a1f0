/*
 * Starts and stops the voice message bundle and serves as factory for its one application type.
 * start opens the Logger before the superclass start and then records the bundle's data-area path.
 * createApplicationService builds a VMControl and keeps it, so stop can remove its timers and
 * delete it before closing the logger. The service callbacks keep appman set to the
 * ApplicationManager matched by FILTER.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Bundle entry point and factory for the single "CP-VOICEMSG" application type; it also tracks the
 * ApplicationManager service.
 */
public class Activator extends AbstractApplicationFactory
{
	private static final String[] APP_TYPES = { "CP-VOICEMSG" };

	BundleContext bc;

	private ApplicationManager appman = null;

	private VMControl wrapper;
	private Logger logger = null;
	
	String storagePath;

	/**
	 * Built once at class load; it yields "(objectClass=" plus the ApplicationManager class name
	 * plus ")".
	 */
	private static final String FILTER = 
		"(objectClass="
			+ ApplicationManager.class.getName()
			+ ")";

	public void start(BundleContext context) throws Exception
	{
		bc = context;

		// The Logger is opened before super.start, so static Logger calls made from then on find a
		// log.
		logger = new Logger(bc);
		super.start(context);
		
		// getDataFile with an empty name gives the root of this bundle's persistent data area.
		storagePath = context.getDataFile("").getPath();
	}

	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		if(wrapper != null)
		{
			wrapper.removeTimers();
			wrapper.deleteApp();
		}
		wrapper = null;
		logger.close();
		logger = null;
		bc = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes()
	{
		return APP_TYPES;
	}

	public int getInstanceType(String applicationType)
	{
		return 1;
	}

	public ApplicationService createApplicationService(
		String applicationType,
		int instanceId)
	{
		// wrapper holds only the latest instance, and stop cleans up that one.
		wrapper = new VMControl(applicationType, instanceId, this);

		return wrapper;
	}

	public String getServicesFilter()
	{
		return FILTER;
	}

	public Object addingService(ServiceReference reference)
	{
		appman = (ApplicationManager) bc.getService(reference);
		return appman;
	}

	public void modifiedService(ServiceReference reference, Object service)
	{
	}

	public void removedService(ServiceReference reference, Object service)
	{
		// appman is cleared only if the departing service is the one it holds.
		if (service.equals(appman))
		{
			appman = null;
		}
	}
}
