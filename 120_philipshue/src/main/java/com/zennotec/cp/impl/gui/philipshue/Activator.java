/*
 * Bundle entry point: start builds the logger, the service wrapper and the GUI factory in that
 * order and registers the factory, and stop closes all three in reverse order.
 */
package com.zennotec.cp.impl.gui.philipshue;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    
    private ServiceWrapper serviceWrapper;
    private PhilipsHueBridgeGUIFactory factory;
    private Logger logger;
    
    /**
     * Starts the activator.
     */
    public void start(BundleContext context) throws Exception {
        // Created first because the wrapper's constructor reports a bad tracker filter through the
        // static Logger.error.
        logger = new Logger(context);
        serviceWrapper = new ServiceWrapper(context);
        factory = new PhilipsHueBridgeGUIFactory(context, serviceWrapper);
        factory.init();
    }

    /**
     * Stops the activator.
     */
    public void stop(BundleContext bc) throws Exception {
        // Each null check lets stop run even after a start that threw partway through.
        if (factory != null) {
            factory.close();
            factory = null;
        }
        
        if (serviceWrapper != null) {
            serviceWrapper.close();
            serviceWrapper = null;
        }
        
        if (logger != null) {
            logger.close();
            logger = null;
        }
    }

}
