/*
 * Starts an easter-egg app, registers it as an OSGi event handler for the screensaver-started
 * topic, and tracks a thread pool manager service. start opens the tracker before creating and
 * registering the app; stop closes the tracker, then disposes and unregisters the app. The tracker
 * callbacks set a static manager reference that execute uses, falling back to a new thread when
 * none is tracked.
 */
package com.zennotec.cp.app.easter.impl.activator;

import com.zennotec.cp.app.easter.impl.KEasterEggsApp;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator,
        ServiceTrackerCustomizer {
    /**
     * Matches services whose objectClass is the thread pool manager's class name; the Class is
     * looked up through classForName and cached in threadPoolManagerClass.
     */
    public static final String FILTER =
            "(objectClass="
                    + ((Activator.threadPoolManagerClass == null) ? (Activator.threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : Activator.threadPoolManagerClass).getName()
                    + ")";

    BundleContext bc;
    private ServiceTracker tracker;
    private KEasterEggsApp easter;
    /**
     * Static so the static execute method can reach it without an activator instance.
     */
    private static ThreadPoolManager threadManager;
    private ServiceRegistration registration;

    @Override
    public void start(BundleContext bc) {
        this.bc = bc;
        //Service tracker for thread pool manager
        Filter f;
        try {
            // The filter comes from a fixed constant, so the syntax exception is not expected
            // here.
            f = bc.createFilter(FILTER);
            tracker = new ServiceTracker(bc, f, this);
            tracker.open();
        }//ignore never happens
        catch (InvalidSyntaxException e) {
        }

        // Ok, we're ready. Start up the application.
        easter = new KEasterEggsApp(bc);
        Hashtable props = new Hashtable(2);
        // The event.topics property limits delivered events to this single topic.
        props.put("event.topics", new String[]{"bje/cp/screensaver/started"});
        // Registers the app under the EventHandler class name, looked up and cached the same way
        // as in FILTER.
        registration = bc.registerService((eventHandlerClass == null ? (eventHandlerClass = classForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(), easter, props);
    }

    @Override
    public void stop(BundleContext bc) {
        //Close tracker
        tracker.close();
        tracker = null;

        // Null checks let stop run even when these fields were never set.
        if (easter != null) {
            easter.dispose();
            easter = null;
        }
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        this.bc = null;
    }

    @Override
    public Object addingService(ServiceReference ref) {
        // The tracker keeps whatever this returns as the tracked object for the reference.
        Object service = bc.getService(ref);
        if (service instanceof ThreadPoolManager) {
            threadManager = (ThreadPoolManager) service;
        }
        return service;
    }

    @Override
    public void modifiedService(ServiceReference ref, Object object) {
        //Ignore
    }

    @Override
    public void removedService(ServiceReference ref, Object object) {
        Object service = bc.getService(ref);
        if (service instanceof ThreadPoolManager) {
            threadManager = null;
        }
    }

    /**
     * Execute a runnable using a threadmanager if possible or using a new thread.
     *
     * @param run The code to execute
     */
    public static void execute(Runnable run) {
        // Without a tracked manager, each call starts its own unpooled thread.
        if (threadManager != null) {
            threadManager.execute(run, "Easter eggs");
        } else {
            new Thread(run).start();
        }
    }

    static Class threadPoolManagerClass;
    static Class eventHandlerClass;

    static Class classForName(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an unchecked error so the static FILTER initializer
            // and start need no handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
