/*
 * Bundle factory for one application type, CP-PHILIPSH, with a single instance, backed by
 * `PhilipsHueBridgeAppImpl`. It tracks no other services: the filter is null and the three tracker
 * callbacks do nothing.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;

import org.osgi.framework.ServiceReference;

/**
 * Bundle activator and factory for the CP-PHILIPSH application type, the Philips Hue bridges of
 * the panel.
 */
public class PhilipsHueApplicationFactory extends AbstractApplicationFactory {

    public static final String APP_TYPE = "CP-PHILIPSH";

    public String[] getApplicationTypes() {
        return new String[] {APP_TYPE};
    }

    /**
     * One instance.
     */
    public int getInstanceType(String applicationType) {
        return 1;
    }

    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        // Any other type name yields null.
        return APP_TYPE.equals(applicationType) ? new PhilipsHueBridgeAppImpl(instanceId, this) : null;
    }

    public String getServicesFilter() {
        return null;
    }

    public Object addingService(ServiceReference ref) {
        return null;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    public void removedService(ServiceReference ref, Object service) {
    }
}
