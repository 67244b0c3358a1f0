package com.zennotec.cp.impl.sys.upnp;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Activator class for
 * CP UPNP.
 */
public class Activator implements BundleActivator {

    private CPUPnPConfig upnpConfig = null;
    private Logger       logger     = null;
    private static BundleContext bc = null;

    public void start(BundleContext bc) throws Exception {
        // The context is kept in a static field so the static execute method can look up the
        // thread pool; it is cleared again in stop.
        Activator.bc = bc;

        // Create the log
        logger = new Logger(bc);

        // Register the config
        upnpConfig = new CPUPnPConfig(bc);
    }

    public void stop(BundleContext bc) throws Exception {
        // Unregister the config (upnp service, service, etc.).
        upnpConfig.clear();
        upnpConfig = null;

        // Close the log.
        logger.close();
        logger = null;

        Activator.bc = null;
    }


    /**
     * Executes runnable in a thread. If there is a ThreadPoolManager
     * uses it and if not - just run new Thread().start();
     */
    protected static void execute(Runnable runnable, String threadName) {
       // Must only be called between start and stop, since bc is null outside that window and the
       // lookup would throw.
       ServiceReference ref = bc.getServiceReference(
               ThreadPoolManager.class.getName());
       if (ref != null) {
           ThreadPoolManager tpManager = (ThreadPoolManager)bc.getService(ref);
           tpManager.execute(runnable, threadName);
       } else {
           // Without a pool the runnable gets its own new thread, so event handling never blocks
           // the caller.
           new Thread(runnable, threadName).start();
       }
   }
}
