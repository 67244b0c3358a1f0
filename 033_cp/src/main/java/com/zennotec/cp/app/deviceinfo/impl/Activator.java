/*
 * Publishes the "CP-DEVICE-INFO" application factory and its single status bar plugin. One service
 * tracker follows both the event admin service and the application manager, and the manager's
 * skin-loaded state creates or disposes the plugin's GUI. Each new wrapper replaces the previous
 * one and is registered as an event handler for VNC login, VNC logout and incoming call topics.
 * The service lookups store the last reference in a field, so each get should be paired with its
 * unget before the same service is fetched again.
 */
package com.zennotec.cp.app.deviceinfo.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {

	private ServiceReference resourceProviderRef;
	private ServiceReference hkeyRef;
	private ServiceReference firmwarehandlerRef;
	private ServiceReference atmelhandlerRef;
	private DeviceInfoStatusBarPlugin wrapper;
	private EventAdmin eventAdmin;
	private ServiceRegistration configEventHandlerReg;
	private KShell shell;
	
	private ServiceTracker shellTracker;
	
	private BundleContext bc;

	public void start(BundleContext bc) throws Exception
	{
		// The context is stored before the tracker opens because tracker callbacks, which may
		// arrive during open(), call bc.getService.
		this.bc = bc;
		super.init(bc);
		shellTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		shellTracker.open();
	}

	/**
	 * The tracker is closed first so no further GUI callbacks reach the wrapper while the factory
	 * and the wrapper are torn down.
	 */
	public void stop(BundleContext bc) throws Exception
	{
		if(shellTracker != null)
		{
			shellTracker.close();
			shellTracker = null;
		}
		
		if(configEventHandlerReg != null)
			configEventHandlerReg.unregister();
		
		super.destroy(bc);
		
		if(wrapper != null)
		{
			wrapper.dispose();
			wrapper = null;
		}
	}

	public ResourceProvider getResourceProvider()
	{
		BundleContext bc = getBundleContext();
		if(bc == null)
			return null;
		// The reference is kept so that ungetResourceProvider releases the same service.
		resourceProviderRef = bc.getServiceReference(ResourceProvider.class.getName());
		return (ResourceProvider)bc.getService(resourceProviderRef);
	}

	/**
	 * Matches only the hotkey configurable registered with appId -1 and takes the first match. It
	 * returns null on a bad filter or no match.
	 */
	public CPConfigurable getHKey()
	{
		BundleContext bc = getBundleContext();
		if(bc == null)
			return null;
		String filter = "(&(appType=CP-SYS-HKEY)(appId=-1))";
		// Cleared first so that a failed lookup leaves no stale reference for ungetHKey.
		hkeyRef = null;
		ServiceReference refs[];
		try
		{
			refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
		}
		catch(InvalidSyntaxException e)
		{
			return null;
		}
		if(refs == null || refs.length <= 0)
		{
			return null;
		} 
		else
		{
			hkeyRef = refs[0];
			return (CPConfigurable)bc.getService(hkeyRef);
		}
	}

	/**
	 * Uses the stored start context rather than getBundleContext. An absent service or config
	 * gives "", and any Throwable is printed and also gives "".
	 */
	public String readKNXAddress()
	{
		try
		{
			String filter = "(appType=CP-EIB)";
			ServiceReference refs[] = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if(refs == null || refs.length == 0)
				return "";
			CPConfigurable kixnet = (CPConfigurable)bc.getService(refs[0]);
			if(kixnet == null)
				return "";
			ConfigNode root = kixnet.getConfig();
			if(root == null)
				return "";
			String physicalAddress = (String)root.getProperty("PHYSICAL_ADDR");
			return physicalAddress;
		}
		catch(Throwable t)
		{
			System.out.println((new StringBuffer()).append("Cannot read PHYSICAL_ADDR ").append(t).toString());
			t.printStackTrace();
		}
		return "";
	}

	public String readPanelFriendlyName()
	{
		try
		{
			String filter = null;
			// A null filter matches every registered UPnP device; only the first reference is
			// used.
			ServiceReference refs[] = bc.getServiceReferences(UPnPDevice.class.getName(), filter);
			if(refs == null || refs.length == 0)
				return null;
			UPnPDevice upnp = (UPnPDevice)bc.getService(refs[0]);
			// An empty locale string is passed to getDescriptions.
			Dictionary descriptions = upnp.getDescriptions("");
			String name = (String)descriptions.get("UPnP.device.friendlyName");
			return name;
		}
		catch(Throwable t)
		{
			System.out.println((new StringBuffer()).append("Cannot read UPnP friendly name ").append(t).toString());
			t.printStackTrace();
		}
		return null;
	}

	public FirmwareHandler getFirmwareHandler()
	{
		BundleContext bc = getBundleContext();
		if(bc == null)
			return null;
		firmwarehandlerRef = bc.getServiceReference(FirmwareHandler.class.getName());
		return (FirmwareHandler)bc.getService(firmwarehandlerRef);
	}

	public AtmelHandler getAtmelHandler()
	{
		BundleContext bc = getBundleContext();
		if(bc == null)
			return null;
		atmelhandlerRef = bc.getServiceReference(AtmelHandler.class.getName());
		return (AtmelHandler)bc.getService(atmelhandlerRef);
	}

	public void ungetResourceProvider()
	{
		ungetService(resourceProviderRef);
	}

	public void ungetHKey()
	{
		ungetService(hkeyRef);
	}

	public void ungetFirmwareHandler()
	{
		ungetService(firmwarehandlerRef);
	}

	public void ungetAtmelHandler()
	{
		ungetService(atmelhandlerRef);
	}

	/**
	 * Any Throwable from the framework is swallowed, so an unget never disturbs the caller's
	 * finally block.
	 */
	private void ungetService(ServiceReference ref)
	{
		BundleContext bc = getBundleContext();
		if(bc != null)
			try
			{
				bc.ungetService(ref);
			}
			catch(Throwable throwable) { }
	}

	public String[] getApplicationTypes()
	{
		return APPLICATION_TYPE;
	}

	/**
	 * This factory produces only wrappers, never a standalone application.
	 */
	public KApplication createApplication(String applicationType, int appId)
	{
		return null;
	}

	/**
	 * Only one wrapper is live: the previous one is disposed and its event handler registration
	 * replaced. The GUI is built at once only if the shell already has its skin loaded; otherwise
	 * the tracker callbacks build it later. The field is assigned last, after the new handler is
	 * registered.
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType, int appId)
	{
		DeviceInfoStatusBarPlugin wrapper = this.wrapper;
		if(wrapper != null)
			wrapper.dispose();
		wrapper = new DeviceInfoStatusBarPlugin(applicationType, appId, this);
		if(shell != null && shell.isSkinLoaded())
			wrapper.createGUI();
		String configTopic[] = {
			"com/zennotec/vnc/login", "com/zennotec/vnc/logout", "bje/cp/phone/incomingcall"
		};
		Hashtable hashtable = new Hashtable(2);
		hashtable.put("event.topics", configTopic);
		if(configEventHandlerReg != null)
			configEventHandlerReg.unregister();
		configEventHandlerReg = bc.registerService(EventHandler.class.getName(), wrapper, hashtable);
		this.wrapper = wrapper;
		return wrapper;
	}

	public void postEvent(Event event)
	{
		if(eventAdmin != null)
			eventAdmin.sendEvent(event);
	}

	/**
	 * The tracker filter admits only the event admin and the application manager. The manager
	 * object is cast to KShell, so the shell must implement both interfaces. Returning the service
	 * keeps it tracked, so the later callbacks receive it.
	 */
	public Object addingService(ServiceReference reference)
	{
		Object service = bc.getService(reference);
		if(service instanceof ApplicationManager)
		{
			shell = (KShell)service;
			if(shell.isSkinLoaded())
				createGUI();
		} else
		if(service instanceof EventAdmin)
			eventAdmin = (EventAdmin)service;
		return service;
	}

	/**
	 * A skin reload or unload on the shell builds or removes the status bar GUI accordingly.
	 */
	public void modifiedService(ServiceReference reference, Object service)
	{
		if(!(service instanceof ApplicationManager))
			return;
		if(((KShell)service).isSkinLoaded())
			createGUI();
		else
			disposeGUI();
	}

	/**
	 * Losing the shell removes the GUI but keeps the wrapper, so a returning shell can rebuild it.
	 */
	public void removedService(ServiceReference reference, Object service)
	{
		if(service instanceof ApplicationManager)
			disposeGUI();
		else
		if(service instanceof EventAdmin)
			eventAdmin = null;
	}

	private void createGUI()
	{
		DeviceInfoStatusBarPlugin wrapper = this.wrapper;
		if(wrapper != null)
			wrapper.createGUI();
	}

	private void disposeGUI()
	{
		DeviceInfoStatusBarPlugin wrapper = this.wrapper;
		if(wrapper != null)
			wrapper.disposeGUI();
	}

	/**
	 * LDAP OR filter matching either object class, giving (|(objectClass=<EventAdmin
	 * name>)(objectClass=<ApplicationManager name>)).
	 */
	private static final String FILTER = (new StringBuffer()).append("(|(objectClass=").append(EventAdmin.class.getName()).append(')').append('(').append("objectClass").append('=').append(ApplicationManager.class.getName()).append("))").toString();
	private static final String APPLICATION_TYPE[] = {
		"CP-DEVICE-INFO"
	};

}
