/*
 * Static helpers that find configurable applications and services through the OSGi service
 * registry. The public bc field must be set before any call, because every lookup goes through it.
 * Most methods first get the ApplicationManager through getAppManagerService and return an empty
 * collection when none is registered. getCPConfigurable falls back to a registry search when the
 * manager has no match.
 */
package test.bje.cp.tool;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Utils {
	/**
	 * Shared by every helper; while it is null, getAppManagerService throws NullPointerException.
	 */
	public static BundleContext	bc = null;

	/**
	 * @param type
	 * @param instanceId
	 * @return CPConfigurable application or service instance
	 */
	public static CPConfigurable getCPConfigurable(String type, int instanceId) {
		// The manager's exact type and instance match is tried first.
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			CPConfigurable app = appManager.getApplication(type, instanceId);
			if (app != null) {
				return app;
			}
		}

		// The fallback matches only on appType and returns the first reference, so instanceId
		// plays no part here; errors are printed and the method returns null.
		try {
			String filter = "(" + "appType" + '=' + type + ')';
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if (refs != null && refs.length > 0) {
				return (CPConfigurable)bc.getService(refs[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// application type 0
	public static Vector getAppsAlways() {	// Vector<CPConfigurable>
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			// Per the comment above, 0 selects the "always" kind; 1 and 2 below select the
			// singleton and multiple kinds.
			CPConfigurable[] appInfos = appManager.getApplications(0);
			for (int i = 0; i < appInfos.length; i++) {
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	// application type 1
	public static Vector getAppsSingleton() {	// Vector<CPConfigurable>
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(1);
			for (int i = 0; i < appInfos.length; i++) {
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	// application type 2
	public static Hashtable getAppsMultiple() {	// Hashtable<String:AppType, Vector<multiple_applications>>
		// Groups by getType: instances a1 and a2 of type X and b1 of type Y give {X:[a1,a2],
		// Y:[b1]}; put runs on every pass but only changes the table the first time a type
		// appears.
		Hashtable apps = new Hashtable();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(2);
			String type = null;
			Vector multiApps;
			for (int i = 0; i < appInfos.length; i++) {
				type = appInfos[i].getType();
				multiApps = (Vector)apps.get(type);
				if (multiApps == null) {
					multiApps = new Vector();
				}
				multiApps.addElement(appInfos[i]);
				apps.put(type, multiApps);
			}
		}
		return apps;
	}

	// application type 2
	public static Vector getAppsMultiple_() {	// Vector<CPConfigurable>
		// Same query as getAppsMultiple, returned as one flat list.
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(2);
			for (int i = 0; i < appInfos.length; i++) {
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	public static Vector getCPConfigurablesApps() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			ApplicationService[] appInfos = appManager.getAllApplications();
			CPConfigurable app;
			for (int i = 0; i < appInfos.length; i++) {
				// Each ApplicationService is resolved to its CPConfigurable by type and instance
				// id, and entries with no match are left out.
				app = appManager.getApplication(appInfos[i].getType(), appInfos[i].getInstanceId());
				if (app != null) {
					apps.addElement(app);
				}
			}
		}
		return apps;
	}

	public static Vector getCPConfigurablesServices() {
		Vector services = new Vector();

		try {
			// A null filter returns every registered CPConfigurable; any exception is swallowed,
			// and whatever was collected so far is returned.
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
			if (refs != null) {
				CPConfigurable configurable;
				for (int i = 0; i < refs.length; i++) {
					configurable = (CPConfigurable)bc.getService(refs[i]);
					if (configurable != null) {
						services.addElement(configurable);
					}
				}
			}
		} catch (Exception ex) {
		}

		return services;
	}

	/**
	 * Returns null when no ApplicationManager is registered, which callers treat as having no
	 * applications.
	 */
	public static ApplicationManager getAppManagerService() {
		ApplicationManager appManager = null;
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if (ref != null) {
			appManager = (ApplicationManager)bc.getService(ref);
		}
		return appManager;
	}

}
