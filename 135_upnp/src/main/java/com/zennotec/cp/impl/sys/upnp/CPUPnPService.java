package com.zennotec.cp.impl.sys.upnp;

import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPService;
import com.zalnoren.mbs.services.upnp.abstractdevice.StateVariable;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * This type defines Macaddress service
 * to obtain our mac address.
 */
public class CPUPnPService extends AbstractUPnPService {
    /** Id of <code>CPUPnPService</code>. */
    public static String SERVICE_ID      = null;

    /** Type of <code>CPUPnPService</code>. */
    public static String SERVICE_TYPE    = null;

    /** Version of <code>CPUPnPService</code>. */
    public static String SERVICE_VERSION = "301";

    private String mac, man;

    /**
     * Constructs the service with the given MAC address,
     * manufacturer id and display size.
     */
    public CPUPnPService(String macAddress, String manId, String displaySize) {
        // Call super with no actions (as variables
        // are already created as properties)
        super(new StateVariable[] {
                        new StateVariable("MACAddress", String.class, UPnPStateVariable.TYPE_STRING, macAddress, null, null, null, null, true),
                        new StateVariable("DisplaySize", String.class, UPnPStateVariable.TYPE_STRING, displaySize, null, null, null, null, true)
                   }, null);
        // These are static fields, so constructing a service overwrites the id and type shared by
        // every instance, including any still registered.
        SERVICE_ID   = "urn:" + manId + ":serviceId:MACService";
        SERVICE_TYPE = "urn:" + manId + ":service:MACService:" + SERVICE_VERSION;
        // Set the mac
        mac = macAddress;
        man = manId;
    }


    /**
     * Gets Id of service.
     */
    public String getId() {
        return SERVICE_ID;
    }

    /**
     * Gets type of the service.
     */
    public String getType() {
        return SERVICE_TYPE;
    }

    /**
     * Gets version of the service.
     */
    public String getVersion() {
        return SERVICE_VERSION;
    }

    /**
     * Gets mac address.
     */
    public String getMacAddress() {
        return mac;
    }

    /**
     * Gets manufacturer id.
     */
    public String getManId() {
        return man;
    }
}
