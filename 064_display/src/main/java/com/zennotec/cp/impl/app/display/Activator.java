/*
 * Starts the display application when the bundle starts and tracks two kinds of services: resource
 * providers and application managers. On start it builds a CPDisplay, which registers its
 * configuration services at once. It then opens one tracker whose callbacks keep the latest
 * provider and manager in static fields. Other classes read those fields directly, with no bundle
 * context. getApplication delegates to the tracked manager, and stop tears the display down.
 */
package com.zennotec.cp.impl.app.display;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator and service tracker for CPDisplay
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * LDAP "or" filter matching services registered under either interface name, so one tracker
     * follows both types and the callbacks must tell them apart with instanceof.
     */
    private static final String FILTER =
            "(|" +
            "(" + "objectClass" + "=" +
            ResourceProvider.class.getName() +
            ")" +
            "(" + "objectClass" + '=' +
            ApplicationManager.class.getName() +
            ")" +
            ")";

    private CPDisplay cpDisplay = null;
    private ServiceTracker tracker = null;

    /**
     * Public and static so CPDisplayConfig.getResource can read it directly; null until a provider
     * is tracked and again after it is removed.
     */
    public static ResourceProvider resourceProvider = null;
    private static ApplicationManager shell = null;

    private BundleContext bc;

    /**
     * Start the bundle
     *
     * @param bc the bundle context
     */
    public void start(BundleContext bc) {
        // Must be set before the tracker opens, because open calls addingService for services
        // already registered, and addingService uses bc.
        this.bc = bc;

        cpDisplay = new CPDisplay(bc);

		try {
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);

            tracker.open();
        } catch (InvalidSyntaxException e) {
            // the filter is a constant and known to be valid
        }
    }

    /**
     * Stop the bundle
     *
     * @param bc the bundle context
     */
    public void stop(BundleContext bc) {
        // Clearing unregisters the config services and releases the communicator; nulling the
        // field makes a repeated stop do nothing.
        if (cpDisplay != null) {
            cpDisplay.clear();
            cpDisplay = null;
        }
    }

    /**
     * Returns null when no application manager is tracked.
     */
    public static ApplicationService getApplication(String appType, int appID) {
        ApplicationService app = null;
        if (shell != null)
            app = shell.getApplication(appType, appID);
        return app;
    }

    public Object addingService(ServiceReference ref) {
        // The returned object becomes the tracked object that the tracker later passes to
        // removedService, which is why removedService can test its type.
        Object service = bc.getService(ref);

        if (service instanceof ResourceProvider)
            resourceProvider = (ResourceProvider)service;
        else if (service instanceof ApplicationManager)
            shell = (ApplicationManager)service;

        return service;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof ResourceProvider)
            resourceProvider = null;
        else if (service instanceof ApplicationManager)
            shell = null;
    }
}
