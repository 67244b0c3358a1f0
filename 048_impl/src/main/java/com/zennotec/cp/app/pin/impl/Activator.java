/*
 * Starts and stops the PIN access bundle. start builds the logger and the logout timer, then opens
 * a service tracker over the filtered services, and finally builds the PIN configuration, which
 * receives this activator and the timer. Tracker callbacks store the resource provider and the
 * shell in fields and hand any timer service to the logout timer. Removing the shell triggers a
 * PIN logout. stop tears down the timer, the configuration, the logger and the tracker in that
 * order. Both lifecycle methods print and swallow any failure.
 */
package com.zennotec.cp.app.pin.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of the Embedded PIN service bundle
 *
 */
public class Activator implements BundleActivator,  org.osgi.util.tracker.ServiceTrackerCustomizer {
	/**
	 * LDAP filter that matches a service registered under any one of three interface names, ORed
	 * together.
	 */
	public static final String FILTER 
		= "(|(" + Constants.OBJECTCLASS + "=" + ResourceProvider.class.getName() + ")("
		+ Constants.OBJECTCLASS + "=" + ApplicationManager.class.getName() + ")("
		+ Constants.OBJECTCLASS + "=" + Timer.class.getName() + "))";

	private PINConfig	pinConfig = null;
	private Logger		logger = null;
	
	BundleContext          bc;

	/** Resource provider service */
	public static ResourceProvider resourceProvider = null;
	
	/**
	 * Created in start and closed in stop; its add and remove callbacks run on this activator.
	 */
	private ServiceTracker     tracker = null;

	private KShell shell;
	private LogoutTimer logoutTimer;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) {
		try {
			this.bc = bc;
			logger = new Logger(bc);
			// Must exist before the tracker opens, because opening can call addingService for
			// services already registered, and that passes a timer into this object.
			logoutTimer = new LogoutTimer();
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();

			pinConfig = new PINConfig(bc, this, logoutTimer);
		} catch(Throwable t) {
			System.out.println("Cannot start PIN Access ");
			t.printStackTrace();
		}
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) {
		try {
			if(logoutTimer != null) {
				logoutTimer.dispose();
				logoutTimer = null;
			}

			if(pinConfig != null) {
				pinConfig.clear();
				pinConfig = null;
			}

			logger.close();
			logger = null;

			if(tracker != null) {
				tracker.close();
				tracker = null;
			}
		} catch(Throwable t) {
			System.out.println("Cannot stop PIN Access ");
			t.printStackTrace();
		}
	}

	/**
	 * Returns the service object for a resource provider or a shell, so the tracker keeps it. For
	 * a timer, or anything else, it returns null, which under the tracker contract leaves that
	 * reference untracked.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);

		if(service instanceof ResourceProvider) {
			resourceProvider = (ResourceProvider) service;
			return service;
		} else if(service instanceof KShell) {
			shell = (KShell) service;
			return service;
		} else if(service instanceof Timer) {
			logoutTimer.setTimerService((Timer) service);
		}

		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	/**
	 * Clears the matching field. Losing the shell also logs the user out while the configuration
	 * still exists.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if(service instanceof ResourceProvider) {
			resourceProvider = null;
		} else if(service instanceof KShell) {
			shell = null;
			if(pinConfig != null) {
				pinConfig.logout();
			}
		} else if(service instanceof Timer) {
			if(logoutTimer != null) {
				logoutTimer.setTimerService(null);
			}
		}
	}

	public KShell getShell() {
		return shell;
	}

	public KApplication getShellApp() {
		// Returns null when no shell is held; a shell that is not a KApplication throws
		// ClassCastException.
		return (KApplication) shell;
	}
}
