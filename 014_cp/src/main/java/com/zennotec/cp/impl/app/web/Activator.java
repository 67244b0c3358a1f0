/*
 * Bundle activator for the web portal. On start it registers a configurable for the portal
 * settings, the CPWebAccess service and an event handler for system-preference and shell-init
 * topics, and it tracks the channel dispatcher, resource provider and HTTP service. When the HTTP
 * service arrives, the portal's servlets and static resources are registered, with the main,
 * content and tree pages behind BJEHttpContext. The system locale is held in static state: it
 * starts as English, is recomputed from the configured language index when the resource provider
 * arrives or a subscribed event reports a new index, and BJEHttpContext reads it for each request.
 * The static login method checks credentials against the configurable and marks the session.
 */
package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.web.jsp.Content;
import com.zennotec.cp.impl.app.web.jsp.Frameset;
import com.zennotec.cp.impl.app.web.jsp.Login;
import com.zennotec.cp.impl.app.web.jsp.Main;
import com.zennotec.cp.impl.app.web.jsp.Tree;
import com.zennotec.cp.impl.app.web.jsp.Update;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.welnetra.services.wgui.channel.ChannelDispatcher;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer,
		EventHandler
{
	private static BundleContext bc = null;

	/**
	 * Static so that the static login method can read the credentials; it is null before start and
	 * after stop.
	 */
	private static CPWebAccessConfig cpWebAccessConfig = null;

	private CPWebAccessImpl cpWebAccess = null;

	private ServiceRegistration cpWebAccessReg = null;

	private HttpService httpService;

	private ServiceTracker tracker;

	private BJEHttpContext httpContext;

	private ServiceRegistration cpWebAccessConfigReg = null;

	private Logger logger = null;

	private ServiceRegistration configHandlerReg = null;

	/**
	 * Static so that notifyChannel can reach it; the tracker callbacks set and clear it.
	 */
	protected static ChannelDispatcher channelDispatcher;

	public static ResourceProvider resProviderService = null;

	public static final byte DEFAULT_SYSTEM_LANGUAGE_INDEX = 5;

	public static final String DEFAULT_SYSTEM_LANGUAGE = "en";

	/**
	 * Shared locale returned by getSystemLocale; start sets it to English before the tracker
	 * opens, and every later assignment is a new non-null Locale.
	 */
	private static Locale currentSystemLocale = null;

	/**
	 * Starts at -1, which a byte index read from config matches only if the stored value is -1, so
	 * the first handled event applies the locale and triggers a reload.
	 */
	private int currentSystemLanguageIndex = -1;

	private String SLASH = "/";

	public static String CP_SYS_PREFS = "CP-SYS-PREFS";

	private static String SYSTEM_LANGUAGE_PROPERTY_KEY = "SYSTEM_LANGUAGE";

	private AppUpdateHandler appUpdateHandler = null;

	public void start(BundleContext bc) throws Exception
	{
		Activator.bc = bc;
		logger = new Logger(bc);		
		// Set before the tracker opens, because opening it can deliver an already registered
		// resource provider, which then overwrites this default with the configured language.
		currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");
		try
		{
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER),
					this);
			tracker.open();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		registerConfigHandler();

		//------add configurable--------------------------
		cpWebAccessConfig = new CPWebAccessConfig();
		Dictionary props = new Hashtable(2);
		props.put("appType", "CP-WEBPORTAL");
		props.put("appId", new Integer(-1));
		cpWebAccessConfigReg = bc.registerService(CPConfigurable.class
				.getName(), cpWebAccessConfig, props);
		
		//-------add webaccess service----------------------
		cpWebAccess = new CPWebAccessImpl();
		Dictionary props2 = new Hashtable(1, 1);
		cpWebAccessReg = bc.registerService(CPWebAccess.class.getName(), 
				cpWebAccess, props2);

		//start update handler
		appUpdateHandler = new AppUpdateHandler(bc, cpWebAccess);
	}

	public void stop(BundleContext bc) throws Exception
	{
		// Shutdown sets the bje.web.update.tree system property to false, then releases the update
		// handler, the tracker and the event handler, withdraws both services, and sets the
		// property back to true at the end.
		SessionHandler.getInstance().invalidateCurrentSession();

		System.setProperty("bje.web.update.tree", "false");

		if(appUpdateHandler!=null)
		{
			appUpdateHandler.release();
			appUpdateHandler = null;
		}
		
		if (tracker != null)
		{
			tracker.close();
			tracker = null;
		}
		unregisterConfigHandler();

		if (cpWebAccessConfigReg != null)
		{
			cpWebAccessConfigReg.unregister();
			cpWebAccessConfig.clear();
			cpWebAccessConfig = null;
		}

		if (cpWebAccessReg != null)
		{
			cpWebAccessReg.unregister();
			cpWebAccessReg = null;
			cpWebAccess.clear();
			cpWebAccess = null;
		}
		logger.close();
		logger  = null;
		System.setProperty("bje.web.update.tree", "true");
	}

	/**
	 * Matches a service of any of the three types, and each arrival goes to addingService.
	 */
	public static final String SERVICES_FILTER = "(|" + "(objectClass="
			+ ChannelDispatcher.class.getName() + ")" + "(objectClass="
			+ ResourceProvider.class.getName() + ")" + "(objectClass="
			+ HttpService.class.getName() + ")" + ")";

	public Object addingService(ServiceReference ref)
	{
		Object service = bc.getService(ref);
		if (service instanceof ChannelDispatcher)
		{
			channelDispatcher = (ChannelDispatcher) service;
		}
		else if (service instanceof ResourceProvider)
		{
			resProviderService = (ResourceProvider) service;
			// The locale lookup needs the resource provider, so the configured index is applied as
			// soon as the provider arrives.
			setSystemLocale(readSystemLanguageIndex());
		}
		else if (service instanceof HttpService)
		{
			httpService = (HttpService) service;
			register();
		}
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service)
	{}

	public void removedService(ServiceReference ref, Object service)
	{
		if (service instanceof ChannelDispatcher)
			channelDispatcher = null;
		else if (service instanceof ResourceProvider)
			resProviderService = null;
		else if (service instanceof HttpService)
			unregister();
	}

	/**
	 * The root, frameset, redirect, login and update servlets get a null context, so the HTTP
	 * service uses its default one and no login is needed. Main, content and tree share one
	 * BJEHttpContext and redirect to /web/login until the session is logged in. The logo has its
	 * own LogoHttpContext. A failure in any call skips all the registrations after it.
	 */
	private void register()
	{
		httpContext = new BJEHttpContext();
		try
		{
			if (Logger.isDebugOn())
				Logger.debug("Register jsps...");
			httpService.registerServlet("/",
					new RedirectMain(), null, null);
			httpService.registerServlet("/web", new Frameset(),
					null, null);
			httpService.registerServlet("/web/redirect",
					new Redirect(), null, null);
			httpService.registerServlet("/web/login",
					new Login(), null, null);

			httpService.registerServlet("/web/update",
					new Update(), null, null);

			httpService.registerServlet("/web/main",
					new Main(), null, httpContext);
			httpService.registerServlet("/web/content",
					new Content(), null, httpContext);
			httpService.registerServlet("/web/tree",
					new Tree(), null, httpContext);

			httpService.registerResources("/web/res",
					"/resources", null);
			httpService.registerResources("/web/res/css",
					"/resources/css", null);
			httpService.registerResources("/web/res/images",
					"/resources/images", null);
			httpService.registerResources("/web/res/images/logo.jpg",
					"/resources/images/logo.jpg", new LogoHttpContext());
			httpService.registerResources("/web/res/js",
					"/resources/js", null);
		}
		catch (Exception e)
		{
			Logger.error("Unable to register jsp!", e);
		}
	}

	private void unregister()
	{
		httpService.unregister("/");
		httpService.unregister("/web");
		httpService.unregister("/web/login");
		httpService.unregister("/web/redirect");
		httpService.unregister("/web/update");
		httpService.unregister("/web/main");
		httpService.unregister("/web/content");
		httpService.unregister("/web/tree");
		
		httpService.unregister("/web/res");
		httpService.unregister("/web/res/css");
		httpService.unregister("/web/res/images");
	}

	/**
	 * The master account is tried first, and only when MASTER_USER is set and non-empty. Next,
	 * USER and PWD are compared; each falls back to "admin" when unset, and an empty USER fails
	 * this second check. A match stores "MASTER_USER" or "USER" under the bjelogin attribute that
	 * BJEHttpContext checks. For example, with nothing configured, admin/admin logs in as USER.
	 * Any exception, such as one from a null user name, yields false.
	 */
	public static boolean login(String userName, String password,
			HttpSession currentSession)
	{
		try
		{
			String user = cpWebAccessConfig
					.getPropertyValue("MASTER_USER");
			if (user == null)
				user = "";
			String pass = cpWebAccessConfig
					.getPropertyValue("MASTER_PWD");
			if (pass == null)
				pass = "";
			if ((!user.equals("") && userName.equals(user) && password
					.equals(pass)))
			{
				currentSession.setAttribute("bjelogin", "MASTER_USER");
				return true;
			}

			user = cpWebAccessConfig.getPropertyValue("USER");
			if (user == null)
				user = "admin";

			pass = cpWebAccessConfig.getPropertyValue("PWD");
			if (pass == null)
				pass = "admin";

			if (user.equals(""))
				return false;
			if (!(userName.equals(user) && password.equals(pass)))
			{
				return false;
			}
			else
			{
				currentSession.setAttribute("bjelogin", "USER");
				return true;
			}
		}
		catch (Exception e)
		{
			Logger.error("Unable to get username and password", e);
		}

		return false;
	}

	/**
	 * Runs for events on both subscribed topics and rereads the index each time. Only a changed
	 * index updates the locale and pushes a script through SessionHandler that reloads the
	 * top-level page at /web.
	 */
	public void handleEvent(Event event)
	{
		byte newSystemLanguageIndex = readSystemLanguageIndex();
		if (currentSystemLanguageIndex != newSystemLanguageIndex)
		{
			if (Logger.isDebugOn())
				Logger.debug("SYSTEM_LANGUAGE is changed.");
			setSystemLocale(newSystemLanguageIndex);
			String reload = "<script>top.document.location=\""
					+ "/web"
					+ "\";</script>";

			SessionHandler.sendToChannel(reload);
			currentSystemLanguageIndex = newSystemLanguageIndex;
		}

	}

	private void registerConfigHandler()
	{
		// The first topic is com/zennotec/config/CP-SYS-PREFS; the second lets the language be
		// checked again when the shell reports it is initialised.
		String topic[] = {
				"com/zennotec/config" + SLASH + CP_SYS_PREFS,
				"com/zennotec/shell/inited"
		};

		Hashtable props = new Hashtable(2);
		props.put("event.topics", topic);
		if (Logger.isDebugOn())
			Logger
					.debug("In webaccess Register CONFIGURATION handler with topic("
							+ "com/zennotec/config" + SLASH + CP_SYS_PREFS + ")");

		configHandlerReg = bc.registerService(EventHandler.class.getName(),
				this, props);
	}

	private void unregisterConfigHandler()
	{
		if (configHandlerReg != null)
			configHandlerReg.unregister();
	}

	/**
	 * Get the index of system language.
	 */
	private byte readSystemLanguageIndex()
	{
		// Each missing step, from the ApplicationManager down to the SYSTEM_LANGUAGE property,
		// leaves the default index 5. A property that is not a Byte throws ClassCastException,
		// which is caught and also gives the default.
		byte systemLanguageIndex = DEFAULT_SYSTEM_LANGUAGE_INDEX;

		ApplicationManager appManager = getAppManagerService();
		if (appManager == null)
		{
			if (Logger.isDebugOn())
				Logger
						.debug("Can not read sytem language. ApplicationManager service is null. Use default.");
			return systemLanguageIndex;
		}

		try
		{
			CPConfigurable configuration = appManager.getApplication(
					Activator.CP_SYS_PREFS, -1);
			if (configuration != null)
			{
				ConfigNode rootNode = configuration.getConfig();
				if (rootNode != null)
				{
					Object sysLanProp = rootNode.getProperty(
							SYSTEM_LANGUAGE_PROPERTY_KEY);
					if (sysLanProp != null)
					{
						systemLanguageIndex = ((Byte) sysLanProp).byteValue();
						if (Logger.isDebugOn())
							Logger.debug("SYSTEM_LANGUE property value is "
									+ systemLanguageIndex);
					}
					else
					{
						if (Logger.isDebugOn())
							Logger
									.debug("Can not read sytem language. SYSTEM_LANGUE property of CP-SYS-PREFS application is null! Use default.");
					}
				}
				else
				{
					if (Logger.isDebugOn())
						Logger
								.debug("Can not read sytem language. Root node of CP-SYS-PREFS application is null! Use default.");
				}
			}
			else
			{
				if (Logger.isDebugOn())
					Logger.debug("Can not read sytem language. CP-SYS-PREFS application is not found! Use default.");
			}
		}
		catch (Exception e)
		{
			Logger.error("Failed to read SYSTEM LANGUAGE. Use default. ", e);
		}

		return systemLanguageIndex;
	}

	/**
	 * Set system locale
	 * 
	 * @param systemLanguageIndex
	 *            the index of system language
	 */
	private void setSystemLocale(byte systemLanguageIndex)
	{
		// For example, index 5 gives the key SYSTEM_LANGUAGE_5, which is looked up in the
		// CP-SYS-PREFS resources with an English locale; the string found is used as the language
		// code.
		String systemLanaguageKey = "SYSTEM_LANGUAGE_"
				+ systemLanguageIndex;

		try
		{
			String systemLanguageLocale = resProviderService.getString(
					new String[] { CP_SYS_PREFS }, systemLanaguageKey,
					new Locale(DEFAULT_SYSTEM_LANGUAGE, ""));

			// A result equal to the key is taken to mean that no entry was found, and English is
			// used.
			if (!systemLanaguageKey.equals(systemLanguageLocale))
			{
				currentSystemLocale = new Locale(systemLanguageLocale, "");
				if (Logger.isDebugOn())
					Logger.debug("System locale is changed to: "
							+ currentSystemLocale + " ["
							+ systemLanguageIndex + "]");
			}
			else
			{
				if (Logger.isDebugOn())
					Logger
							.debug("Can not find locale property '"
									+ systemLanaguageKey + "' Use default.");
				currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");
			}
		}
		catch (Exception e)
		{
			// An absent resource provider ends here too, because the call on the null field
			// throws.
			Logger.error("Can not find locale property '" + systemLanaguageKey
					+ "' Use default.", e);
			currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");
		}
	}

	/**
	 * Get ApplicationManager service
	 * 
	 * @return ApplicationManager service
	 */
	private ApplicationManager getAppManagerService()
	{
		// Looked up on each call rather than tracked, so null means that no ApplicationManager is
		// registered at that moment.
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class
				.getName());
		if (ref != null)
			return (ApplicationManager) bc.getService(ref);
		return null;
	}

	public static Locale getSystemLocale()
	{
		return currentSystemLocale;
	}

	public static void notifyChannel()
	{
		// Does nothing while no channel dispatcher is tracked.
		if (channelDispatcher != null)
			channelDispatcher.toChannel();
	}

}
