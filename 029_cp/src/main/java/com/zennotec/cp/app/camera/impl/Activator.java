/*
 * Bundle activator and application factory for the camera application. It opens its logger before
 * the factory base starts and closes it after the base stops. It keeps the first thread pool,
 * firmware handler and application manager services that the filter matches in static fields, and
 * drops each one when that service is removed. exec runs jobs on the pool when one is held and on
 * a new thread otherwise. createApplicationService builds a CameraSurveillanceImpl for the CP-CAM
 * type only.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends AbstractApplicationFactory implements
	BundleActivator, ServiceTrackerCustomizer {

    /**
     * Matches any of the three tracked service interfaces.
     */
    private static final String FILTER = "(|(objectClass=" + ThreadPoolManager.class.getName() + ")"
            + "(" + "objectClass" + "=" + FirmwareHandler.class.getName() + ")"
            + "(" + "objectClass" + "=" + ApplicationManager.class.getName() + ")"
            + ")";

    /**
     * Static, so it is shared by every instance; exec reads it to choose between the pool and a
     * plain thread, and it is null until a pool service is added or after that service is removed.
     */
    private static ThreadPoolManager threadPool;

    /**
     * Package-visible and static; set by addingService for the first matching service and cleared
     * in removedService.
     */
    static FirmwareHandler firmwareHandler;

    /**
     * Same lifecycle as firmwareHandler: the first manager added is kept until its removal.
     */
    static ApplicationManager appManager;

    private Logger logger;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
    @Override
	public void start(BundleContext context) throws Exception {
		// Created before super.start so logging is ready when the factory starts tracking
		// services.
		logger = new Logger(context);
        super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
    @Override
	public void stop(BundleContext context) throws Exception {
		// The factory base stops before the logger closes, which reverses the order used in start;
		// clearing the field lets a later start create a fresh logger.
		super.stop(context);
		logger.close();
		logger = null;
	}

	public String[] getApplicationTypes() {
		// The only type offered, and the only one createApplicationService accepts.
		return new String[] { CameraSurveillance.CP_CAM };
	}

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference serviceReference) {
        // The three checks below run independently, so one object that implements several of the
        // interfaces can fill several slots.
        Object svc = bc.getService(serviceReference);
        boolean needed = false;
        if(svc instanceof ThreadPoolManager) {
            // Only the first service of each type is kept; a later one of the same type leaves
            // needed false and is released below.
            if(threadPool == null) {
                Logger.debug("ThreadPoolManager service obtained!");
                threadPool = (ThreadPoolManager) svc;
                needed = true;
            }
        }
        if(svc instanceof FirmwareHandler) {
            if(firmwareHandler == null) {
                Logger.debug("FirmwareHandler service obtained!");
                firmwareHandler = (FirmwareHandler) svc;
                needed = true;
            }
        }
        if(svc instanceof ApplicationManager) {
            if(appManager == null) {
                Logger.debug("ApplicationManager service obtained!");
                appManager = (ApplicationManager) svc;
                needed = true;
            }
        }
        // Returning null tells the tracker not to track this reference, so the service obtained
        // above has to be released here.
        if(!needed) {
            bc.ungetService(serviceReference);
            svc = null;
        }
        return svc;
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference serviceReference, Object obj) {
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference serviceReference, Object obj) {
        // Only a slot holding this exact object is cleared; once the pool is gone, exec falls back
        // to new threads.
        if(obj == threadPool) {
            threadPool = null;
        }
        if(obj == firmwareHandler) {
            firmwareHandler = null;
        }
        if(obj == appManager) {
            appManager = null;
        }
        // Releases the service obtained when the reference was accepted.
        bc.ungetService(serviceReference);
    }

    public BundleContext getBundleContext() {
        return bc;
    }

    /**
     * Executes the specified runnable in another thread with the specified thread name. If the thread pool is
     * available its {@link ThreadPoolManager#execute(Runnable, String)} method will be invoked otherwise new
     * thread will be started.
     *
     * @param job       The job to execute.
     * @param threadName The name of the thread.
     */
    public static void exec(Runnable job, String threadName) {
        // Copied into a local so that a concurrent removedService nulling the field cannot cause a
        // NullPointerException between the check and the call.
        ThreadPoolManager pool = threadPool;
        if(pool != null) {
            pool.execute(job, threadName);
        } else {
            // Without a pool, every job gets its own new thread with the requested name.
            Thread t = new Thread(job, threadName);
            t.start();
        }
    }

    public int getInstanceType(String applicationType) {
        return 1;
    }

    public ApplicationService createApplicationService(String appType, int appId) {
        // Each call creates a new service bound to the given id and to this factory; any other
        // type gets null.
        if(CameraSurveillance.CP_CAM.equals(appType)) {
            return new CameraSurveillanceImpl(appId, bc, this);
        } else {
            return null;
        }
    }

    public String getServicesFilter() {
        // Filter handed to the factory base; it matches exactly the three interfaces that
        // addingService checks for.
        return FILTER;
    }
}
