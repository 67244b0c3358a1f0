/*
 * Acts as the OSGi bundle factory for the import/export applications. It tracks four platform
 * services in static fields that ImportExportApplicationImpl reads directly, and builds one
 * application per type. start creates the Logger whose static log the other classes in the package
 * use, and stop closes it. The service filter selects the tracked services, and addingService and
 * removedService set or clear the matching static field.
 */
package com.zennotec.cp.impl.app.importexport;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class Activator extends AbstractApplicationFactory {

    /**
     * Both application types are served by the same implementation, and createApplicationService
     * passes the type string through unchanged.
     */
    private final static String[] TYPES = { "CP-IMPORT", "CP-EXPORT" };

    /**
     * These fields are shared with the application instances in this package. Each is null until
     * its service appears and becomes null again after the service goes away, so callers check
     * before use.
     */
    static CPConfigManager configManager;
    static AtmelHandler atmelHandler;
    static FirmwareHandler firmwareHandler;
    static SystemNotifications sysNotif;

    private Logger logger;

    public void start(BundleContext bc) throws Exception {
        super.start(bc);
        // Constructing the Logger installs the static log that Logger.isDebugOn and the other
        // static helpers depend on.
        logger = new Logger(bc);
    }

    public void stop(BundleContext bc) throws Exception {
        super.stop(bc);

        logger.close();
        logger = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getApplicationTypes()
     */
    public String[] getApplicationTypes() {
        return TYPES;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getInstanceType(java.lang.String)
     */
    public int getInstanceType(String applicationType) {
        // Every application type maps to instance 0, and createApplicationService ignores the
        // instance id.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#createApplicationService(java.lang.String, int)
     */
    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        return new ImportExportApplicationImpl(applicationType, this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {
        // The service object is fetched so its runtime type can pick which static field to set.
        // The object is returned as the tracked value, and a service matching none of the four
        // types is still returned but stored nowhere.
        Object service = bc.getService(reference);

        if (service instanceof AtmelHandler) {
            atmelHandler = (AtmelHandler) service;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = (FirmwareHandler) service;
        } else if (service instanceof CPConfigManager) {
            configManager = (CPConfigManager) service;
        } else if (service instanceof SystemNotifications) {
            sysNotif = (SystemNotifications) service;
        }

        return service;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference sRef, Object service) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference sRef, Object service) {
        // The field to clear is chosen by the service's runtime type, so a later read sees null
        // and the application takes its no-service paths.
        if (service instanceof AtmelHandler) {
            atmelHandler = null;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = null;
        } else if (service instanceof CPConfigManager) {
            configManager = null;
        } else if (service instanceof SystemNotifications) {
            sysNotif = null;
        }
    }

    /**
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getServicesFilter()
     */
    public String getServicesFilter() {
        return FILTER;
    }

    /**
     * This LDAP filter ORs objectClass matches for the four tracked interfaces. The first term
     * spells the attribute name literally and the others use Constants.OBJECTCLASS, which names
     * the same attribute.
     */
    private static final String FILTER = "(|(objectClass=" + AtmelHandler.class.getName() + ")" + "(" + Constants.OBJECTCLASS
            + "=" + CPConfigManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + "=" + SystemNotifications.class.getName()
            + ")" + "(" + Constants.OBJECTCLASS + "=" + FirmwareHandler.class.getName() + "))";

}
