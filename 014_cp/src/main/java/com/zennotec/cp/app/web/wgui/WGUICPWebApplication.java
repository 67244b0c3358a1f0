/*
 * Base for web applications that publish a JSP page under a group-specific alias once three
 * services are all present: a channel dispatcher, the HTTP service and the CPWebAccess registry. A
 * service tracker stores each arriving service in a field. When the last of the three arrives, the
 * subclass components are initialised, the page is registered behind BJEHttpContext's login check,
 * and the application registers itself with CPWebAccess. Losing any one of them reverses these
 * steps before its field is cleared.
 */
package com.zennotec.cp.app.web.wgui;

import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.CPWebApplication;

import javax.servlet.jsp.HttpJspPage;

import org.welnetra.services.wgui.channel.ChannelDispatcher;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class WGUICPWebApplication implements CPWebApplication,
		ServiceTrackerCustomizer
{
	protected ChannelDispatcher channelDispatcher;

	private BundleContext bc = null;

	private ServiceTracker tracker;

	private HttpService httpService;

	private CPWebAccess cpWebAccess;

	protected int group;

	protected String alias;

	protected HttpJspPage jsp;

	protected String fullAlias;

	public WGUICPWebApplication(BundleContext bc)
	{
		this.bc = bc;
		// initApp must set group and alias here, because getFullAlias reads them on the next line.
		initApp();
		fullAlias = getFullAlias();
		try
		{
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER),
					this);
			// Opening the tracker can call addingService for services that are already registered,
			// so setup may run before the constructor returns.
			tracker.open();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String getAlias()
	{
		return fullAlias;
	}

	public int getGroup()
	{
		return group;
	}

	public void destroy()
	{
		if (tracker != null)
		{
			tracker.close();
			tracker = null;
		}
	}

	protected abstract void initApp();

	protected abstract void initComponents();

	protected abstract void releaseComponents();

	/**
	 * Matches a service of any of the three types, so every arrival and removal reaches the
	 * callbacks below.
	 */
	public static final String SERVICES_FILTER = "(|"
			+ "(objectClass="
			+ ChannelDispatcher.class.getName() + ")"
			+ "(objectClass="
			+ HttpService.class.getName() + ")"
			+ "(objectClass="
			+ CPWebAccess.class.getName() + ")" + ")";

	public Object addingService(ServiceReference ref)
	{
		Object service = bc.getService(ref);
		if (service instanceof ChannelDispatcher)
		{
			channelDispatcher = (ChannelDispatcher) service;
			handleAdding();
		}
		else if (service instanceof HttpService)
		{
			httpService = (HttpService) service;
			handleAdding();
		}
		else if (service instanceof CPWebAccess)
		{
			cpWebAccess = (CPWebAccess) service;
			handleAdding();
		}
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service)
	{}

	public void removedService(ServiceReference ref, Object service)
	{
		if (service instanceof ChannelDispatcher)
		{
			// Teardown runs before the field is cleared, while handleRemove still sees all three
			// services; the null field then holds off handleAdding until that service returns.
			handleRemove();
			channelDispatcher = null;
		}
		else if (service instanceof HttpService)
		{
			handleRemove();
			httpService = null;
		}
		else if (service instanceof CPWebAccess)
		{
			handleRemove();
			cpWebAccess = null;
		}
	}

	private void handleAdding()
	{
		if (channelDispatcher != null && httpService != null
				&& cpWebAccess != null)
		{
			initComponents();
			try
			{
				// BJEHttpContext makes every request to the page pass its login check; the init
				// parameters are null.
				httpService.registerServlet(fullAlias, jsp, null,
						new BJEHttpContext());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			cpWebAccess.registerCPWebApplication(this);
		}
	}

	private void handleRemove()
	{
		// Does nothing unless all three services are still set, which is the same condition
		// handleAdding requires.
		if (channelDispatcher == null || httpService == null
				|| cpWebAccess == null)
			return;

		if (channelDispatcher != null)
		{
			releaseComponents();
		}

		if (httpService != null)
		{
			httpService.unregister(fullAlias);
		}

		if (cpWebAccess != null)
		{
			cpWebAccess.unregisterCPWebApplication(this);
		}
	}

	private String getFullAlias()
	{
		String subAlias = null;
		// For example, group 2 with alias "/status" yields "/web/apps/status"; groups 3, 1 and 4
		// map to /cframes, /settings and /pages.
		switch (group)
		{
			case 3:
				subAlias = "/cframes";
				break;

			case 1:
				subAlias = "/settings";
				break;

			case 4:
				subAlias = "/pages";
				break;

			case 2:
				subAlias = "/apps";
				break;
		}

		return "/web" + subAlias + alias;
	}

	public abstract int getPreferedPosition();

	public abstract String getApplicationType();

	public abstract int getInstanceId();
}
