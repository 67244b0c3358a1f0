package com.zennotec.cp.impl.sys.bc;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Shared set-up of the broadcast tests: the panel's BroadcastManager, which starts once a CP-UPNP
 * configuration (the panel's friendly name) is registered, and listeners that queue their events.
 */
public class BcPanels {

    /** The friendly name of the panel started by the launcher, when the tests name it. */
    public static final String PANEL_NAME = "panel-1";

    /** Ends the topics and app types of the tests, apart from those of test runs beside this one. */
    static final String ID = "-" + ProcessHandle.current().pid();

    /** @return the panel's BroadcastManager, registering a CP-UPNP configuration if none is and naming the panel */
    public static synchronized BroadcastManager manager() throws Exception {
        // Synchronized so that two tests starting together register the CP-UPNP configuration only
        // once.
        BundleContext bc = Panel.context();
        ServiceReference[] upnp = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-UPNP)");
        // OSGi returns null rather than an empty array when no service matches the filter.
        if (upnp == null) {
            Hashtable props = new Hashtable();
            props.put(CPConfigurable.CONFIG_TYPE, "CP-UPNP");
            bc.registerService(CPConfigurable.class.getName(), upnp(PANEL_NAME), props);
        } else {
            // the panel's own CP-UPNP configuration: name the panel as a project would
            CPConfigurable config = (CPConfigurable) bc.getService(upnp[0]);
            // An existing friendly name is kept. Only a missing config or FRIENDLY_NAME is set to
            // PANEL_NAME.
            if (config.getConfig() == null || config.getConfig().getProperty("FRIENDLY_NAME") == null) {
                config.setConfig(upnp(PANEL_NAME).getConfig());
            }
        }
        // The BroadcastManager is registered only after a CP-UPNP configuration exists, so this
        // polls every 50 ms for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ServiceReference ref = bc.getServiceReference(BroadcastManager.class.getName());
            if (ref != null) {
                return (BroadcastManager) bc.getService(ref);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No BroadcastManager service");
    }

    /** @return a CP-UPNP configuration whose root node holds the friendly name */
    static CPConfigurable upnp(String friendlyName) {
        final ConfigNode root = new ConfigNode();
        root.setProperty("FRIENDLY_NAME", friendlyName);
        // The proxy answers getConfig() with no arguments with the root and getType with CP-UPNP.
        // Methods returning int get 0 and all others null, so setConfig changes nothing.
        return (CPConfigurable) Proxy.newProxyInstance(BcPanels.class.getClassLoader(),
                new Class[] {CPConfigurable.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConfig") && args == null) {
                        return root;
                    }
                    if (method.getName().equals("getType")) {
                        return "CP-UPNP";
                    }
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
    }

    /** A listener of one topic that queues the events it gets. */
    static class QueueListener implements BroadcastListener {

        final String topic;
        /**
         * Unbounded, so add never blocks the thread that delivers the events.
         */
        final BlockingQueue<BroadcastEvent> events = new LinkedBlockingQueue<BroadcastEvent>();

        QueueListener(String topic) {
            this.topic = topic;
        }

        public String getTopic() {
            return topic;
        }

        public void broadcastMessageReceived(BroadcastEvent event) {
            events.add(event);
        }

        BroadcastEvent next() throws InterruptedException {
            // Returns null after three seconds without an event, which the tests use to assert
            // that nothing came.
            return events.poll(3, TimeUnit.SECONDS);
        }
    }
}
