/*
 * Publishes the control-unit browser servlet and its static resources on the HTTP service once the
 * control-unit admin, metadata manager, SimpleLogin and HttpService are all present. start
 * registers the activator as a ManagedService and opens a ServiceTracker matching any of the four.
 * Each arrival stores the service and tries registerServlet; each departure clears it and
 * withdraws both aliases. Configuration updates switch Basic-auth checking on the shared
 * BasicAuthenticationContext. registerServlet and unregisterServlet synchronize on the activator
 * and use the registered flag so the aliases are added or removed only once.
 */
package com.zalnoren.mbs.tools.control.browser;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Active Bundle to browse the Control Units
 */
public class ControlUnitBrowserActivator implements BundleActivator, ServiceTrackerCustomizer, 
	ManagedService
{
	public static final String CUBROWSER_ALIAS = "/controlunit";
	public static final String RESOURCE_ALIAS = "/controlunitbrowserres";
	
	/**
	 * LDAP filter that ORs four objectClass tests, so one tracker reports every needed service.
	 */
	private static final String FILTER = 
		"(|(objectClass="+ControlUnitAdmin.class.getName()+")"+
	 	"(objectClass="+MetaDataManager.class.getName()+")"+
	 	"(objectClass="+SimpleLogin.class.getName()+")"+
	 	"(objectClass="+HttpService.class.getName()+"))";
	
	Vector unknownIDs;
	private ServiceTracker tracker;
	static BundleContext bc;
	static ControlUnitAdmin cuAdmin;
	static MetaDataManager mdm;
	private SimpleLogin simpleLogin;
	private HttpService httpService;
	private boolean registered;
	/**
	 * Security defaults to on and is off only when the framework vendor property equals "Eclipse";
	 * updated can override this later.
	 */
	private boolean securityEnabled = (System.getProperty("org.osgi.framework.vendor")==null) ||
										!(System.getProperty("org.osgi.framework.vendor").equals("Eclipse"));
	
	private BasicAuthenticationContext httpContext;
	private ServiceRegistration managed;

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		unknownIDs = new Vector(20);
		bc = context;
		
		Hashtable ht = new Hashtable(2);
		// PID under which Configuration Admin delivers settings to updated.
		ht.put(Constants.SERVICE_PID, "mbs.cu.browser");
		managed = bc.registerService(ManagedService.class.getName(), this, ht);
		
		tracker = 
		    new ServiceTracker(bc, bc.createFilter(FILTER), this);
		tracker.open();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws BundleException {
		// Closing the tracker calls removedService for each tracked service, which withdraws the
		// aliases while bc is still set.
		tracker.close();
		tracker = null;
		
		if (managed!=null) {
			managed.unregister();
			managed = null;
		}
		
		bc = null;
		// Dropping the context means the next start builds a fresh one.
		httpContext = null;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// props is null when no configuration exists
		Object o = props != null ? props.get("enableSecurity") : null;
		if (o instanceof Boolean) {
			securityEnabled = ((Boolean)o).booleanValue();
		} else if (o instanceof String) {
			// A String follows Boolean parsing: only "true", in any case, enables security; any
			// other text disables it. A missing value or one of another type keeps the current
			// setting.
			securityEnabled = new Boolean((String)o).booleanValue();
		}
		
		// Pushes the change into an existing context so it applies to live requests without
		// re-registration.
		if (httpContext!=null) {
			httpContext.setSecurityEnabled(securityEnabled);
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {

	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {

		Object service = null;

		// Each instanceof check is independent, so an object implementing several of the
		// interfaces fills each matching field.
		service = bc.getService(reference);
		
		
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = (ControlUnitAdmin)service;
		}
		
		if (service instanceof MetaDataManager) {
			mdm = (MetaDataManager)service;
		}
		
		if (service instanceof SimpleLogin) {
			simpleLogin = (SimpleLogin)service;
		}
		
		if (service instanceof HttpService) {
			httpService = (HttpService)service;
		}
		
		// Tried on every arrival; it registers only when the last missing service has arrived.
		registerServlet();
		
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = null;
		}
		
		if (service instanceof MetaDataManager) {
			mdm = null;
		}
		
		if (service instanceof SimpleLogin) {
			simpleLogin = null;
		}
		
		boolean isHttp = false;
		if (service instanceof HttpService) {
			isHttp = true;
		}
		
		// The HttpService reference is kept until the aliases have been removed from it; it is
		// cleared only afterwards.
		if (isHttp) {
			synchronized (this) {
				if (registered) {
					registered = false;
					// Both aliases are removed together because registerServlet adds both before
					// setting registered.
					httpService.unregister(CUBROWSER_ALIAS);
					httpService.unregister(RESOURCE_ALIAS);
				}
				httpService = null;
			}
		} else {
			unregisterServlet();
		}
		// Balances the getService call made in addingService.
		bc.ungetService(reference);
	}
	
	/**
	 * True only when all four references are non-null.
	 */
	private final boolean allServicesAvailable() {
		return !((cuAdmin==null)||
				(mdm==null)||
				(simpleLogin==null)||
				(httpService==null));
	}
	
	private synchronized void registerServlet() {
		if (!registered) {
			if (allServicesAvailable()) {
				try {
					// The context is built once and reused across re-registrations; the login
					// service and security flag are set again each time, since either may have
					// changed.
					if (httpContext==null) {
						httpContext = new BasicAuthenticationContext(this.getClass());
					}
					httpContext.setSimpleLogin(simpleLogin);
					httpContext.setSecurityEnabled(securityEnabled);
					
					httpService.registerServlet(CUBROWSER_ALIAS, new ControlUnitBrowserServlet(), null, httpContext);
					// The "resources" path is resolved through httpContext.getResource, so it is
					// relative to this activator class.
					httpService.registerResources(RESOURCE_ALIAS, "resources", httpContext);
					// Set only after both registrations succeed; if either throws, the flag stays
					// false and the next service arrival tries again.
					registered = true;
				} catch (Exception e1) {
				}
			}
		}
	}
	
	private synchronized void unregisterServlet() {
		// Called from removedService after the departing field was nulled, so allServicesAvailable
		// is false and a registered browser is withdrawn.
		if (registered&&!allServicesAvailable()) {
			registered = false;
			if (httpService!=null) {
				httpService.unregister(CUBROWSER_ALIAS);
				httpService.unregister(RESOURCE_ALIAS);
			}
		}
	}
}
