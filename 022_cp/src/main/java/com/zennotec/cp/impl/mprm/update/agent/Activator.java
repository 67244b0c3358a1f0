/*
 * Starts the shared logger before the firmware update control unit so the unit can log, and on
 * stop unregisters the unit before closing the logger.
 */
package com.zennotec.cp.impl.mprm.update.agent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private final FirmwareUpdateCU updateFirmwareCU;

    private Logger logger = null;

    public Activator() {
        updateFirmwareCU = new FirmwareUpdateCU();
    }
    public void start(BundleContext bc) {
        logger = new Logger(bc);
        updateFirmwareCU.start(bc);
    }

    public void stop(BundleContext bc) {
        updateFirmwareCU.stop();
        logger.close();
        logger = null;
    }
}
