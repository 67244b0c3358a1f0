/*
 * Builds one MieleWebFrame for each CP-MIELE application that the ApplicationManager service
 * reports, and publishes them through a JSP servlet and a MieleFramesCPWebApplication. The servlet
 * and the web application exist only while the list is non-empty and a CPWebAccess service is
 * tracked. The constructor fills the list and then opens a ServiceTracker on CPWebAccess.
 * addingService, removedService and update create, refresh or tear down the web application from
 * that shared state. framesWebApp and jsp are set together and cleared together, so a non-null
 * framesWebApp means both registrations are in place.
 */
package com.zennotec.cp.impl.app.web.miele;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.web.miele.jsp.Mieleframes;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.mielegw.MieleManager;

import java.util.Vector;

import javax.servlet.Servlet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class MieleFramesManager
    implements ServiceTrackerCustomizer 
{
	/**
	 * Level passed with every Logger.debug call in this class.
	 */
	public static int LOG_LEVEL = 2;

	/**
	 * LDAP filter that matches services registered under the CPWebAccess class name.
	 */
	private String filter = "(objectClass=" + CPWebAccess.class.getName() + ")";

	private static final String MIELE_APP_TYPE = "CP-MIELE";

	private BundleContext bc = null;

	private MieleFramesCPWebApplication framesWebApp = null;

	private ServiceTracker tracker = null;

	private CPWebAccess webAccess = null;

	private Servlet jsp = null;


	/**
	 * group and jspAlias are combined by WebAppActivator.getFullAlias, and both are also handed to
	 * the web application, so registration and unregistration use the same alias.
	 */
	private int group;

	private String jspAlias;

	/**
	 * Replaced as a whole by initMieleFrames, or by the caller's vector in updateMieleFrames,
	 * never edited in place here.
	 */
	private Vector mieleFrames;

	public MieleFramesManager(BundleContext bc) {
		this.bc = bc;

		jspAlias = "/mieleframes";
		group = 2;

		mieleFrames = new Vector();

		if (Logger.isDebugOn()) {
			Logger.debug(LOG_LEVEL, "Create MieleFramesManager");
		}

		// Must run before tracker.open, because open calls addingService at once for a CPWebAccess
		// that is already registered, and that method reads mieleFrames.size().
		initMieleFrames();

		// If the filter does not parse, tracker stays null and destroy skips closing it.
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {
		}
	}

	public void destroy() {
		if (Logger.isDebugOn()) {
			Logger.debug(LOG_LEVEL, "Destroy MieleFramesManager");
		}

		if (tracker != null) {
			// Closing the tracker calls removedService for the tracked CPWebAccess, which tears
			// down the web application.
			tracker.close();
			tracker = null;
		}

	}

	/**
	 * Rebuilds the list from stored config, then refreshes the app only when frames exist and
	 * CPWebAccess is present, otherwise tears it down. createMieleFramesApp does nothing once the
	 * app exists, so repeated updates only push the new list.
	 */
	public void update() {
		if (Logger.isDebugOn()) {
			Logger.debug(LOG_LEVEL, "Update MieleFramesManager");
		}

		initMieleFrames();

		if (mieleFrames.size() > 0 && webAccess != null) {
			createMieleFramesApp();
			updateMieleFramesApp(mieleFrames);
		} else {
			destroyMieleFramesApp();
		}
	}

	/**
	 * Returning null tells the tracker to ignore this reference, so removedService is only called
	 * for services accepted here.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof CPWebAccess) {
			webAccess = (CPWebAccess) service;

			if (mieleFrames.size() > 0) {
				createMieleFramesApp();
				updateMieleFramesApp(mieleFrames);
			}

			return service;
		} else {
			return null;
		}
	}

	public void modifiedService(ServiceReference ref, Object serice) {
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof CPWebAccess) {
			// Must run before webAccess is cleared, because destroyMieleFramesApp unregisters
			// through webAccess.
			destroyMieleFramesApp();
			webAccess = null;
		}
	}

	protected void initMieleFrames() {
		ApplicationManager appManager = getAppManager();
		// Reset before the try, so with no ApplicationManager, or after an exception, the list
		// holds only the frames added so far.
		mieleFrames = new Vector();

		try {

			if (Logger.isDebugOn()) {
				Logger.debug(LOG_LEVEL, "Init MieleWebFrames. Search for " + MIELE_APP_TYPE + " applications...");
			}

			if (appManager != null) {
				ApplicationService[] infos = appManager.getAllApplications();
				if (infos != null) {
					DefaultCPConfigurable mieleConfig = null;
					int appId = -1;
					String appType = null;

					for (int i = 0; i < infos.length; i++) {
						// Each entry is cast to DefaultCPConfigurable; a failed cast lands in the
						// catch below and ends the scan.
						appType = ((DefaultCPConfigurable) infos[i]).getType();
						appId = ((DefaultCPConfigurable) infos[i]).getInstanceId();

						if (appType.equals(MIELE_APP_TYPE)) {
							// Fetches the config again by type and instance id, and reads the
							// appliance type and UID from it.
							mieleConfig = appManager.getApplication(appType, appId);
							MieleWebFrame mieleWebFrame = new MieleWebFrame(appId, 
									getMieleApplianceType(mieleConfig),
									getMieleUID(mieleConfig));
							mieleFrames.addElement(mieleWebFrame);
						}
					}
				}
			}

			if (Logger.isDebugOn()) {
				Logger.debug(LOG_LEVEL, "FOUND " + mieleFrames.size() + " " + MIELE_APP_TYPE + " applications");
			}
		}

		catch (Exception e) {
			Logger.error("Failed to init MieleWebFrames.", e);
		}
	}

	/**
	 * Writes back the UID of each frame flagged as changed, clears its flag, then pushes the list
	 * to the web app and adopts it. With no ApplicationManager it returns before both the push and
	 * the adoption.
	 */
	protected void updateMieleFrames(Vector mieleFrames) {
		if (Logger.isDebugOn()) {
			Logger.debug(LOG_LEVEL, "Update "+MIELE_APP_TYPE+" applications.");
		}

		try {
			ApplicationManager appManager = getAppManager();

			if (appManager == null) {
				return;
			}

			MieleWebFrame mieleWebFrame = null;
			for(int i=0; i<mieleFrames.size(); i++) {
				mieleWebFrame = (MieleWebFrame)mieleFrames.elementAt(i);
				if (mieleWebFrame.isChanged()) {
					setMieleUID(appManager, mieleWebFrame);
					// Cleared only after the write succeeds; if setMieleUID throws, the loop stops
					// and later frames keep their flags.
					mieleWebFrame.setChanged(false);
				}
			}
		}

		catch (Exception e) {
			Logger.error("Failed to update "+MIELE_APP_TYPE+" applications.", e);
		}

		updateMieleFramesApp(mieleFrames);

		this.mieleFrames = mieleFrames;
	}

	/**
	 * Drops unsaved edits by rebuilding the frames from stored config and pushing them to the app.
	 */
	protected void resetMieleFrames() {
		if (Logger.isDebugOn()) {
			Logger.debug(LOG_LEVEL, "Reset MieleWebFrames.");
		}
		
		initMieleFrames();
		
		updateMieleFramesApp(mieleFrames);
	}

	protected String[] scanAvailableUIDs(byte applianceType) throws Exception {
		MieleManager mieleManager = getMieleManager();

		if (mieleManager == null) {
			throw new Exception("No MieleManager service.");
		}

		return mieleManager.scanAvailableUIDs(applianceType);
	}

	/**
	 * Both callers check webAccess first, since it is used here without a null check.
	 */
	private void createMieleFramesApp() {
		if (framesWebApp == null) {
			if (Logger.isDebugOn()) {
				Logger.debug(LOG_LEVEL, "Create MieleWebApplication.");
			}

			String fullAlias = WebAppActivator.getFullAlias(group, jspAlias);
			jsp = new Mieleframes();
			registerJSP(fullAlias, jsp);

			framesWebApp = new MieleFramesCPWebApplication(this, group, jspAlias);
			webAccess.registerCPWebApplication(framesWebApp);
		}
	}

	private void destroyMieleFramesApp() {

		if (framesWebApp != null) {
			if (Logger.isDebugOn()) {
				Logger.debug(LOG_LEVEL, "Destroy MieleWebApplication.");
			}

			String fullAlias = WebAppActivator.getFullAlias(group, jspAlias);
			// Teardown runs in reverse order of creation: the web application, then the servlet,
			// then destroy.
			webAccess.unregisterCPWebApplication(framesWebApp);
			unregisterJSP(fullAlias);

			framesWebApp.destroy();
			framesWebApp = null;
			jsp = null;
		}

	}

	private void updateMieleFramesApp(Vector mieleFrames) {

		if (framesWebApp != null) {
			if (Logger.isDebugOn()) {
				Logger.debug(LOG_LEVEL, "Update MieleWebApplication.");
			}

			try {

				framesWebApp.configurationUpdated(mieleFrames);

			} catch (Exception e) {
				Logger.error("MieleWebApplication updated FAILED.", e);
			}
		}

	}

	/**
	 * Skipped when no HttpService is registered; failures are printed and do not stop creation of
	 * the web application.
	 */
	private void registerJSP(String alias, Servlet jsp) {
		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.registerServlet(alias, jsp, null, new BJEHttpContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void unregisterJSP(String alias) {
		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.unregister(alias);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private HttpService getHttpService() {
		ServiceReference ref = bc.getServiceReference(HttpService.class.getName());
		if (ref != null) {
			return (HttpService) bc.getService(ref);
		} else {
			return null;
		}
	}

	private ApplicationManager getAppManager() {
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if (ref != null) {
			return (ApplicationManager) bc.getService(ref);
		} else {
			return null;
		}
	}

	private MieleManager getMieleManager() {
		ServiceReference ref = bc.getServiceReference(MieleManager.class.getName());
		if (ref != null) {
			return (MieleManager) bc.getService(ref);
		} else {
			return null;
		}
	}

	/**
	 * Returns 1 when the config or its APPLIANCE_TYPE property is missing. Otherwise the property
	 * must be a Byte, and any other type throws ClassCastException into initMieleFrames.
	 */
	private byte getMieleApplianceType(DefaultCPConfigurable mieleConfig) {
		byte defaultValue = 1;

		ConfigNode root = mieleConfig.getConfig();
		if (root == null) {
			return defaultValue;
		}
		Object o = root.getProperty("APPLIANCE_TYPE");
		if (o == null) {
			return defaultValue;
		}

		return (Byte) o;
	}

	/**
	 * A missing UID yields null, which MieleWebFrame shows as unlinked.
	 */
	private String getMieleUID(DefaultCPConfigurable mieleConfig) {
		String defaultValue = null;

		ConfigNode root = mieleConfig.getConfig();
		if (root == null) {
			return defaultValue;
		}
		Object o = root.getProperty("UID");
		if (o == null) {
			return defaultValue;
		}

		return (String) o;
	}

	private void setMieleUID(ApplicationManager appManager, MieleWebFrame mieleWebFrame) {
		int appID = mieleWebFrame.getInstanceId();
		String uid = mieleWebFrame.getUid();

		if (Logger.isDebugOn()) {
			System.out.println("SET [" + MIELE_APP_TYPE + "," + appID + "] UID=" + uid);
		}

		DefaultCPConfigurable mieleConfig = appManager.getApplication(MIELE_APP_TYPE, appID);
		ConfigNode rootConfig = mieleConfig.getConfig();
		// A null UID removes the property, so getMieleUID later returns null. setConfig then
		// stores the edited node.
		if (uid != null) {
			rootConfig.setProperty("UID", uid);
		} else {
			rootConfig.removeProperty("UID");
		}
		mieleConfig.setConfig(rootConfig);
	}
}
