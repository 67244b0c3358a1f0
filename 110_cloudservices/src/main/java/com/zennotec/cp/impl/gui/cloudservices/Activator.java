/*
 * Tracks the cloud services and resource provider OSGi services through one service tracker and
 * publishes the Cloud Services settings page while a cloud services instance is present.
 * addingService and removedService keep the two static fields current, so the package's other
 * classes can read them through the static getters. start must run first, because it sets the
 * context and creates the settings entry that registerSettingsPage publishes.
 */
package com.zennotec.cp.impl.gui.cloudservices;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.cloudservices.CPCloudServices;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.trolltech.qt.core.QCoreApplication;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    /**
     * Matches either service class, so the arrival or departure of either one reaches
     * addingService or removedService.
     */
    private static final String FILTER = "(|(objectClass=" + CPCloudServices.class.getName() + ")(" + "objectClass" + '=' + ResourceProvider.class.getName() + "))";
    /**
     * Passed as the resource type for every lookup and also used as the lock in getResource.
     */
    private static String[] resourceType = {"CP-CLOUD"};

    /**
     * Static so the settings classes can reach it without a reference to the activator; it is null
     * while no such service is tracked.
     */
    private static ResourceProvider resourceProvider;
    private static CPCloudServices cpCloudServices;

    private ServiceTracker tracker;
    private BundleContext context;

    CloudServicesSettingsEntry cloudServicesSettingsProvider;
    private ServiceRegistration settingsPageRegistration;

    public void start(BundleContext context) throws Exception {
        this.context = context;
        cloudServicesSettingsProvider = new CloudServicesSettingsEntry();
        // The settings entry is created first because tracker.open can call addingService right
        // away, which registers that entry.
        tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
        tracker.open();
    }

    public void stop(BundleContext context) throws Exception {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        if (cloudServicesSettingsProvider != null) {
            // invokeAndWait blocks until the Qt thread has run destroy, so the panel is torn down
            // before stop goes on.
            QCoreApplication.invokeAndWait(new QTRunnable() {

                public void safeRun() {
                    cloudServicesSettingsProvider.destroy();
                }
            });
            cloudServicesSettingsProvider = null;
        }
        // Safe to call even if closing the tracker has already unregistered the page, since it
        // checks for null.
        unregisterSettingsPage();
    }

    public Object addingService(ServiceReference reference) {
        Object service = context.getService(reference);
        if (service instanceof CPCloudServices) {
            cpCloudServices = (CPCloudServices) service;
            registerSettingsPage();
        } else if (service instanceof ResourceProvider) {
            resourceProvider = (ResourceProvider) service;
        }
        // Returning the service keeps it tracked, so removedService is later called with it.
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        // not interested
    }

    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof CPCloudServices) {
            cpCloudServices = null;
            unregisterSettingsPage();
        } else if (service instanceof ResourceProvider) {
            resourceProvider = null;
        }
    }

    private void registerSettingsPage() {
        // Dropping any earlier registration first means a second cloud services arrival replaces
        // the page rather than registering it twice.
        unregisterSettingsPage();
        settingsPageRegistration = context.registerService(SingleEntry.class.getName(), cloudServicesSettingsProvider, null);
    }

    private void unregisterSettingsPage() {
        if (settingsPageRegistration != null) {
            settingsPageRegistration.unregister();
            settingsPageRegistration = null;
        }
    }

    /**
     * Returns the single instance of {@link CPCloudServices} service.
     */
    public static CPCloudServices getCPCloudServices() {
        return cpCloudServices;
    }

    /**
     * Get the value for a resource key
     *
     * @param resourceKey the resource key
     * @return the resource value (a string for a single entity) for the resource key
     */
    public static String getResource(String resourceKey) {
        return getResource(resourceKey, null);
    }

    /**
     * Get the value for a resource key formatted with an array of parameters
     *
     * @param format the resource key
     * @param resourceValue parameters to format the string with
     * @return formatted string
     */
    public static String getResource(String format, Object[] resourceValue) {
        // Lookups are serialized on the shared type array.
        synchronized (resourceType) {
            if (resourceProvider != null) {
                return resourceProvider.getString(resourceType, format, resourceValue);
            } else {
                // Without a provider, callers get null, for example as a title or button text.
                return null;
            }
        }
    }
}
