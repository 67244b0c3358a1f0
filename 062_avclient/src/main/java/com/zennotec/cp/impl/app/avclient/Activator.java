/*
 * Bundle lifecycle hook: start creates the shared Logger and then the RemoteAVDriver, which
 * registers the camera driver service; stop releases the driver before closing the logger.
 */
package com.zennotec.cp.impl.app.avclient;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private Logger logger = null;
    private RemoteAVDriver driver = null;
    public Activator() {}
    public void start(BundleContext bc){
        logger = new Logger(bc);
        driver = new RemoteAVDriver(bc);
    }
    public void stop(BundleContext bc){
        if(driver != null){
            driver.release();
            driver = null;
        }
        logger.close();
        logger = null;
    }
}
