package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Bundle entry point and factory for the single "CP-VOICEMSG" application type; it also tracks the
 * ApplicationManager service to keep a status bar reference.
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceListener
{
	private static final String[] APP_TYPES = { "CP-VOICEMSG" };

	BundleContext bc;

	private KStatusBar sb = null;

	private ApplicationManager appman = null;

	private VMControl wrapper;
	private VMFullScreenView sv;
	private Logger logger = null;
	
	String storagePath;

	static Class applicationManagerClass;

	/**
	 * Built once at class load; the cached Class lookup is written out by hand instead of using a
	 * class literal, and it yields "(objectClass=" plus the ApplicationManager class name plus
	 * ")".
	 */
	private static final String FILTER = 
		"(objectClass="
			+ (applicationManagerClass == null
				? (applicationManagerClass =
					loadClass("com.zennotec.cp.app.appmodel.ApplicationManager"))
				: applicationManagerClass)
				.getName()
			+ ")";

	public void start(BundleContext context)
	{
		bc = context;

		logger = new Logger(bc);
		try
		{
			// The listener is registered before the current reference is fetched, so a manager
			// registered in between is still seen through serviceChanged. The filter is a
			// constant, so the syntax exception is ignored.
			context.addServiceListener(this, FILTER);
		} catch (InvalidSyntaxException e)
		{
		}

		// If no manager is registered, ref is null and the getService call below depends on the
		// framework's handling of a null reference.
		ServiceReference ref =
			context.getServiceReference(
				(applicationManagerClass == null
					? (applicationManagerClass =
						loadClass("com.zennotec.cp.app.appmodel.ApplicationManager"))
					: applicationManagerClass)
					.getName());

		appman = (ApplicationManager) context.getService(ref);
		// The manager is cast to KShell, so it has to implement both interfaces or this throws
		// ClassCastException.
		if (appman != null) sb = ((KShell) appman).getStatusBar();			
		
		super.init(context);
		
		// Uses the data area root, the empty relative path, as the storage directory.
		storagePath = context.getDataFile("").getPath();
	}

	public void stop(BundleContext context)
	{
		// Unregistering from the application model happens first, so no new instance can be
		// created while the wrapper is torn down.
		super.destroy(context);
		sb = null;
		if(wrapper != null)
		{
			wrapper.removeTimers();
			wrapper.dispose();
		}
		wrapper = null;
		sv = null;
		// Logger.close clears the static log, so any static Logger call after this throws
		// NullPointerException.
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

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplication(java.lang.String,
	 * int)
	 */
	public KApplication createApplication(String applicationType, int instanceId)
	{
		// A type not in APP_TYPES yields null.
		for (int i = 0; i < APP_TYPES.length; i++)
		{
			if (APP_TYPES[i].equals(applicationType))
			{
				// This expects createApplicationWrapper to have run first; if wrapper is null,
				// setFullScreenView throws.
				sv = new VMFullScreenView(wrapper);
				wrapper.setFullScreenView(sv);
				return sv;
			}
		}
		return null;
	}

	public ApplicationWrapper createApplicationWrapper(
		String applicationType,
		int instanceId)
	{
		// Each call replaces the previous wrapper, so only the latest one is disposed in stop.
		wrapper = new VMControl(applicationType, instanceId, this);

		return wrapper;
	}

	public void serviceChanged(ServiceEvent event)
	{
		Object eventService;

		switch (event.getType())
		{
			case ServiceEvent.REGISTERED :
				eventService = bc.getService(event.getServiceReference());
				if (eventService instanceof ApplicationManager)
				{
					appman = (ApplicationManager) eventService;
					sb = ((KShell) appman).getStatusBar();
				}
				break;
			case ServiceEvent.MODIFIED :
				eventService = bc.getService(event.getServiceReference());
				if (eventService instanceof ApplicationManager)
				{
					appman = (ApplicationManager) eventService;
					sb = ((KShell) appman).getStatusBar();
				}
				break;

			case ServiceEvent.UNREGISTERING :
				eventService = bc.getService(event.getServiceReference());

				// Throws NullPointerException if getService returns null for the unregistering
				// reference.
				if (eventService.equals(appman))
				{
					appman = null;
					sb = null;
				}

				break;
		}
	}

	public KStatusBar getStatusBar()
	{
		return sb;
	}

	/**
	 * Rethrows a missing class as an Error, so FILTER initialisation fails the class load instead
	 * of returning null.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);

		} catch (ClassNotFoundException e)
		{

			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
