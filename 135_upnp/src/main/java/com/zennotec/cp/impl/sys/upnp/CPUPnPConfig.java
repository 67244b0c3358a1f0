package com.zennotec.cp.impl.sys.upnp;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of <code>CPUPnPConfig</code>, which extends
 * <code>DefaultCPConfigurable</code>. This implementation creates
 * <code>CPUPnPService</code> which inherits <code>AbstractUPnPService</code>
 * and <code>CPUPnPDevice</code>, which inherits from
 * <code>AbstractUPnPDevice</code>, and registers the device
 * depending on the configuration.
 *
 * @see com.zennotec.cp.sys.config.DefaultCPConfigurable
 * @see com.zennotec.cp.impl.sys.upnp.CPUPnPService
 * @see com.zennotec.cp.impl.sys.upnp.CPUPnPDevice
 */
public class CPUPnPConfig extends DefaultCPConfigurable implements EventHandler {

    /**
     * Application type of the configurable. The value
     * is published in the <code>CPConfigurable</code>'s services
     * properties, and can be used to distinguish between
     * <code>CPConfigurable</code>s.
     */
    public static final String APP_TYPE = "CP-UPNP";

    /** <code>BundleContext</code>. */
    private BundleContext    bc         = null;

    /** <code>ServiceRegistration</code> of <code>CPConfigurable</code>. */
    private ServiceRegistration configReg = null;
    private CPUPnPDevice upnpDevice  = null;
    private CPUPnPService upnpService = null;

    private Object lock = new Object();

