package com.zennotec.cp.impl.sys.pin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle entry point; it owns the logger and the PIN configurable and releases both, in reverse
 * order, when the bundle stops.
 */
public class Activator implements BundleActivator {
    private BundleContext bc = null;
    private Logger logger = null;
    private CPPinConfig pinConfig = null;

    /**
     * Called when this bundle is started so the Framework can perform the
     * bundle-specific activities necessary to start this bundle. This method
     * can be used to register services or to allocate any resources that this
     * bundle needs. <p/> <p> This method must complete and return to its caller
     * in a timely manner.

     * @throws Exception If this method throws an exception, this bundle is
     * marked as stopped and the Framework will remove this bundle's listeners,
     * unregister all services registered by this bundle, and release all
     * services used by this bundle.
     */
    public void start( BundleContext bc) throws Exception {
        this.bc  = bc;
        // The logger must exist before the configurable is built, since registering the
        // configurable can already log through it.
        logger = new Logger( bc);
        pinConfig = new CPPinConfig( bc);
    }

    /**
     * Called when this bundle is stopped so the Framework can perform the
     * bundle-specific activities necessary to stop the bundle. In general, this
     * method should undo the work that the <tt>BundleActivator.start</tt>
     * method started. There should be no active threads that were started by
     * this bundle when this bundle returns. A stopped bundle must not call any
     * Framework objects. <p/> <p> This method must complete and return to its
     * caller in a timely manner.

     * @throws Exception If this method throws an exception, the bundle is still
     * marked as stopped, and the Framework will remove the bundle's listeners,
     * unregister all services registered by the bundle, and release all
     * services used by the bundle.
     */
    public void stop( BundleContext bc) throws Exception {
        // The configurable is closed before the logger because its unregister step may still write
        // a debug line through the static log.
        pinConfig.close();
        pinConfig = null;
        // After this the static log is null, so isDebugOn returns false and the debug or error
        // calls must not be reached.
        logger.close();
        logger = null;
    }

}
