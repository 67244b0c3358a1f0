/*
 * Keeps the web applications of one application type in step with a tracked CPWebAccess service.
 * The constructor opens a ServiceTracker. When a matching service is added, event or service
 * handlers are registered according to configType, and unless configType is 0 every configured
 * application is built and handed to that service. When the service goes away, the same steps are
 * undone. Built applications live in a table keyed by instance id, and the shared JSP servlet is
 * registered with the HttpService when the table gains its first entry and unregistered when it
 * loses its last one.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WebAppManager implements WebAppService, ServiceTrackerCustomizer {
	public static final String SLASH = "/";
	public static final String CP_PIN = "CP-PIN";

	/**
	 * Tracker filter matching any service registered under the CPWebAccess class name.
	 */
	public String filter = "(objectClass=" +
			 CPWebAccess.class.getName() +
			 ")";

	/**
	 * The CPWebAccess service most recently added by the tracker; null while none is present, in
	 * which case applications are still built but not handed to it.
	 */
	private CPWebAccess webAccess    = null;

	private ServiceRegistration configHandlerReg = null;
	private ConfigHandler  configHandler = null;
	private ServiceRegistration appHandlerReg = null;
	private ApplicationHandler appHandler = null;
	private ServiceHandler serviceHandler = null;

	/**
	 * Maps Integer instance ids to BaseWebApplication objects; its size decides when the JSP
	 * servlet is registered and unregistered.
	 */
	private Hashtable webApplications;
	private BundleContext bc  = null;
	private int group;
	/**
	 * 1 selects the application event handler and 0 the service handler; for 0,
	 * registerAllApplications and unregisterAllApplications return at once.
	 */
	private int configType;
	private String appType;
	private String jspAlias;
	private WebAppFactory webAppFactory;
	private String resourceType;
	private int startIndex;
	private Servlet jsp = null;
	/**
	 * When true, applications are created even if their configuration is null, and
	 * resetCPWebApplication only updates.
	 */
	private boolean installWebAppIfNull ;
	private ServiceTracker tracker = null;


	public WebAppManager(BundleContext bc, int configType,
						 String appType, WebAppFactory webAppFactory,
						 String jspAlias, Servlet jsp,
						 int group, String resourceType, int startIndex, boolean toInstall) {
		super();
		this.bc       = bc;
		this.group    = group;
		this.configType = configType;
		this.appType  = appType;
		this.jspAlias = jspAlias;
		this.jsp      = jsp;
		this.webAppFactory = webAppFactory;
		this.resourceType  = resourceType;
	    this.startIndex = startIndex;
		this.installWebAppIfNull = toInstall;
		webApplications = new Hashtable();
		// All fields must be assigned before this point, because opening the tracker calls
		// addingService right away for any CPWebAccess already registered, and that builds
		// applications from these fields.
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
			tracker.open();
		} catch (InvalidSyntaxException isex) {}

	}

	public String getAppType() {
		return appType;
	}

	/**
	 * Returns the same value as getAppType.
	 */
	protected String getConfigurationType() {
		return appType;
	}

	public boolean isServiceType() {
		return configType == 0 ;
	}

	/**
	 * Closing the tracker calls removedService for each tracked service, so handlers and
	 * applications are torn down here; the null check makes a second call do nothing.
	 */
	public void release() {
		if (tracker != null){
			tracker.close();
			tracker = null;
		}
	}


	/**
	 * Returning the service makes the tracker track it, while returning null makes the tracker
	 * ignore the reference. A later CPWebAccess replaces the one held in webAccess.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof CPWebAccess) {
			webAccess = (CPWebAccess)service;
			handleAdding();
			return service;
		}
		return null;
	}

	public void modifiedService(ServiceReference ref, Object serice) {
	}

	/**
	 * handleRemoving runs before webAccess is cleared so that unregisterCPWebApplication can still
	 * tell the leaving service about each application.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof CPWebAccess) {
			handleRemoving();
			webAccess = null;
		}
	}

	/**
	 * configType values other than 0 and 1 register neither handler, but the configuration handler
	 * is registered in every case.
	 */
	private void handleAdding() {
		if (configType == 1) {
			registerAppHandler();
		}
		else if (configType == 0) {
			registerServiceHandler();
		}
		registerConfigHandler();
		// When the system property com.zennotec.update is true, handlers are registered but no
		// applications are created here.
		boolean isFullUpdate = (Boolean.getBoolean("com.zennotec.update")) ;
		if (!isFullUpdate) registerAllApplications();
	}

	/**
	 * Undoes handleAdding in roughly reverse order, with the applications destroyed last.
	 */
	private void handleRemoving() {
		unregisterConfigHandler();
		if (configType == 1) {
			unregisterAppHandler();
		}
		else  if (configType == 0) {
			unregisterServiceHandler();
		}
		unregisterAllApplications();
	}



	/**
	 * Builds one application from a configuration, stores it under its instance id and hands it to
	 * webAccess. Setup runs setParams, initComponents, appInited and configurationUpdated in that
	 * order. If any step throws, the application's components are released, it is destroyed, and
	 * it is neither stored nor handed on.
	 */
	void createCPWebApplication(CPConfigurable configuration) {
		ConfigNode config = configuration.getConfig();
		String appType = configuration.getType();
		int instanceId = configuration.getInstanceId();
		if (!installWebAppIfNull && config == null) {
			if (Logger.isDebugOn())
				Logger.debug("SKIP Creating Web Application for [" + appType + "," + instanceId + "]. Configuration is NULL.");
			return ;
		}
		BaseWebApplication webApplication = webAppFactory.newInstance();
		try {
			if (Logger.isDebugOn()) Logger.debug("Create Web Application for [" + appType + "," + instanceId + "]");
			webApplication.setParams(bc, appType, instanceId, configuration, jspAlias, group, resourceType, startIndex);
			webApplication.initComponents(appType, instanceId + "");
			webApplication.appInited();
			webApplication.configurationUpdated();
			// Checked before the put so the servlet is registered only for the first application:
			// with an empty table the size is 0 and the JSP is registered, while after the put the
			// size is 1 and a second application skips this.
			if (webApplications.size() == 0)
				registerJSP();
			webApplications.put(new Integer(instanceId), webApplication);
		}
		catch(Exception e) {
			Logger.error("FAILED to init CPWebApplication [" + appType + ", " + instanceId + "]", e);
			System.out.println("\r\nFAILED to init CPWebApplication [" + appType + ", " + instanceId + "]");
			webApplication.releaseComponents();
			webApplication.appDestoroyed();
			webApplication = null ;
			return ;
		}
		// Reached only on success, after the application is already in the table.
		registerCPWebApplication(webApplication);
	}

	/**
	 * Does nothing for an unknown id. Otherwise the application is released and destroyed, removed
	 * from webAccess and from the table, and the JSP servlet is unregistered once the table is
	 * empty.
	 */
	void destroyCPWebApplication(int instanceId) {

		if (webApplications.containsKey(new Integer(instanceId))) {
			if (Logger.isDebugOn())
				Logger.debug("Destroy Web Application for [" + appType + "," + instanceId + "]");
			BaseWebApplication webApplication = (BaseWebApplication) webApplications.get(new Integer(instanceId));
			webApplication.releaseComponents();
			webApplication.appDestoroyed();
			unregisterCPWebApplication(webApplication);
			webApplications.remove(new Integer(instanceId));
			if (webApplications.size() == 0)
				unregisterJSP();
			webApplication = null ;
		}
	}

	/**
	 * Looks the application up by the configuration's instance id and only calls
	 * configurationUpdated; unlike the no-argument variant it does not call appUpdated.
	 */
	void updateCPWebApplication(CPConfigurable configuration) {
		String appType = configuration.getType();
		int instanceId = configuration.getInstanceId();
		if (webApplications.containsKey(new Integer(instanceId))) {
			if (Logger.isDebugOn())
				Logger.debug("Configuration updated for [" + appType + "," + instanceId + "]");
			BaseWebApplication webApplication = (BaseWebApplication) webApplications.get(new Integer(instanceId));
			webApplication.configurationUpdated();
		} else
			Logger.error("Received Configuration updated event is not for " + appType);
	}

	/**
	 * Works on the instance with id -1 unless installWebAppIfNull is set, in which case it only
	 * updates the configuration's own instance. Otherwise: present with a null configuration is
	 * destroyed, present with a configuration is updated, absent with a configuration is created,
	 * and absent with a null configuration is left alone.
	 */
	public void resetCPWebApplication(CPConfigurable configuration) {
		Integer instanceId = new Integer(-1);
		if (installWebAppIfNull) {
			updateCPWebApplication(configuration);
		} else {
			if (webApplications.containsKey(instanceId)) {
				if (configuration.getConfig() == null) {
					destroyCPWebApplication(-1);
				} else {
					updateCPWebApplication();
				}
			} else {
				if (configuration.getConfig() != null)
					createCPWebApplication(configuration);
			}
		}
	}

	/**
	 * Targets the instance with id -1 and calls configurationUpdated before appUpdated.
	 */
	public void updateCPWebApplication() {
		Integer instanceId = new Integer(-1);
		if (webApplications.containsKey(instanceId)) {
			if (Logger.isDebugOn())
				Logger.debug("Configuration updated for [" + appType + "," + instanceId + "]");
			BaseWebApplication webApplication = (BaseWebApplication) webApplications.get(instanceId);
			webApplication.configurationUpdated();
			webApplication.appUpdated();
		} else
			Logger.error("Received Configuration updated event is not for " + appType);
	}

	/**
	 * Fetches the configurations for appType from WebAppActivator and creates one application for
	 * each; a null result creates nothing. Failures are handled inside createCPWebApplication, so
	 * one bad configuration does not stop the loop.
	 */
	public void registerAllApplications() {
		if (configType == 0) {
			return ;
		}
		CPConfigurable[] applications = WebAppActivator.getApplications(appType);
		if (applications != null) {
			if (Logger.isDebugOn()) System.out.println("Create all CPWebApplications for " + appType + ": " + applications.length);
			for(int i = 0; i < applications.length; i++) {
				createCPWebApplication(applications[i]);
			}
		}
	}

	/**
	 * Destroys each stored application by its instance id, which also unregisters the JSP servlet
	 * when the last one goes.
	 */
	public void unregisterAllApplications() {
		if (configType == 0) {
			return ;
		}
		if (Logger.isDebugOn()) System.out.println("Destroy all CPWebApplications for " + appType);
		Enumeration webApps = webApplications.elements();
		while(webApps.hasMoreElements()) {
			BaseWebApplication webApp = (BaseWebApplication) webApps.nextElement();
			destroyCPWebApplication(webApp.getInstanceId());
		}
	}

	/**
	 * The registration is kept so unregisterConfigHandler can remove it; the topic is passed as a
	 * one-element array under the EventAdmin topic property.
	 */
	private void registerConfigHandler() {
		configHandler = new ConfigHandler(this);
		// Event topic is com/zennotec/config/ followed by the application type, for example
		// com/zennotec/config/xyz for type xyz.
		String [] topic = { new StringBuffer(32).append("com/zennotec/config/").append(appType).toString() };
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, topic);
		if (Logger.isDebugOn())
			Logger.debug("Register CONFIGURATION handler for " + appType);
		configHandlerReg = bc.registerService(
			EventHandler.class.getName(),
			configHandler, props);

	}

	/**
	 * Unregisters the event handler registration and releases the handler itself.
	 */
	private void unregisterConfigHandler() {
		if (configHandlerReg != null)
			configHandlerReg.unregister();
		if (configHandler != null) {
			configHandler.release();
			configHandler = null ;
		}
	}

	/**
	 * The null check keeps a second call from creating another handler.
	 */
	private void registerServiceHandler() {
		if (serviceHandler == null) {
			if (Logger.isDebugOn())
				Logger.debug("Register SERVICE handler for " + appType);
			this.serviceHandler = new ServiceHandler(bc, this);
		}
	}

	private void unregisterServiceHandler() {
		if (serviceHandler != null) {
			serviceHandler.release();
			serviceHandler = null ;
		}
	}

	/**
	 * Registers an ApplicationHandler as an EventHandler for this type's application topic and
	 * keeps the registration for unregisterAppHandler.
	 */
	private void registerAppHandler() {
		appHandler = new ApplicationHandler(this);
		// Event topic is com/zennotec/app/ followed by the application type.
		String [] topic = { new StringBuffer(32).append("com/zennotec/app/").append(appType).toString() };
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, topic);
		if (Logger.isDebugOn())
			Logger.debug("Register APPLICATION handler for " + appType);
		appHandlerReg = bc.registerService(
			EventHandler.class.getName(),
			appHandler, props);
	}

	private void unregisterAppHandler() {
		if (appHandlerReg != null)
			appHandlerReg.unregister();
		if (appHandler != null) {
			appHandler = null;
		}
	}

	/**
	 * Without a CPWebAccess service the application stays in the table but is not handed on.
	 */
	private void registerCPWebApplication(CPWebApplication app) {
		if (webAccess != null) {
			if (Logger.isDebugOn()) Logger.debug("Register CPWebApplication [" + app.getApplicationType() + ", " + app.getInstanceId() + "]");
			webAccess.registerCPWebApplication(app);
		}
	}

	private void unregisterCPWebApplication(CPWebApplication app) {
		if (webAccess != null) {
			if (Logger.isDebugOn()) Logger.debug("Unregister CPWebApplication [" + app.getApplicationType() + ", " + app.getInstanceId() + "]");
			webAccess.unregisterCPWebApplication(app);
		}
	}

	/**
	 * Registers the jsp servlet under the full alias built from group and jspAlias, with no init
	 * parameters and a BJEHttpContext. If no HttpService is available nothing is registered;
	 * registration errors are printed and otherwise ignored.
	 */
	private void registerJSP() {
		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.registerServlet(
					WebAppActivator.getFullAlias(group, jspAlias),
					jsp,
					null,
					new BJEHttpContext());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same full alias as registerJSP, so both must be built from the same group and
	 * jspAlias.
	 */
	private void unregisterJSP() {
		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.unregister(WebAppActivator.getFullAlias(group, jspAlias));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the HttpService for whichever reference the framework picks, or null when none is
	 * registered.
	 */
	private HttpService getHttpService() {
		ServiceReference ref = bc.getServiceReference(
			HttpService.class.getName()
		);
		if (ref != null)
			return (HttpService) bc.getService(ref);
		return null ;
	}
}
