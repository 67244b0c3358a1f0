/*
 * Registers a broadcast command tool at start, then creates the broadcast manager only once two
 * conditions hold: the framework has reached the started state and a UPNP configurable service is
 * tracked. The framework listener and the service tracker each call registerBroadcastManager when
 * their own condition becomes true, so whichever arrives last triggers creation. The same tracker
 * captures a Timer service into a static field that other code reads through getTimerService.
 * Removing the UPNP service releases the manager.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator class
 */
public class Activator implements BundleActivator, FrameworkListener, ServiceTrackerCustomizer {

    private BroadcastManagerImpl broadcastManager = null;
    private BundleContext bc = null;

    // Indicate that FW is started
    private boolean frameworkStarted;

    // Indicate if the UPNP service is present
    private boolean hasUPNP;

    // Track UPNP and timer services
    private ServiceTracker tracker = null;

    private CPConfigurable upnp = null;
    /**
     * Static so getTimerService works without an activator instance; null until a Timer service is
     * tracked and again after it is removed.
     */
    private static Timer timer = null;

    private Logger logger = null;
    private BroadcastTool bcTool = null;
    private ServiceRegistration bcToolReg = null;
    
    /**
     * @param bc bundle context
     * @throws Exception when anything goes wrong
     */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        this.logger = new Logger(bc);

        this.bcTool = new BroadcastTool(bc);
        Hashtable reg_props = new java.util.Hashtable(3);
        reg_props.put("group", "bjebc");
        reg_props.put("description", "This group enabled bje broadcast commands");

        bcToolReg = bc.registerService(PluggableCommands.class.getName(), bcTool, reg_props);

        // See if the framework is started
        if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
            this.frameworkStarted = true;
        } else {
            this.frameworkStarted = false;
            bc.addFrameworkListener(this);
        }

        // Start tracking UPNP and timer service
        try {
            // Matches either a CPConfigurable whose appType property is CP-UPNP or any Timer
            // service, so one tracker serves both; addingService tells them apart with instanceof.
            String filter = "(|" +
                    "(&" +
                    "(objectClass=" + CPConfigurable.class.getName() + ")" +
                    "(appType=CP-UPNP)" +
                    ")" +
                    "(objectClass=" + Timer.class.getName() + ")" +
                    ")";
            this.tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            // Opening the tracker calls addingService for matching services already registered, so
            // the manager can be created right here if the framework is already started.
            this.tracker.open();
        } catch (InvalidSyntaxException e) {
            // Should never happen
        }
    }

    /**
     * @param bc bundle context
     * @throws Exception when anything goes wrong
     */
    public void stop(BundleContext bc) throws Exception {

        if (bcToolReg != null) {
            bcToolReg.unregister();
            bcToolReg = null;
        }
        if (bcTool != null) {
            bcTool.close();
            bcTool = null;
        }
        // Closing the tracker calls removedService for each tracked service, which releases the
        // broadcast manager and clears the timer.
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }


        // Safe to call even when the listener was never added, because OSGi does nothing when
        // removing a listener that is not registered.
        bc.removeFrameworkListener(this);

        logger.close();
        logger = null;
    }

    /**
     * Handle framework events
     * @param event
     */
    public void frameworkEvent(FrameworkEvent event) {
        if (event.getType() == FrameworkEvent.STARTED) {
            this.frameworkStarted = true;
            registerBroadcastManager();
        }
    }


    // ================================================================================
    // CALLBACKS from service tracker
    // ================================================================================

    /**
     * Adding service
     * @param ref
     */
    public Object addingService(ServiceReference ref) {
        // The returned object is kept by the tracker and passed back to removedService; a non-null
        // return means the service stays tracked.
        Object service = bc.getService(ref);
        // CPConfigurable
        if (service instanceof CPConfigurable) {
            this.upnp = (CPConfigurable) service;
            this.hasUPNP = true;
            registerBroadcastManager();
        } else if (service instanceof Timer) {
            timer = (Timer) service;
        }
        return service;
    }

    /** Modified service */
    public void modifiedService(ServiceReference ref, Object service) {
    }

    /** Removed service */
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof CPConfigurable) {
            // Clearing the flag stops a later STARTED event from building a manager without a UPNP
            // service.
            this.hasUPNP = false;
            if (broadcastManager != null) {
                broadcastManager.release();
                broadcastManager = null;
            }
            upnp = null;
        } else if (service instanceof Timer) {
            timer = null;
        }
    }

    /**
     * @return timer service
     */
    public static Timer getTimerService() {
        return timer;
    }


    // ================================================================================
    // PRIVATE
    // ================================================================================

    /** Register the actual bc service (on an R2 panel the system bundle 021 runs it) */
    private void registerBroadcastManager() {
        // Both flags must be set and the panel must not be R2; otherwise the call does nothing and
        // broadcastManager keeps its current value.
        if (this.hasUPNP && this.frameworkStarted && !com.zennotec.cp.impl.sys.activator.Activator.isR2) {
            broadcastManager = new BroadcastManagerImpl(bc, this.upnp);
        }
    }

}
