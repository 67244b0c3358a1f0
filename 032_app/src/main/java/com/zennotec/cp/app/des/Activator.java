/*
 * Bridges this bundle into the OSGi framework and the application model. It registers as the
 * factory for the "CP-DES" application type, and a service tracker fills static fields with the
 * thread pool, shell, phone container and camera handler as those services come and go. The static
 * helpers read those fields, so other classes can reach the shell, run jobs and post events
 * without a reference to the activator. Until the services arrive, the helpers return null or
 * false, or do nothing.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Door Entry application
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * LDAP filter matching a service registered under any one of the four interfaces, so a single
	 * tracker covers all of them.
	 */
	private final static String FILTER = "(|(" + "objectClass" + "=" + ThreadPoolManager.class.getName() + ")" + "(" + "objectClass" + "=" + PhoneApplicationContainer.class.getName() + ")" + "(" + "objectClass" + "=" + NetworkCameraHandler.class.getName() + ")" + "(" + "objectClass" + "=" + ApplicationManager.class.getName() + ")" + ")";
	/**
	 * Static so that the static event helper can look up EventAdmin; it is set on start and not
	 * cleared on stop.
	 */
	private static BundleContext bc;
	private DESApplicationWrapper wrapper;
	private ServiceTracker tracker;
	private Logger logger;

	private static ThreadPoolManager threadPool;
	private static NetworkCameraHandler cameraHandler;
	private static PhoneApplicationContainer phoneApplication;
	private static KShell shell;

	public KApplication createApplication(String applicationType, int id) {
		return new DESApplication(applicationType, id, true);
	}

	public ApplicationWrapper createApplicationWrapper(String applicationType, int id) {
		// Each call replaces the kept wrapper, so only the most recent one is held.
		wrapper = new DESApplicationWrapper(applicationType, id, this);
		return wrapper;
	}

	public String[] getApplicationTypes() {
		return new String[] { "CP-DES" };
	}

	public void start(BundleContext context) throws Exception {
		bc = context;
		// The tracker is opened before super.init, so services that are already registered are
		// delivered through addingService first.
		tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		tracker.open();
		logger = new Logger(bc);
		super.init(context);
	}

	public void stop(BundleContext context) throws Exception {
		super.destroy(context);
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		wrapper = null;
		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		if (service instanceof ThreadPoolManager) {
			threadPool = (ThreadPoolManager) service;
		} else if (service instanceof ApplicationManager) {
			// The ApplicationManager service is stored as a KShell, and the helpers cast it back
			// where they need the manager interface.
			shell = (KShell) service;
		} else if (service instanceof PhoneApplicationContainer) {
			phoneApplication = (PhoneApplicationContainer) service;
		} else if (service instanceof NetworkCameraHandler) {
			cameraHandler = (NetworkCameraHandler) service;
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		// NOP
	}

	/**
	 * Only the field matching the removed service is cleared; the others keep their values.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ThreadPoolManager) {
			threadPool = null;
		} else if (service instanceof ApplicationManager) {
			shell = null;
		} else if (service instanceof PhoneApplicationContainer) {
			phoneApplication = null;
		} else if (service instanceof NetworkCameraHandler) {
			cameraHandler = null;
		}
	}

	public static void exec(Runnable job, String name) {
		// The field is read once into a local, so a removal between the check and the call cannot
		// leave it null. Without a pool, the job gets its own new thread.
		ThreadPoolManager tp = threadPool;
		if (tp != null) {
			tp.execute(job, name);
		} else {
			new Thread(job, name).start();
		}
	}

	public static KApplication getApplication(String type, int id) {
		return shell != null ? ((ApplicationManager) shell).getApplication(type, id) : null;
	}

	public static KStatusBar getKStatusBar() {
		if (shell != null) {
			return shell.getStatusBar();
		} else {
			return null;
		}
	}

	public static boolean isDESShown() {
		if (shell != null) {
			KApplication app = shell.getCurrentApplication();
			// True only when the shell's current application has type "CP-DES"; no shell or no
			// current application gives false.
			return app != null && ((DefaultCPConfigurable) app).getType().equals("CP-DES");

		} else {
			return false;
		}
	}

	public static void showDES() {
		if (shell != null) {
			shell.showScreen("CP-DES", -1);
		}
	}

	public static void switchFullScreenMode(boolean fullScreen, boolean menuVisible) {
		if (shell != null) {
			shell.switchFullScreenMode(fullScreen, menuVisible);
		}
	}

	public static NComponent getNComponent() {
		return phoneApplication != null ? phoneApplication.getSharedNComponent() : null;
	}

	public static NetworkCameraHandler getNetworkCameraHandler() {
		return cameraHandler;
	}

	public static void sendIncomingPhoneCallEvent() {
		if (Logger.isDebugOn()) {
			Logger.debug("send incoming phone call event");
		}
		// EventAdmin is looked up on each call and released after posting; with none registered,
		// the event is dropped. postEvent delivers asynchronously, so this returns before handlers
		// run.
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			EventAdmin ea = (EventAdmin) bc.getService(ref);
			Hashtable dict = new Hashtable();
			dict.put("application.type", "CP-DES");
			Event e = new Event("bje/cp/phone/incomingcall", dict);
			ea.postEvent(e);
			bc.ungetService(ref);
		}
	}

}
