/*
 * Registers the subclass as an ApplicationFactory service when its bundle starts and unregisters
 * it when the bundle stops. If the subclass supplies a filter, it also opens a ServiceTracker that
 * sends matching services back to the subclass through the ServiceTrackerCustomizer callbacks.
 */
package com.zennotec.cp.app.appmodel;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Abstract class with Application factory default implementation
 */
public abstract class AbstractApplicationFactory implements BundleActivator, ApplicationFactory, ServiceTrackerCustomizer {

    private ServiceRegistration serviceRegistration;

    protected BundleContext bc;
    protected ServiceTracker tracker;
    
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        // register ServiceTracker if needed
        if (getServicesFilter() != null) {
            // If the filter syntax is invalid, createFilter throws here, so the factory is never
            // registered.
            tracker = new ServiceTracker(bc, bc.createFilter(getServicesFilter()), this);
            tracker.open();
        }

        serviceRegistration = 
        	bc.registerService(ApplicationFactory.class.getName(), this, null);
    }

    public void stop(BundleContext bc) throws Exception {
        // Assumes start completed, because serviceRegistration is only assigned there.
        serviceRegistration.unregister();
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }

    /**
     * Return filter to track services
     * @return filter string, or null if no services have to be tracked
     */
    public abstract String getServicesFilter();
    
    public int getConfigurationPriority(String applicationType) {
        // The same default is returned for every type, and subclasses override it when another
        // factory supplies the same type.
        return 1000;
    }

    public String toString() {
    	String txt = super.toString();
    	String[] types = getApplicationTypes();
    	if (types != null) {
    		// Each type is followed by a comma, so types A and B give ", supported types(2):A,B,".
    		txt += ", supported types(" + types.length + "):";
    		for (int i=0; i<types.length; i++) {
    			txt += types[i] + ",";
    		}
    	}
    	return txt;
    }


}
