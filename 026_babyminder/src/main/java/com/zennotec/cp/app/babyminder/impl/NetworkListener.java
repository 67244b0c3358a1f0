package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Listens for WLan & Lan state changes and notifies the Application
 */
public class NetworkListener implements EventHandler {
    private BabyMinderAppWrapper application;
    private BundleContext bc;
    private ServiceReference firmwareRef;
    private FirmwareHandler firmwareHandler;
    private ServiceRegistration eventHandlerReg;
    private boolean hasNetwork;

    /**
     * Reads the initial state here, so addListener only sends a callback if the state has changed
     * since construction.
     */
    public NetworkListener(BundleContext bc) {
        this.bc = bc;

        firmwareRef = bc.getServiceReference(FirmwareHandler.class.getName());
        firmwareHandler = (FirmwareHandler)bc.getService(firmwareRef);
        // Fails if the firmware service is absent, because the reference would be null.
        hasNetwork = firmwareHandler.checkNetworkState();
    }

    /**
     * Called by BabyMinderAppWrapper to add the listeners.
     * @param application the application
     */
    public void addListener(BabyMinderAppWrapper application) {
        // Work out if there is a connection available ...
        boolean hasNetwork = firmwareHandler.checkNetworkState();

        // The application must be set before setNetwork, which calls back into it.
        this.application = application;
        String[] topics = {
            "com/zennotec/fwh/lan-up",
            "com/zennotec/fwh/lan-down",
            "com/zennotec/fwh/wlan-up",
            "com/zennotec/fwh/wlan-down"
        };
        
        Hashtable serviceProps = new Hashtable(2);
        serviceProps.put(EventConstants.EVENT_TOPIC, topics);
        // The state is applied before the handler is registered, so the first real event is
        // compared against a current value.
        setNetwork(hasNetwork);

        eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, serviceProps);

    }
    public void dispose() {
        if(firmwareRef != null) {
            // The FirmwareHandler obtained in the constructor is released here; firmwareHandler
            // itself is not cleared.
            bc.ungetService(firmwareRef);
            firmwareRef = null;
        }
        if(eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
    }
    /**
     * @return true if there's a network connection, false otherwise.
     */
    public boolean hasNetwork() {
        return hasNetwork;
    }

    /**
     * Sets the network state and calls appropriate method on the wrapper
     * @param hasNetwork whether the network is available.
     */
    private void setNetwork(boolean hasNetwork) {
        // only notify the wrapper if the network state changes ...
        synchronized(this) {
            // The compare and the update happen under the lock so that two events with the same
            // state produce only one callback.
            if(hasNetwork == this.hasNetwork) return;
            this.hasNetwork = hasNetwork;
        }
        
        // The callback runs outside the lock, so a slow wrapper does not block other events.
        if(hasNetwork) {
            application.networkUp();
        } else {
            application.networkDown();
        }
    }
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        // A down event of one link asks the firmware for the state, as the other link may still
        // be up.
        if(topic.equals("com/zennotec/fwh/lan-down") ||
           topic.equals("com/zennotec/fwh/wlan-down")) {

            setNetwork(firmwareHandler.checkNetworkState());
        } else if(topic.equals("com/zennotec/fwh/lan-up") ||
               topic.equals("com/zennotec/fwh/wlan-up")) {

            setNetwork(true);
        }
    }

}
