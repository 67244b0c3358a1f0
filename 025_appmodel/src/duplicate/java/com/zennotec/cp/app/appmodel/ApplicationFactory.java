package com.zennotec.cp.app.appmodel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class ApplicationFactory {
    private final static String serviceType = ApplicationFactory.class.getName();

    private ServiceRegistration service;
    private BundleContext bundleContext;

    /**
     * Registers this factory under the ApplicationFactory class name with no service properties,
     * so lookups find it by that name alone.
     */
    protected void init(BundleContext bc) {
        bundleContext = bc;
        service = bc.registerService(serviceType, this, null);
    }

    /**
     * Must follow init: service is only set there, and a second call finds it null and throws.
     */
    protected void destroy(BundleContext bc) {
        service.unregister();
        service = null;
        bundleContext = null;
    }

    /**
     * Get the bundle context, making it available to all extending and implementing
     * classes
     * @return the bundle context
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Get the application types provided by this class
     * @return a string[] of application types
     */
    public abstract String[] getApplicationTypes();

    /**
     * Create the application corresponding to the given applicationType and applicationId.
     * @param applicationType the application type name
     * @param applicationId the application id
     * @return the application
     */
    public abstract KApplication createApplication(String applicationType, int applicationId);

    /**
     * Create the application wrapper corresponding to the given applicationType and
     * applicationId.
     * @param applicationType the application type name
     * @param applicationId the application id
     * @return the application wrapper
     */
    public abstract ApplicationWrapper createApplicationWrapper(String applicationType, int applicationId);

    /**
     * Calls the abstract getApplicationTypes, so the subclass must already be usable. For types
     * {"A","B"} this appends ", supported types(2):A,B," with a trailing comma.
     */
    public String toString() {
        String txt = super.toString();
        String[] types = getApplicationTypes();
        if (types != null) {
            txt += ", supported types(" + types.length + "):";
            for (int i = 0; i < types.length; i++)
                txt += types[i] + ",";
        }
        return txt;
    }
}