    // ==============================================
    //      CPUPnPConfig support methods
    // ==============================================
    public CPUPnPConfig(BundleContext bc) {
        // Call super constructor.
        super(APP_TYPE, -1, false);
        // Priority 50 is passed to the base class; it orders this configurable against others
        // there.
        setConfigurationPriority(50);

        // Store reference to BC.
        this.bc = bc;

        // Register as configurable and event handler.
        register();

        // Device registration runs under the same lock as the event-driven updates, so
        // construction cannot interleave with a network or update event.
        try {
            synchronized (lock) {
                handleUPNP();
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so the bundle still starts and the configurable
            // stays registered even if the device could not be registered.
            Logger.error("Error while starting CP UPnP Config", t);
        }
    }

    /**
     * Resets the config; a null config is ignored by setConfig.
     */
    public void resetConfig() {
        setConfig(null);
    }

    /**
     * Imports the given configuration.
     */
    public void importConfig(ConfigNode rootNode) {
        setConfig(rootNode);
    }

    /**
     * Sets the config, ignoring null configurations.
     */
    public void setConfig(ConfigNode node) {
        // A null node is dropped, which makes resetConfig a no-op and keeps the previously applied
        // configuration in place.
        if (node == null) {
            return;
        }

        super.setConfig(node);
    }

    /**
     * Clears and unregisters itself.
     */
    public void clear() {
        // The device is removed before the configurable registration, so no UPnP device outlives
        // the configuration it reads from.
        unregisterUPNP();
        unregister();
    }

    /**
     * Registers itself as <code>CPConfigurable</code> in OSGi.
     */
    private void register() {
        // Declare new property for CPConfigurable.
        Dictionary props = new Hashtable(2);
        props.put("appType", APP_TYPE);
        props.put("appId",   new Integer(-1));
        // The event topics go into the same registration properties, so this object receives
        // lan-up, wlan-up and update events as an EventHandler.
        props.put(EventConstants.EVENT_TOPIC,
                new String[] {
                   "com/zennotec/fwh/lan-up",
                   "com/zennotec/fwh/wlan-up",
                   "com/zennotec/update"
                });
        // Register CPUPnPConfig as CPConfigurable
        configReg = bc.registerService(
           new String[] { CPConfigurable.class.getName(),
                          EventHandler.class.getName() },
           this, props);
        if (Logger.isDebugOn()) {
            Logger.debug("CP-UPNP conifgurable is registered.");
        }
    }

    /**
     * Unregisters the configurable and disposes it.
     */
    private void unregister() {
        if (configReg != null) {
            configReg.unregister();
            configReg = null;
        }
        // dispose runs even when no registration existed, so clear can be called after a failed
        // register.
        super.dispose();
        if (Logger.isDebugOn()) {
            Logger.debug("CP-UPNP conifgurable is unregistered.");
        }
    }

    /**
     * Gets the property value from the config, or the default value.
     */
    public Object getProperty(String key, Object defValue) {
        // Until a configuration is set, every lookup yields the caller's default.
        if (root == null) {
            return defValue;
        }
        Object o = root.getProperty(key);
        if (o == null) {
            o = defValue;
        }
        return o;
    }


    //----------------------------------------------------
    //       C O N F I G   S U P P O R T   M E T H O D S
    //----------------------------------------------------
    private void handleUPNP() {
        // ACTIVE defaults to true, so the device is registered when no configuration exists; a
        // non-Boolean value would throw a ClassCastException.
        boolean active = ((Boolean) getProperty("ACTIVE", Boolean.TRUE)).booleanValue();
        // Check if to register or unregister.
        if (active && upnpDevice == null) {
            if (Logger.isDebugOn()) {
                Logger.debug("UPNP.ACTIVE is TRUE, but device is not registered.");
            }
            registerUPNP();
        } else if (!active && upnpDevice != null) {
            if (Logger.isDebugOn()) {
                Logger.debug("UPNP.ACTIVE is FALSE, but device is registered.");
            }
            unregisterUPNP();
        }
    }

    /**
     * Registration is skipped while a device exists; callers that need new values must call
     * unregisterUPNP first.
     */
    private void registerUPNP() {
        if (upnpDevice != null) {
            return; // The device shall be unregistered first
        }

        // The MAC address may come from the cache here; the empty string is used when no
        // FirmwareHandler is registered.
        upnpService = new CPUPnPService(obtainMacAddress(false), getManId(), getDisplaySize());
        upnpDevice  = new CPUPnPDevice(this, upnpService);

        try {
            upnpDevice.registerDevice(bc);
            if (Logger.isDebugOn()) {
                Logger.debug("UPNP device registered.");
            }
        } catch (Exception e) {
            // On failure upnpDevice stays set, so handleUPNP will not retry until the device is
            // unregistered.
            Logger.error("Failed to register UPnP device.", e);
        }
    }

    String getDisplaySize() {
        return System.getProperty("cp.display.size", "9");
    }

    /**
     * Parses the URN: cuts the "urn:" prefix (or everything up to the
     * first ':') and returns the part before the next ':'.
     */
    private String getManId() {
         // With no URN configured, the parsed result is the second field of this default, e.g.
         // "samplevendor".
         String defURN = "urn:samplevendor:device:Comfortpanel:1";
         String urnProp = (String) getProperty("URN", defURN);
         if (urnProp.startsWith("urn:")) {
             urnProp = urnProp.substring("urn:".length());
         } else { // We shall use the part after 1st :
             // Without the "urn:" prefix, the text after the first colon is used, but only when
             // something follows that colon; "a:b:c" becomes "b:c" and then "b".
             int colInd = urnProp.indexOf(':');
             if (colInd != -1 && urnProp.length() > colInd + 1) {
                 urnProp = urnProp.substring(colInd + 1);
             }
         }
         // Keeps only the text before the next colon; a value with no colon is returned whole.
         int colInd = urnProp.indexOf(':');
         if (colInd != -1) {
             urnProp = urnProp.substring(0, colInd);
         }
        return urnProp;
    }

    private void unregisterUPNP() {
        if (upnpDevice != null) {
            upnpDevice.unregisterDevice();
            upnpDevice = null;
            upnpService = null;
        }
        if (Logger.isDebugOn()) {
            Logger.debug("UPNP device unregistered.");
        }
    }

    private void updateUPNP() {
        // Check if there is update
        if (Boolean.getBoolean("com.zennotec.update")) {
            Logger.debug("Updating project. So no upnp update. Simply return.");
            return;
        }

        if (upnpDevice == null) {
            if (Logger.isDebugOn()) {
                Logger.debug("There is no device to update. Exiting.");
            }
            return; // Then nothing to update. The device can be started again.
        }

        // Check if mac or man changed. If so we need to register
        // with new manufacturer and id
        if (!upnpService.getMacAddress().equals(obtainMacAddress(true)) ||
            !upnpService.getManId().equals(getManId())) {
            if (Logger.isDebugOn()) {
                Logger.debug("MAC or MANID changed. Unregistering and registering...");
            }
            unregisterUPNP();
            registerUPNP();
            return;
        }

        // Compares the properties the device published with freshly generated ones; any difference
        // triggers a full re-registration.
        boolean upNeeded = upnpDevice.isUpdateNeeded();
        if (Logger.isDebugOn()) {
            Logger.debug("Check for changed props: " + upNeeded);
        }
        if (upNeeded) {
            unregisterUPNP();
            registerUPNP();
        }
    }

    public void handleEvent(Event event) {
        String topic = event.getTopic();
        // First handle lan/wlan
        if (topic.equals("com/zennotec/fwh/lan-up") ||
                topic.equals("com/zennotec/fwh/wlan-up")) {
            if (Logger.isDebugOn()) {
                Logger.debug("Network changed '" + topic + "'. Updating UPNP...");
            }
            // The work runs off the event delivery thread and under the lock, so concurrent events
            // are applied one after another.
            Runnable run = new Runnable() {
                public void run() {
                    try {
                        synchronized (lock) {
                            updateUPNP();
                        }
                    } catch (Throwable t) {
                        // The anonymous class reads topic, which is effectively final; this needs
                        // Java 8 or later.
                        Logger.error("Error while updating UPNP on network event: " + topic, t);
                    }
                }
            };
            Activator.execute(run, "Network changed. Updating UPNP...");

        // Then handle update events
        } else if (topic.equals("com/zennotec/update")) {
            // A non-Integer id would throw a ClassCastException here; a missing id is ignored.
            Integer id = (Integer) event.getProperty("id");
            if (id == null) {
                return;
            }
            // Only id 2 is acted on; all other update ids are ignored.
            switch (id.intValue()) {
                case 2: // complete update finished
                    if (Logger.isDebugOn()) {
                        Logger.debug("Complete update finished. Updating UPNP...");
                    }
                    Runnable run = new Runnable() {
                        public void run() {
                            try {
                                synchronized (lock) {
                                    // handleUPNP runs first so a changed ACTIVE flag registers or
                                    // removes the device before updateUPNP compares properties.
                                    handleUPNP();
                                    updateUPNP();
                                }
                            } catch (Throwable t) {
                                Logger.error("Error while updating UPNP on project upload", t);
                            }
                        }
                    };
                    Activator.execute(run, "Project updated. Updating UPNP...");
                    break;
            }
        }
    }

    private String cachedMac;

    private String obtainMacAddress(boolean force) {
        if (cachedMac == null || force) {
            // The MAC address is fetched only when none is cached or force is set; an empty result
            // from a missing service is not cached.
            ServiceReference sRef = bc.getServiceReference(
                    FirmwareHandler.class.getName());
            if (sRef == null) {
                return "";
            }
            FirmwareHandler fh = (FirmwareHandler) bc.getService(sRef);
            // The service is released before use, so fh is used without the framework holding a
            // reference for it.
            bc.ungetService(sRef);
            cachedMac = fh.getCurrentMACAddress();
        }
        return cachedMac;
    }
}
