/*
 * Tracks whether the device has a network connection and reports each change to the intercom
 * application. The constructor reads the initial state from the firmware handler service.
 * addListener sets the application and registers for wired and wireless link up and down events.
 * Both the initial check and every event go through setNetwork, which calls networkUp or
 * networkDown only when the state really changes. dispose releases the firmware service and the
 * event registration.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Wrapping class over <code>FirmwareHandler</code>.
 */
public class NetworkListener implements EventHandler {
    private IntercomWrapperImpl application;

    private BundleContext bc;
   
    private ServiceReference firmwareRef;
   
    private FirmwareHandler fwHandler;
    
    private ServiceRegistration eventHandlerReg;
    
    private boolean hasNetwork;

    // ==================================
    //  Service methods
    // ==================================

    public NetworkListener(BundleContext bc) {
        this.bc = bc;
        
        firmwareRef = bc.getServiceReference(FirmwareHandler.class.getName());
        fwHandler = (FirmwareHandler) bc.getService(firmwareRef);

        // This initial value means that the check in addListener notifies the application only if
        // the state changed after construction.
        hasNetwork = fwHandler.checkNetworkState();
    }

    /**
     * Adds application listener for event hooking.
     * @param application the application listener.
     */
    public void addListener(IntercomWrapperImpl application) {
        boolean hadNetwork = fwHandler.checkNetworkState(); 
        
        this.application = application;
        
        String[] topics = {"com/zennotec/fwh/lan-up", 
                "com/zennotec/fwh/lan-down",
                "com/zennotec/fwh/wlan-up",
                "com/zennotec/fwh/wlan-down"};

        Hashtable props = new Hashtable(2);
        props.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, topics);

        // This is called before the handler is registered, so no event can be delivered while the
        // application is still being set up.
        setNetwork(hadNetwork);
        
        eventHandlerReg = bc.registerService(EventHandler.class.getName(),
        		this, props);
    }

    /**
     * Frees all resources.
     */
    public void dispose() {
        if (firmwareRef != null) {
            bc.ungetService(firmwareRef);
            firmwareRef = null;
        }
        if (eventHandlerReg != null) {
        	eventHandlerReg.unregister();
        	eventHandlerReg = null;
        }
    }

    /**
     * Checks the current network state.
     * @return <tt>true</tt> if network is available, else <tt>false</tt>
     */
    public boolean hasNetwork() {
        return hasNetwork;
    }
    
    private void setNetwork(boolean hasNetwork) {
        // Checks the network availability status.
        synchronized (this) {
            // The compare and the assignment run under the lock, so two events reporting the same
            // state produce one callback. The callback itself runs outside the lock.
            if (hasNetwork == this.hasNetwork) {
                return;
            }

            this.hasNetwork = hasNetwork;
        }
        
        if (hasNetwork) {
            // application is set only in addListener, so setNetwork relies on addListener having
            // run first.
            application.networkUp();
        }
        else {
            application.networkDown();
        }
    }
    
    // ==================================
    //  EventHandler methods
    // ==================================

    public void handleEvent(Event evt) {
        String topic = evt.getTopic();
        
        if (topic.equals("com/zennotec/fwh/lan-down")
                || topic.equals("com/zennotec/fwh/wlan-down")) {
            
            // A down event on one interface does not mean the network is gone. For example, a
            // wlan-down event while LAN is up re-queries the handler, gets true and causes no
            // change.
            setNetwork(fwHandler.checkNetworkState());
        }
        else if (topic.equals("com/zennotec/fwh/lan-up")
                || topic.equals("com/zennotec/fwh/wlan-up")) {
            // Any link-up event is enough to treat the network as available.
            setNetwork(true);
        }
    }
}
