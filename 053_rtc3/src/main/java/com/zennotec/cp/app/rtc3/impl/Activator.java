/*
 * Starts the bundle, tracks the SystemSettings and Timer services, and acts as the RTC application
 * factory, creating one RTCControl per requested instance. The tracked services and the bundle
 * context are kept in static package-visible fields so other classes in the package can reach
 * them. Each service field is null until its service arrives and returns to null when the service
 * leaves. start stores the context, runs the superclass start and then creates the Logger, which
 * installs the static log used by every Logger call in the package.
 */
package com.zennotec.cp.app.rtc3.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator extends AbstractApplicationFactory implements
	   BundleActivator {
	
	/**
	 * Matches either a SystemSettings or a Timer service by objectClass, so one tracker sees both.
	 */
	private static final String FILTER = "(|(objectClass="  + SystemSettings.class.getName() + ")"
	+ "(" + "objectClass" + "=" + Timer.class.getName() + "))";
 	
	/**
	 * Set and cleared only by the tracker callbacks below, so any reader must expect null.
	 */
	static Timer timer;
	static SystemSettings sysSettings;
	
	private Logger logger = null;

	static BundleContext ctx;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
			ctx = bc;
	        super.start(bc);
	        
	        logger = new Logger(bc); 
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
	        super.stop(bc);

	        // Closing clears the static log. After that, Logger debug, info and error calls fall
	        // back to standard output or standard error, and isDebugOn returns false.
	        logger.close();
            logger = null;	        
	}
	
    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {

		// Fetches the service through the context held by the superclass. The returned object
		// becomes the tracked object that is later handed back to removedService.
		Object service = super.bc.getService(reference);
		if(service instanceof Timer) {
			timer = (Timer) service;
		} else if(service instanceof SystemSettings) {
			sysSettings = (SystemSettings) service;
		}
		
		return service;
    }
    

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference sRef, Object service) {

    }
    

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference sRef, Object service) {
		// Clears only the field that matches the departing service; the other service stays set.
		if(service instanceof Timer) {
			timer = null;
		} else if(service instanceof SystemSettings) {
			sysSettings = null;
		}

    }
    

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getServicesFilter()
     */
    public String getServicesFilter() {

        return FILTER;
    }

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {

		  return RTCApplication.TYPES;
	 }

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getInstanceType(java.lang.String)
	 */
	public int getInstanceType(String applicationType) {
		
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#createApplicationService(java.lang.String,
	 *      int)
	 */
	public ApplicationService createApplicationService(String applicationType,
			int instanceId) {

		// Each call builds a new RTCControl bound to the given instance id and to this factory.
		return new RTCControl(instanceId, this);
	}
}
