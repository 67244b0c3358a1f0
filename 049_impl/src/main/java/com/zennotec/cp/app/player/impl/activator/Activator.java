/*
 * Starts the player bundle by creating the MP3 metadata reader and opening a service tracker for
 * four service types. It keeps one instance of each type in fields that the getters and asyncRun
 * read. The tracker calls addingService and removedService on this object, so any of those fields
 * can be null while its service is absent, and each getter passes that null on. The handlers for
 * storage mount and phone events are registered through the bundle context saved by start, so
 * those register methods need start to have run first.
 */
package com.zennotec.cp.app.player.impl.activator;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.player.impl.Logger;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator of the player: it registers the MP3 meta reader. It tracks the timer,
 * application manager, thread pool and firmware handler services and keeps the first instance of
 * each until that reference goes away.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	/**
	 * The filter used for tracking the required services
	 */
	public static final String FILTER = "(|"
			+ "(objectClass=" + Timer.class.getName() + ")"
			+ "(objectClass=" + ApplicationManager.class.getName() + ")"
			+ "(objectClass=" + ThreadPoolManager.class.getName() + ")"
			+ "(objectClass=" + FirmwareHandler.class.getName() + ")"
			+ ")";

	/**
	 * Given as the EVENT_TOPIC property in registerMountEventHandler, so the mount handler
	 * receives events on exactly these four topics.
	 */
	public static final String[] mountTopics = { "com/zennotec/fwh/sdcard-plugged",
			"com/zennotec/fwh/sdcard-unplugged", "com/zennotec/fwh/usb-plugged",
			"com/zennotec/fwh/usb-unplugged" };

	/** the installed timer */
	private Timer timer;

	/** timer service reference */
	private ServiceReference timerRef;

	/**
	 * Stays null if the filter fails to parse, and stop checks for that before closing it.
	 */
	private ServiceTracker tracker = null;

	/**
	 * Saved in start for getService in addingService and for the event handler registrations.
	 */
	private BundleContext bc;

	private Logger logger = null;

	/**
	 * Each service field is paired with the reference it came from, and removedService matches
	 * references by identity so that it clears both together.
	 */
	private FirmwareHandler firmwareHandlerService;

	private ServiceReference firmawreHandlerRef;

	private ServiceReference appMgrRef;

	private ServiceReference threadPoolRef;

	private ThreadPoolManager tpManager;

	private ApplicationManager shell;
	/**
	 * Created in start and destroyed in stop.
	 */
	private MP3IDImpl idmeta;
	private ServiceRegistration configEventHandlerReg;
	private ServiceRegistration mountEventHandlerRegistration;
	private ServiceRegistration phoneEventHandlerRegistration;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) {
		// Set before tracker.open, because opening the tracker calls addingService at once for
		// services already registered, and addingService reads bc.
		this.bc = bc;
		logger = new Logger(bc);

		// register meta id
		idmeta = new MP3IDImpl();

		// track services
		try {
			// The filter ORs four objectClass clauses, so a service of any one of the four types
			// reaches addingService. Example: a Timer registration matches on the first clause.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) {
		if (idmeta != null) {
			idmeta.destroy();
		}
		// stop tracking services
		if (tracker != null) {
			// Closing the tracker calls removedService for each tracked reference, which nulls the
			// matching service fields.
			tracker.close();
		}
		logger.close();
		logger = null;
		firmwareHandlerService = null;
		unregisterConfigEventHandler();
		unregisterPhoneEventHandler();
	}

	public void unregisterConfigEventHandler() {
		if (configEventHandlerReg != null) {
			configEventHandlerReg.unregister();
			configEventHandlerReg = null;
		}
	}

	/**
	 * @return the timer
	 */
	public Timer getTimerService() {
		return timer;
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference ref) {
		// The service object is fetched before the type checks. A service whose field is already
		// filled falls through to the next check.
		Object service = bc.getService(ref);
		// check for timer
		if (timer == null && service instanceof Timer) {
			timerRef = ref;
			timer = (Timer) service;
			return service;
		}
		if (firmwareHandlerService == null
				&& service instanceof FirmwareHandler) {
			firmawreHandlerRef = ref;
			firmwareHandlerService = (FirmwareHandler) service;
			return service;
		}
		if (shell == null && service instanceof ApplicationManager) {
			appMgrRef = ref;
			shell = (ApplicationManager) service;
			return service;
		}
		// The thread pool branch returns the service, so the tracker keeps tracking this
		// reference and removedService clears tpManager when the service goes away.
		if (threadPoolRef == null && service instanceof ThreadPoolManager) {
			threadPoolRef = ref;
			tpManager = (ThreadPoolManager) service;
			return service;
		}
		// if nothing of the above simply return null
		return null;
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
	 *      java.lang.Object)
	 */
	public void modifiedService(ServiceReference ref, Object service) {
		// nothing to do here.
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
	 *      java.lang.Object)
	 */
	public void removedService(ServiceReference ref, Object service) {
		// Each check runs on its own, so a call clears only the pair stored with that reference,
		// and a reference that matches none changes nothing.
		if (ref == timerRef) {
			timerRef = null;
			timer = null;
		}
		if (ref == firmawreHandlerRef) {
			firmawreHandlerRef = null;
			firmwareHandlerService = null;
		}
		if (ref == appMgrRef) {
			appMgrRef = null;
			shell = null;
		}
		if (ref == threadPoolRef) {
			threadPoolRef = null;
			tpManager = null;
		}
	}

	public void asyncRun(Runnable job, int priority, String threadName) {
		Logger.debug("Start async job: " + threadName);
		// Falls back to a new thread of its own when no thread pool manager is tracked.
		if (tpManager != null) {
			tpManager.execute(job, priority, threadName);
		} else {
			Logger.error("Thread pool manager is not available!");
			Thread newThread = new Thread(job, threadName);
			// Throws IllegalArgumentException if priority is outside the range Thread.MIN_PRIORITY
			// to Thread.MAX_PRIORITY.
			newThread.setPriority(priority);
			newThread.start();
		}
	}

	/**
	 * Returns null while no FirmwareHandler is tracked, so callers must check the result.
	 */
	public FSMountManager getMountManager() {
		if (firmwareHandlerService != null) {
			return firmwareHandlerService.getFSMountManager();
		} else {
			return null;
		}
	}

	/**
	 * @return the shell
	 */
	public ApplicationManager getShell() {
		return shell;
	}

	/**
	 * @return the tpManager
	 */
	public ThreadPoolManager getThreadPoolManager() {
		return tpManager;
	}

	/**
	 * Registers the handler for storage mount events.
	 */
	public void registerMountEventHandler(EventHandler handler) {
		// Any earlier registration is removed first, so calling this again with a new handler
		// replaces the old one.
		if (mountEventHandlerRegistration != null) {
			mountEventHandlerRegistration.unregister();
		}
		Hashtable updateProps = new Hashtable(2);
		updateProps.put(EventConstants.EVENT_TOPIC, mountTopics);
		Logger.debug("Register FSMOUNT EVENT HANDLER!!!");
		mountEventHandlerRegistration = bc.registerService(EventHandler.class.getName(),
				handler, updateProps);
	}

	public void unregisterMountEventHandler() {
		// Clearing the field afterwards turns a second call into a no-op.
		if (mountEventHandlerRegistration != null) {
			mountEventHandlerRegistration.unregister();
			mountEventHandlerRegistration = null;
		}
	}

	/**
	 * Registers the handler for incoming call events.
	 */
	public void registerPhoneEventHandler(EventHandler handler) {
		// Follows the same replace-on-register rule as the mount handler.
		if (phoneEventHandlerRegistration != null) {
			phoneEventHandlerRegistration.unregister();
		}
		Hashtable updateProps = new Hashtable(2);
		// There is only one topic, so this handler gets events posted on that topic alone.
		updateProps.put(EventConstants.EVENT_TOPIC, new String[] { "bje/cp/phone/incomingcall" });
		Logger.debug("Register phone EVENT HANDLER!!!");
		phoneEventHandlerRegistration = bc.registerService(EventHandler.class.getName(),
				handler, updateProps);
	}

	public void unregisterPhoneEventHandler() {
		if (phoneEventHandlerRegistration != null) {
			phoneEventHandlerRegistration.unregister();
			phoneEventHandlerRegistration = null;
		}
	}
}
