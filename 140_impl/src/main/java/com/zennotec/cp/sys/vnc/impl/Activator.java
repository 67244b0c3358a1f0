package com.zennotec.cp.sys.vnc.impl;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventHandler;

import com.zennotec.cp.sys.config.CPConfigurable;

public class Activator implements BundleActivator {

    /** The context of this bundle's activation. An instance of a BundleContext class  */
    BundleContext bc;
    private Logger       logger = null;
    private VNCControl       service = null;

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) {
        // The logger is created before the service because the VNCControl constructor writes the
        // config file and may log errors through the static Logger.
        bc = context;

        // Initialize logger
        logger = new Logger(bc);

        // create the service
        service = new VNCControl("CP-REMOTE",-1,this);
        // publish service to bundle context
        String[] topics = {VNCControl.VNC_STOP_TOPIC};
        // The topics array under "event.topics" makes the event admin deliver only VNC_STOP_TOPIC
        // events to handleEvent.
        Hashtable props = new Hashtable();
        props.put("appType", "CP-REMOTE");
        props.put("appId", new Integer(-1) );
        props.put("event.topics", topics);

        // One registration publishes the object under both interfaces, so config updates and stop
        // events reach the same instance.
        bc.registerService(new String[]{CPConfigurable.class.getName(),
                                        EventHandler.class.getName()},
                           service, props);
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) {
        // deactivate service
        service.release();
        // The service is released before the logger is closed, so nothing logs after close.
        service = null;
        bc = null;
        logger.close();
    }

}
