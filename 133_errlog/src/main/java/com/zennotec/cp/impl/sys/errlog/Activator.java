/*
 * Bundle lifecycle hooks: start creates the logger before the error-log worker, and stop cleans up
 * the worker before closing the logger.
 */
package com.zennotec.cp.impl.sys.errlog;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    ErrorLog worker;
    Logger log;

    public void start(BundleContext bc) throws Exception {
        log = new Logger(bc);
        worker = new ErrorLog(bc);
    }

    public void stop(BundleContext bc) throws Exception {
        worker.cleanup();
        log.close();
        worker = null;
        log.close();
    }
}
