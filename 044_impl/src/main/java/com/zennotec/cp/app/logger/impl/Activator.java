/*
 * Starts and stops the "CP-LOG" application bundle and creates its wrapper and full-screen view.
 * start creates the static Logger, then opens one ServiceTracker whose customizer callbacks store
 * or clear the Timer, ThreadPoolManager and ApplicationManager references.
 * createApplicationWrapper stores a LoggerWrapper, and createApplication passes that stored
 * wrapper to each new LoggerFullScreenView, so the wrapper should exist first. Timer arrivals and
 * removals are forwarded to the wrapper when one exists. Mount managers and the "CP-FILE" file
 * browser are looked up on request.
 */
package com.zennotec.cp.app.logger.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class of the bundle, manager of running of the bundle -
 * that's from where the bundle starts and finishes.
 */
public class Activator extends ApplicationFactory implements BundleActivator,
		ServiceTrackerCustomizer {

	/**
	 * The only type this factory serves; createApplication compares against element 0.
	 */
	public static final String[] APP_TYPES = {"CP-LOG"};

	/**
	 * Builds
	 * "(|(objectClass=<Timer>)(objectClass=<ThreadPoolManager>)(objectClass=<ApplicationManager>))"
	 * with full class names, so one tracker matches any of the three; the first term spells out
	 * the key Constants.OBJECTCLASS holds.
	 */
	public static final String FILTER = new StringBuffer()
	.append("(|(objectClass=").append(Timer.class.getName()).append(")")
	.append('(').append(Constants.OBJECTCLASS).append('=')
	.append(ThreadPoolManager.class.getName()).append(")")
	.append('(').append(Constants.OBJECTCLASS).append('=')
	.append(ApplicationManager.class.getName()).append("))")
	.toString();


	private Timer timer;

	private LoggerWrapper appWrapper;
	private ServiceTracker tracker = null;
	private BundleContext bc;
	private Logger logger = null;
	private KShell shell;
	private ThreadPoolManager tpmanager;


	/**
	 * The start method of the activator, here the bundle starts tracking
	 * the services it needs.
	 */
	public void start(BundleContext bc) {

		super.init(bc);
		this.bc = bc;
		// Created before the tracker opens, so Logger.error in the catch below has a log to write
		// to.
		logger = new Logger(bc);

		try {
			// On a filter syntax error the tracker stays null and no services are tracked; stop()
			// allows for that.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {
			Logger.error("Major error adding service trackers!", e);
		}
	}

	/**
	 * The stop method of the activator, here the bundle should stop its jobs
	 * and finish it up.
	 */
	public void stop(BundleContext bc) {

		super.destroy(bc);
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		
		// Clears the static log, so later Logger calls in this package do nothing. stop() relies
		// on start() having set logger.
		logger.close();
		logger = null;
	}

	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	public KApplication createApplication(String type, int appId) {

		// Any other type yields null. The view gets the wrapper stored by the latest
		// createApplicationWrapper call, which is null if none was made yet.
		if (APP_TYPES[0].equals(type)) {
			Logger.debug("Create Application: " + type);
			return new LoggerFullScreenView(appWrapper, APP_TYPES[0]);
		}
		
		return null;
	}

	public ApplicationWrapper createApplicationWrapper(String type, int appId) {
		Logger.debug("Create Application Wrapper: " + type);
		// Each call replaces the stored wrapper; only the newest receives timer updates.
		appWrapper = new LoggerWrapper(type, appId, this);

		return appWrapper;
	}

	public Timer getTimerService() {
		return timer;
	}

	public ApplicationWrapper getApplicationWrapper() {
		return appWrapper;
	}

	/**
	 * All three services are returned so the tracker keeps tracking them and their removal and
	 * modification callbacks fire.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);

		if (service instanceof Timer) {
			timer = (Timer) service;
			// A timer that arrives after the wrapper exists is pushed into it at once.
			if (appWrapper != null) {
				appWrapper.setTimer(timer);
			}
			return service;
		}
		
		if (service instanceof ApplicationManager) {
			// The ApplicationManager service is kept as a KShell, so the service object must
			// implement both for this cast.
			shell = (KShell) service;
			return service;
		}
		
		if (service instanceof ThreadPoolManager) {
			tpmanager = (ThreadPoolManager) service;
			return service;
		}
		
		// Returning null tells the tracker not to track this reference.
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		if (service instanceof ApplicationManager) {
			shell = (KShell) service;
		}
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof Timer) {
			timer = null;
			if (appWrapper != null) {
				appWrapper.setTimer(null);
			}
		}
		
		if (service instanceof ApplicationManager) {
			shell = null;
		}
		
		if (service instanceof ThreadPoolManager) {
			tpmanager = null;
		}
	}

	/**
	 * Looked up on every call instead of being tracked; returns null while no FirmwareHandler
	 * service is registered.
	 */
	public FSMountManager getMountManager() {
		ServiceReference sref = bc.getServiceReference(
				FirmwareHandler.class.getName());
		
		if (sref != null) {
			return ((FirmwareHandler) bc.getService(sref)).getFSMountManager();
		}
		
		return null;
	}

	public KApplication getFileBrowser() {
		if (shell == null) return null;
		
		// Casts back to ApplicationManager and asks for the "CP-FILE" application with id -1.
		return ((ApplicationManager) shell).getApplication("CP-FILE", -1);
	}
	
	public KShell getShell() {
		return shell;
	}
	
	public ThreadPoolManager getThreadPoolManager() {
		return tpmanager;
	}
	
}
