package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.HttpConnection;
import com.zennotec.cp.sys.mielegw.MieleAppliance;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleListener;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The implementation of the Miele Gateway service.
 * Handles the interaction of the Miele Gateway protocol and binds together all the separate bits and objects.
 *
 */
public class MieleGatewayImpl extends MieleManagerImpl implements MieleGateway {
    private HomebusProtocolHandler protocolHandler;
    private ServiceRegistration cpConfigReg;
    private ServiceTracker listenerTracker;
    private boolean hasGatewayConfiguration;

    /**
     * Shared with HomebusProtocolHandler so that dispose and the handler's work are serialised on
     * the same monitor.
     */
    private Object lock;
    private boolean isDisposed;

    public MieleGatewayImpl(SAXParser saxParser, BundleContext bc, HttpConnection httpConnection) {
        super(saxParser);
        this.setHttpConnection(httpConnection);

        lock = new Object();
        isDisposed = false;
        hasGatewayConfiguration = false;

        Dictionary props = new Hashtable(2);
        props.put("appType", "CP-MIELE-GW"); // NOI18N
        // appId is fixed at -1 for this service registration.
        props.put("appId", new Integer(-1)); // NOI18N

        // the protocol handler!
        protocolHandler = new HomebusProtocolHandler(this, saxParser, bc, lock);

        // register the CPConfigurable service
        cpConfigReg = bc.registerService(
                CPConfigurable.class.getName(),
                new CPMieleConfig(this, protocolHandler), props);

        // the Miele Listener tracker
        listenerTracker = new ServiceTracker(
                bc,
                MieleListener.class.getName(), // NOI18N
                null
        );
        // Must be opened before notify methods run, otherwise getServices returns null and
        // listeners are skipped.
        listenerTracker.open();
    }


    /**
     * Returns the current httpConnection of the manager.
     *
     * @return the current httpConnection of the manager
     */
    public HttpConnection getHttpConnection() {
        return http;
    }

    /**
     * Disposes the MieleManager, closes the listener tracker, unregisters the configuration service
     * and stops the protocol handler. Calling it more than once has no effect.
     */
    protected void dispose() {

        synchronized (lock) {
            if (isDisposed) {
                return;
            }

            isDisposed = true;

            // Runs under the lock so a concurrent notify sees either the full live state or
            // isDisposed and returns.
            super.dispose();

            // clean up the listeners
            if (listenerTracker != null) {
                listenerTracker.close();
                listenerTracker = null;
            }
            if (cpConfigReg != null) {
                cpConfigReg.unregister();
                cpConfigReg = null;
            }

            // clean protocol stuff
            if (protocolHandler != null) {
                protocolHandler.stop();
                protocolHandler = null;
            }
        }
    }

    /**
     * Notifies the listeners that the appliances under a given MieleGW are updated.
     *
     * @param devices the new full set of devices under a MieleGW. MUST NOT CONTAIN NULLS.
     */
    public void notifyListenersDevicesUpdated(HomebusDevice[] devices) {
        Object[] services = null;

        synchronized (lock) {
            if (isDisposed) {
                return;
            }

            // Services are copied under the lock but listeners are called outside it, so a
            // listener callback may re-enter this object without deadlock and may still run just
            // after dispose starts.
            ServiceTracker listenerTracker = this.listenerTracker;
            services = listenerTracker != null ? listenerTracker.getServices() : null;
        }

        if (services == null) {
            return;
        }

        for (int i = 0; i < services.length; i++) {
            ((MieleListener) services[i]).devicesUpdated(devices);
        }
    }

    /**
     * Notifies the registered listeners that the appliance has been updated.
     *
     * @param device changed device params
     */
    public void notifyListenersDeviceUpdated(HomebusDevice device) {
        Object[] services = null;

        synchronized (lock) {
            if (isDisposed) {
                return;
            }

            ServiceTracker listenerTracker = this.listenerTracker;
            services = listenerTracker != null ? listenerTracker.getServices() : null;
        }


        if (services == null) {
            return;
        }

        for (int i = 0; i < services.length; i++) {
            ((MieleListener) services[i]).deviceUpdated(device);
        }
    }

