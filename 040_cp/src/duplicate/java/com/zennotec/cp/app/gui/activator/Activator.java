/*
 * Starts and stops the GUI bundle in an OSGi framework. start registers the "ico" image decoder,
 * creates the downscaling processor and the Logger, initializes SoundManager, and opens a service
 * tracker whose filter matches three kinds of services. The tracker callbacks route each service
 * to SoundManager, the shared thread pool slot or the scaling processor. stop tears these down and
 * clears the desktop, the menu statics, the look and feel and the loaded images. exec runs
 * background jobs on the tracked thread pool when one is present, else on a new thread.
 */
package com.zennotec.cp.app.gui.activator;

import com.zennotec.cp.app.gui.ImageLoader;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ImageLoader implements BundleActivator, ServiceTrackerCustomizer {

	private Logger logger = null;

	private ServiceTracker eventHandlerTracker;
	private BundleContext bc;
	private Env env;
	
	public static final Object lockSDManagers = new Object();
	/**
	 * Static so exec can reach it without an instance; set and cleared only by the tracker
	 * callbacks.
	 */
	private static ThreadPoolManager threadPoolManager;
	private DownScalingProcessorImpl scalingProcessor;

	/**
	 * Cached across start and stop cycles, so each name goes through Class.forName at most once
	 * while this class stays loaded.
	 */
	static Class icoLoaderClass, eventHandlerClass, firmwareHandlerClass, threadPoolManagerClass;
	
	public void start(BundleContext bc) throws Exception {
		// Cleared so a pool tracked in an earlier run is not used before the tracker reports one
		// again.
		threadPoolManager = null;
		this.env = Env.getShared();

		if (icoLoaderClass == null) {
			env.addImageDecoder(icoLoaderClass = loadClassForName("com.zennotec.cp.app.gui.image.decoder.IcoLoader"), "ico");
		} else {
			env.addImageDecoder(icoLoaderClass, "ico");
		}

		this.scalingProcessor = new DownScalingProcessorImpl(this);

		// Matches EventHandler services that carry sound.manager=true, or any FirmwareHandler, or
		// any ThreadPoolManager, as an OR of three objectClass clauses built from the loaded class
		// names.
		String filterString = "(|(&(objectClass=" + 
				(eventHandlerClass == null ? (eventHandlerClass = loadClassForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName() + 
				")(sound.manager=true))" + 
				"("+Constants.OBJECTCLASS+'='+(firmwareHandlerClass == null ? (firmwareHandlerClass = loadClassForName("com.zennotec.cp.sys.firmware.FirmwareHandler")) : firmwareHandlerClass).getName() +")" +
				"("+Constants.OBJECTCLASS+'='+(threadPoolManagerClass == null ? (threadPoolManagerClass = loadClassForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName() +")" +
				")";
		
		Filter filter = bc.createFilter(filterString);
		
		// bc, the logger and SoundManager are ready before open, because open can call
		// addingService at once for services that are already registered.
		this.bc = bc;
		this.logger = new Logger(bc);
		SoundManager.init();
		this.eventHandlerTracker = new ServiceTracker(bc, filter, this);
		this.eventHandlerTracker.open();
	}

	public void stop(BundleContext context) {
		if (scalingProcessor != null) {
			scalingProcessor.dispose();
			scalingProcessor = null;
		}
		
		eventHandlerTracker.close();
		eventHandlerTracker = null;
		
		env.removeImageDecoder(
				icoLoaderClass == null ? (icoLoaderClass = loadClassForName("com.zennotec.cp.app.gui.image.decoder.IcoLoader")) : icoLoaderClass, "ico");
		env.setCurrentDesktop(null);
		KMenu.diposeStaticObjects();
		LookAndFeel.setLookAndFeel(null);

		// Inherited from ImageLoader; releases the images loaded through it.
		unloadAllImages();

		logger.close();
		logger = null;
		
		SoundManager.dispose();
		
		CameraPlayer.disposeNative();

		bc = null;
	}

	public Object addingService(ServiceReference serviceReference) {
		Object service = bc.getService(serviceReference);
		// Services are routed by type, and returning the service keeps it tracked, so the same
		// object comes back in removedService.
		if (service instanceof EventHandler)
			SoundManager.addEventHandler((EventHandler) service);
		else if (service instanceof ThreadPoolManager)
			threadPoolManager = (ThreadPoolManager) service;
		else if (service instanceof FirmwareHandler)
			scalingProcessor.setFirmware((FirmwareHandler) service);
		return service;
	}

	public void modifiedService(ServiceReference serviceReference, Object service) {

	}

	public void removedService(ServiceReference serviceReference, Object service) {
		if (service instanceof EventHandler)
			SoundManager.removeEventHandler((EventHandler) service);
		else if (service instanceof ThreadPoolManager)
			threadPoolManager = null;
		else if (service instanceof FirmwareHandler && scalingProcessor != null)
			scalingProcessor.setFirmware(null);
	}

	public static void exec(final Runnable job, final String threadName) {
		// The default priority is the midpoint, 1 + (10 - 1) / 2 = 5 with integer division.
		exec(job, Thread.MIN_PRIORITY + (Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2, threadName);
	}

	public static void exec(final Runnable job, final int priority, final String threadName) {
		// local copy, the service may be removed concurrently
		ThreadPoolManager threadPoolManager = Activator.threadPoolManager;
		if (threadPoolManager != null)
			threadPoolManager.execute(job, priority, threadName);
		else {
			Thread th = new Thread(job, threadName);
			th.setPriority(priority);
			th.start();
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so the call can sit inside
	 * expressions and field assignments.
	 */
	static Class loadClassForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
