/*
 * Starts and stops the mobile GUI bundle: start creates the logger and a
 * MobileApplicationGUIFactory, keeps the bundle context in a static field and calls init, while
 * stop closes the factory and clears the field. The static context also serves
 * sendEventAdminEvent, so that method needs the bundle to be active.
 */
package com.zennotec.cp.impl.gui.mobile;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Activator implements BundleActivator {
    
    private MobileApplicationGUIFactory factory = null;
    private Logger logger;
    
    static BundleContext bc;

    public void start(BundleContext bc) throws Exception {
        logger = new Logger(bc);
        Activator.bc = bc;
        factory = new MobileApplicationGUIFactory(bc);
        factory.init();
    }
    
    public void stop(BundleContext bc) throws Exception {
        factory.close();
        factory = null;
        Activator.bc = null;
    }
    
    // Event sending through the EventAdmin service
    
    public static void sendEventAdminEvent(String topic, Dictionary props) {
        EventAdmin eventAdmin = null;
        // EventAdmin is looked up on every call; when it is not registered, or getService yields
        // null, the event is dropped without error.
        ServiceReference sRef = bc.getServiceReference(EventAdmin.class.getName());
        if (sRef != null) {
            eventAdmin = (EventAdmin) bc.getService(sRef);
            bc.ungetService(sRef);
        }
        if (eventAdmin != null) {
            // sendEvent delivers synchronously, so this returns only after the handlers have run.
            eventAdmin.sendEvent(new Event(topic, props));
        }
    }

}