    /**
     * Stores the gateway configuration state and notifies the registered listeners about it.
     *
     * @param hasGatewayConfiguration the new gateway configuration state
     */
    public void setGatewayConfiguration(boolean hasGatewayConfiguration) {
        Object[] services = null;

        synchronized (lock) {
            if (isDisposed) {
                return;
            }

            this.hasGatewayConfiguration = hasGatewayConfiguration;

            ServiceTracker listenerTracker = this.listenerTracker;
            services = listenerTracker != null ? listenerTracker.getServices() : null;
        }

        if (services == null) {
            return;
        }

        for (int i = 0; i < services.length; i++) {
            ((MieleListener) services[i]).setGatewayConfiguration(hasGatewayConfiguration);
        }
    }

    /////////////////////////////////////////////////////////////
    // communication from the client (cpmiele)
    /////////////////////////////////////////////////////////////

    /**
     * Returns the current set of Miele devices. DO NOT DELETE OR ADD FROM THIS ARRAY! Copy it before change!
     *
     * @return the currently known Miele devices, or null if disposed
     */
    public HomebusDevice[] getHomebusDevices() {
        // Read into a local once so a concurrent dispose nulling the field cannot cause a
        // NullPointerException between the check and the call.
        HomebusProtocolHandler protocolHandler = this.protocolHandler;
        return protocolHandler != null ? protocolHandler.getHomebusDevices() : null;
    }

    /**
     * Executes an action on one of the Homebus devices.
     *
     * @param uri the full URI to execute the action to (e.g. http://192.168.2.34/homebus&querytype=action&appliance=000864208128&function=10001&param=255)
     * @return result to the action, or null if disposed. PLEASE NOTE THAT the execution status or other information about the device
     *         may not reflect the new state of the device (e.g. at the time of query result the device may still be executing the action).
     */
    public ActionExecutionInfo executeAction(String uri) {
        HomebusProtocolHandler protocolHandler = this.protocolHandler;
        return protocolHandler != null ? protocolHandler.executeAction(uri) : null;
    }


    /////////////////////////////////////////////////////////////
    // communication to the client (cpmiele)
    /////////////////////////////////////////////////////////////
    /**
     * Reads all Miele Management appliances of a device and synchronously (!) returns the reading or null if error.
     *
     * @param applianceType the type of appliance to look for
     * @return array of Homebus devices with their details loaded.
     *         Returns null if there is an error reading the network or the Miele object is disposed.
     */
    public HomebusDevice[] scanAvailableHomebusDevices(String applianceType) {
        HomebusDevice[] result = null;

        // Throws NullPointerException if updateConfig was never called, since this goes through
        // the serverInfo-based overload.
        MieleAppliance[] appliances = scanAvailableAppliances(applianceType);

        if (appliances == null) {
            return null;
        }

        HomebusProtocolHandler protocolHandler = this.protocolHandler;

        if (protocolHandler == null) {
            return null;
        }

        result = new HomebusDevice[appliances.length];

        for (int i = 0; i < result.length; i++) {
            // Elements may be whatever loadApplianceDetails returns for each appliance, so the
            // array is the same length as the matches.
            result[i] = protocolHandler.loadApplianceDetails(appliances[i]);
        }

        return result;
    }


    /////////////////////////////////////////////////////////////
    // Public and get/set functions
    /////////////////////////////////////////////////////////////

    /**
     * Gets if this MieleGateway is properly configured in terms of its <code>gatewayID</code>.
     *
     * @return if this device has gatewayId set (the main configuration is set)
     */
    public boolean hasGatewayConfiguration() {
        return hasGatewayConfiguration;
    }
}
